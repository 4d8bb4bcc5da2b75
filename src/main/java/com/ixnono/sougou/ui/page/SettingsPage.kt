/*
 * Builds the settings screen from a PatchConfiguration and passes every change to a callback
 * without updating anything itself. Two switches mirror the configuration's two include flags. A
 * radio group lists every NotoDownloadSource entry and marks the one equal to the configured
 * source. Because the controls read only from configuration, a toggle shows its new value only
 * after the caller passes back a configuration that carries it.
 */
package com.ixnono.sougou.ui.page

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ListItem
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixnono.sougou.patch.NotoDownloadSource
import com.ixnono.sougou.patch.PatchConfiguration

@Composable
fun SettingsPage(
    configuration: PatchConfiguration,
    onIncludeNonFullyQualifiedChange: (Boolean) -> Unit,
    onIncludeUnsupportedSystemEmojiChange: (Boolean) -> Unit,
    onNotoDownloadSourceChange: (NotoDownloadSource) -> Unit,
) {
    Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        // The switch hands the new checked value straight to the callback, so true means the
        // option is being turned on.
        ListItem(
            headlineContent = { Text("包含非完全限定序列") },
            supportingContent = { Text("同时安装 minimally-qualified 与 unqualified 序列") },
            trailingContent = {
                Switch(
                    checked = configuration.includeNonFullyQualified,
                    onCheckedChange = onIncludeNonFullyQualifiedChange,
                )
            },
        )
        ListItem(
            headlineContent = { Text("包含系统无法显示的 Emoji") },
            supportingContent = { Text("不按系统字体过滤，安装全部序列") },
            trailingContent = {
                Switch(
                    checked = configuration.includeUnsupportedSystemEmoji,
                    onCheckedChange = onIncludeUnsupportedSystemEmojiChange,
                )
            },
        )
        Text(
            text = "Noto Emoji 下载源",
            modifier = Modifier.padding(start = 16.dp, top = 16.dp, bottom = 4.dp),
        )
        // Iterating entries means a new source shows up here under its displayName with no change
        // to this page. The row and its radio button report the same source, and tapping the
        // current source still calls the callback.
        NotoDownloadSource.entries.forEach { source ->
            ListItem(
                headlineContent = { Text(source.displayName) },
                leadingContent = {
                    RadioButton(
                        selected = configuration.notoDownloadSource == source,
                        onClick = { onNotoDownloadSourceChange(source) },
                    )
                },
                modifier = Modifier.clickable { onNotoDownloadSourceChange(source) },
            )
        }
    }
}
