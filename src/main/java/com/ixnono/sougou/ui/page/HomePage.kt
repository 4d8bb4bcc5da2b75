/*
 * Renders the home screen from the values passed in and reports every user action through a
 * callback, keeping no state of its own beyond the scroll position. A status card shows the target
 * and hook state, the phase, the message and, while a run is in progress, a progress bar. A second
 * card lists the Unicode versions as radio rows under a refresh button, and a full-width button
 * starts the install. Selection and enabled states come only from state and configuration, so a
 * tap changes the screen only once the caller passes back updated values.
 */
package com.ixnono.sougou.ui.page

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.ixnono.sougou.patch.PatchConfiguration
import com.ixnono.sougou.patch.PatchUiState
import com.ixnono.sougou.patch.UnicodeVersionOption
import com.ixnono.sougou.ui.component.InfoRow

@Composable
fun HomePage(
    state: PatchUiState,
    configuration: PatchConfiguration,
    versions: List<UnicodeVersionOption>,
    versionsLoading: Boolean,
    versionsMessage: String,
    onInstall: () -> Unit,
    onRefreshVersions: () -> Unit,
    onSelectVersion: (UnicodeVersionOption) -> Unit,
) {
    // The scroll modifier comes before padding, so the 16 dp inset scrolls with the content
    // instead of framing a fixed viewport.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(text = "运行状态", fontWeight = FontWeight.SemiBold)
                InfoRow(label = "输入法", value = if (state.targetInstalled) "已安装" else "未安装")
                InfoRow(label = "Hook", value = if (state.hookReady) "已连接" else "未连接")
                InfoRow(label = "阶段", value = state.phase.name)
                InfoRow(label = "消息", value = state.message)
                // The bar exists only while state.isRunning. Progress is read through a lambda in
                // the 0 to 1 range, so a change in progress does not rebuild the card.
                if (state.isRunning) {
                    LinearProgressIndicator(
                        progress = { state.progress },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        }
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(vertical = 8.dp)) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = "Unicode Emoji 版本",
                        modifier = Modifier.weight(1f),
                        fontWeight = FontWeight.SemiBold,
                    )
                    // Disabled while a version list is loading, so this button cannot start a
                    // second refresh until the first one finishes.
                    TextButton(onClick = onRefreshVersions, enabled = !versionsLoading) {
                        Text(text = if (versionsLoading) "读取中…" else "刷新")
                    }
                }
                versions.forEach { option ->
                    val selected = option.unicodeFolder == configuration.unicodeFolder
                    // The whole row and its radio button both call onSelectVersion with the same
                    // option, so a tap on either one selects it.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onSelectVersion(option) }
                            .padding(horizontal = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(selected = selected, onClick = { onSelectVersion(option) })
                        Text(text = "${option.displayName}（${option.unicodeFolder}）")
                    }
                }
                Text(
                    text = versionsMessage,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // Enabled only through state.canInstall. The label reads configuration.emojiVersion, so an
        // emojiVersion of 16.0 shows as "Emoji 16.0" after the caller stores the chosen version.
        Button(
            onClick = onInstall,
            modifier = Modifier.fillMaxWidth(),
            enabled = state.canInstall,
        ) {
            Text(text = "安装 Emoji ${configuration.emojiVersion}")
        }
    }
}
