/*
 * Hosts the Compose UI. It collects six state flows from PatchViewModel and passes their current
 * values to EmojiFixerApp inside the app theme, along with method references for its action
 * handlers. The view model is started and stopped in step with the activity's visible lifetime.
 */
package com.ixnono.sougou

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.ixnono.sougou.ui.navigation.EmojiFixerApp
import com.ixnono.sougou.ui.theme.SougouInputEmojiFixerTheme

class MainActivity : ComponentActivity() {
    /**
     * The viewModels delegate creates the view model lazily on first access and keeps the same
     * instance across configuration changes, so state survives rotation.
     */
    private val viewModel by viewModels<PatchViewModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            // Each collectAsState read recomposes this content whenever the matching flow emits a
            // new value.
            val state by viewModel.state.collectAsState()
            val configuration by viewModel.configuration.collectAsState()
            val versions by viewModel.versions.collectAsState()
            val versionsLoading by viewModel.versionsLoading.collectAsState()
            val versionsMessage by viewModel.versionsMessage.collectAsState()
            val logs by viewModel.logs.collectAsState()
            SougouInputEmojiFixerTheme {
                EmojiFixerApp(
                    state = state,
                    configuration = configuration,
                    versions = versions,
                    versionsLoading = versionsLoading,
                    versionsMessage = versionsMessage,
                    logs = logs,
                    onInstall = viewModel::install,
                    onRefreshVersions = viewModel::refreshVersions,
                    onSelectVersion = viewModel::selectVersion,
                    onMoveGroup = viewModel::moveGroup,
                    onResetGroupOrder = viewModel::resetGroupOrder,
                    onApplyOrder = viewModel::applyOrder,
                    onOrderEditing = viewModel::setOrderEditing,
                    onRefreshOrder = viewModel::refreshOrder,
                    onIncludeNonFullyQualifiedChange = viewModel::setIncludeNonFullyQualified,
                    onIncludeUnsupportedSystemEmojiChange = viewModel::setIncludeUnsupportedSystemEmoji,
                    onNotoDownloadSourceChange = viewModel::setNotoDownloadSource,
                    onClearLogs = viewModel::clearLogs,
                )
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // start is called after super.onStart, so the view model only becomes active once the
        // activity has started.
        viewModel.start()
    }

    override fun onStop() {
        // stop is called before super.onStop, mirroring the order used in onStart.
        viewModel.stop()
        super.onStop()
    }
}
