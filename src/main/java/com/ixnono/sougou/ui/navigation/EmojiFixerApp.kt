/*
 * Builds the app shell: a top bar, a bottom navigation bar and an animated content area that shows
 * one page at a time. The caller supplies all patch state, configuration, logs and callbacks. The
 * only state held here is the selected destination, which the bar writes and the title and content
 * area read. Each page receives just the state and callbacks it needs, so events go up through the
 * lambdas and fresh values come back down as parameters on the next recomposition.
 */
package com.ixnono.sougou.ui.navigation

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.ixnono.sougou.R
import com.ixnono.sougou.patch.NotoDownloadSource
import com.ixnono.sougou.patch.PatchConfiguration
import com.ixnono.sougou.patch.PatchUiState
import com.ixnono.sougou.patch.RunLogEntry
import com.ixnono.sougou.patch.UnicodeVersionOption
import com.ixnono.sougou.ui.page.AboutPage
import com.ixnono.sougou.ui.page.GroupOrderPage
import com.ixnono.sougou.ui.page.HomePage
import com.ixnono.sougou.ui.page.LogPage
import com.ixnono.sougou.ui.page.SettingsPage

/**
 * Holds no patch logic of its own; every callback is forwarded unchanged to the page that triggers
 * it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EmojiFixerApp(
    state: PatchUiState,
    configuration: PatchConfiguration,
    versions: List<UnicodeVersionOption>,
    versionsLoading: Boolean,
    versionsMessage: String,
    logs: List<RunLogEntry>,
    onInstall: () -> Unit,
    onRefreshVersions: () -> Unit,
    onSelectVersion: (UnicodeVersionOption) -> Unit,
    onMoveGroup: (Int, Int) -> Unit,
    onResetGroupOrder: () -> Unit,
    onApplyOrder: (List<Int>) -> Unit,
    onOrderEditing: (Boolean) -> Unit,
    onRefreshOrder: () -> Unit,
    onIncludeNonFullyQualifiedChange: (Boolean) -> Unit,
    onIncludeUnsupportedSystemEmojiChange: (Boolean) -> Unit,
    onNotoDownloadSourceChange: (NotoDownloadSource) -> Unit,
    onClearLogs: () -> Unit,
) {
    // Plain remember keeps the selection across recompositions but not across activity recreation,
    // so a rotation returns the user to HOME.
    val destination = remember { mutableStateOf(AppDestination.HOME) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        if (destination.value == AppDestination.HOME) {
                            // The home destination shows the app name from resources instead of
                            // its own title.
                            stringResource(R.string.app_name)
                        } else {
                            // Every other destination supplies its own title, so adding an entry
                            // needs no change here.
                            destination.value.title
                        },
                    )
                },
            )
        },
        bottomBar = {
            NavigationBar {
                // Bar items follow enum declaration order, and that same order's ordinals decide
                // the slide direction below, so reordering entries changes both the layout and the
                // animation.
                AppDestination.entries.forEach { item ->
                    NavigationBarItem(
                        selected = destination.value == item,
                        onClick = { destination.value = item },
                        icon = { Icon(item.icon, item.label) },
                        label = { Text(item.label) },
                    )
                }
            }
        },
    ) { paddingValues ->
        Box(
            modifier = Modifier
                .padding(paddingValues)
                .fillMaxSize(),
        ) {
            // Keyed on the selected destination, so a page recomposes in place when state changes
            // and only animates when the user switches tabs. For example, moving to a later entry
            // gives direction 1: the new page slides in from one full width to the right while the
            // old page slides out to the left. Slides take 280 ms and the fades take 180 ms in and
            // 140 ms out, so the old page is gone before the slide ends.
            AnimatedContent(
                targetState = destination.value,
                transitionSpec = {
                    // Slide towards the side of the destination's position in the bar
                    val direction = if (targetState.ordinal > initialState.ordinal) 1 else -1
                    (slideInHorizontally(animationSpec = tween(280)) { it * direction } +
                        fadeIn(animationSpec = tween(180))) togetherWith
                        (slideOutHorizontally(animationSpec = tween(280)) { -it * direction } +
                            fadeOut(animationSpec = tween(140)))
                },
                label = "navigation page",
            ) { target ->
                when (target) {
                    // Only the home page receives the version list, its loading flag and message,
                    // and the install action.
                    AppDestination.HOME -> HomePage(
                        state = state,
                        configuration = configuration,
                        versions = versions,
                        versionsLoading = versionsLoading,
                        versionsMessage = versionsMessage,
                        onInstall = onInstall,
                        onRefreshVersions = onRefreshVersions,
                        onSelectVersion = onSelectVersion,
                    )

                    // The page's reset callback is wired to onResetGroupOrder; apply passes a
                    // whole list of indices, while move passes a single pair of positions.
                    AppDestination.ORDER -> GroupOrderPage(
                        configuration = configuration,
                        state = state,
                        onMoveGroup = onMoveGroup,
                        onReset = onResetGroupOrder,
                        onApply = onApplyOrder,
                        onOrderEditing = onOrderEditing,
                        onRefreshOrder = onRefreshOrder,
                    )

                    // Settings reads the current configuration and reports each toggle or source
                    // change through its own callback.
                    AppDestination.SETTINGS -> SettingsPage(
                        configuration = configuration,
                        onIncludeNonFullyQualifiedChange = onIncludeNonFullyQualifiedChange,
                        onIncludeUnsupportedSystemEmojiChange = onIncludeUnsupportedSystemEmojiChange,
                        onNotoDownloadSourceChange = onNotoDownloadSourceChange,
                    )

                    // The log page sees only the entry list and the clear action, not the patch
                    // state.
                    AppDestination.LOGS -> LogPage(
                        logs = logs,
                        onClearLogs = onClearLogs,
                    )

                    // About takes no state, so it never recomposes from patch or configuration
                    // changes.
                    AppDestination.ABOUT -> AboutPage()
                }
            }
        }
    }
}
