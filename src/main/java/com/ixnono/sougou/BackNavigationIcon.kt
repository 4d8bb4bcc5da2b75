/*
 * Supplies one shared composable that draws the auto-mirrored back arrow with a spoken label, for
 * use as a navigation icon.
 */
package com.ixnono.sougou

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val backNavigationIcon: @Composable () -> Unit = @Composable {
Icon(
    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
    contentDescription = "返回"
)
}
