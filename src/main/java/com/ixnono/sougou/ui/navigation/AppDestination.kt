/*
 * Lists the app's navigation destinations, each with a short label, a title and an icon.
 */
package com.ixnono.sougou.ui.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Article
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SwapVert
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Declaration order sets each entry's ordinal and the order in which values() returns the entries.
 */
enum class AppDestination(
    val label: String,
    val title: String,
    val icon: ImageVector,
) {
    HOME(label = "首页", title = "", icon = Icons.Filled.Home),
    ORDER(label = "排序", title = "类种排序", icon = Icons.Filled.SwapVert),
    SETTINGS(label = "设置", title = "设置", icon = Icons.Filled.Settings),
    LOGS(label = "日志", title = "运行日志", icon = Icons.AutoMirrored.Filled.Article),
    ABOUT(label = "关于", title = "关于", icon = Icons.Filled.Info),
}
