/*
 * Builds a scrollable about screen: a header with the app's launcher icon, name and a fixed
 * version label, then a divider and three tappable rows. Two rows open web addresses through the
 * composition's URI handler. The third starts OpenSourceLicensesActivity with an explicit intent
 * built from the current context. AboutTile is the shared row layout, and each caller passes its
 * own title, subtitle and click action.
 */
package com.ixnono.sougou.ui.page

import android.content.Intent
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.graphics.drawable.toBitmap
import com.ixnono.sougou.OpenSourceLicensesActivity
import com.ixnono.sougou.R

/**
 * The same constant is both shown as the first tile's subtitle and opened on tap, so the visible
 * text and the target cannot drift apart.
 */
private const val PROJECT_URL = "https://github.com/example-author/SougouEmojiFixer"

@Composable
fun AboutPage() {
    // Composition locals can only be read during composition, not inside the click lambdas, so
    // they are captured here and used later by the onClick handlers.
    val context = LocalContext.current
    val uriHandler = LocalUriHandler.current
    // verticalScroll keeps the later tiles reachable when the header plus rows are taller than the
    // screen, for example in landscape.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        AboutHeader()
        HorizontalDivider()
        AboutTile(
            title = "项目地址",
            subtitle = PROJECT_URL,
            onClick = { uriHandler.openUri(PROJECT_URL) }
        )
        AboutTile(
            title = "作者",
            subtitle = "example-author",
            onClick = { uriHandler.openUri("https://author.example/") }
        )
        AboutTile(
            title = "开源许可证",
            subtitle = "第三方开源软件与 Emoji 资源许可",
            onClick = { context.startActivity(Intent(context, OpenSourceLicensesActivity::class.java)) }
        )
    }
}

@Composable
private fun AboutHeader() {
    val context = LocalContext.current
    val density = LocalDensity.current
    // One dp value sizes both the Surface and the rasterised bitmap, so the image matches its box;
    // at density 2.0, 104.dp rounds to 208 px.
    val size = 104.dp
    val px = with(density) { size.roundToPx() }
    // Keyed on context and px, so the package-manager lookup and bitmap conversion run once and
    // are redone only when the context or the density-derived size changes, not on every
    // recomposition.
    val icon = remember(context, px) {
        context.packageManager.getApplicationIcon(context.packageName)
            .toBitmap(px, px)
            .asImageBitmap()
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 28.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The Surface clips its content to the 24dp rounded shape, so the square icon bitmap
        // appears with rounded corners.
        Surface(
            modifier = Modifier.size(size),
            shape = RoundedCornerShape(24.dp),
            tonalElevation = 2.dp
        ) {
            Box(contentAlignment = Alignment.Center) {
                Image(
                    bitmap = icon,
                    contentDescription = stringResource(R.string.app_name),
                    modifier = Modifier.fillMaxSize()
                )
            }
        }
        Text(
            text = stringResource(R.string.app_name),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleLarge
        )
        // The version text is a literal and is not read from package info, so it must be updated
        // by hand to stay in step with the build.
        Text(
            text = "v1.0.0（10000）",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

/**
 * The clickable modifier covers the whole row. The trailing arrow has a null contentDescription
 * because the headline text already describes the action for accessibility.
 */
@Composable
private fun AboutTile(title: String, subtitle: String, onClick: () -> Unit) {
    ListItem(
        headlineContent = { Text(title) },
        supportingContent = {
            Text(
                text = subtitle,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        },
        trailingContent = {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null
            )
        },
        modifier = Modifier.clickable(onClick = onClick)
    )
}
