/*
 * Shows the run log passed in: a header with the entry count and a clear button, a divider, then a
 * lazily built list with each entry's time and level above its message. Clearing is handed to
 * onClearLogs, and the page shows whatever list the caller supplies, in the order given.
 */
package com.ixnono.sougou.ui.page

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixnono.sougou.patch.RunLogEntry

@Composable
fun LogPage(
    logs: List<RunLogEntry>,
    onClearLogs: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "共 ${logs.size} 条",
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Disabled on an empty list, so clearing is offered only when there is something to
            // remove.
            TextButton(onClick = onClearLogs, enabled = logs.isNotEmpty()) { Text("清空") }
        }
        HorizontalDivider()
        // The placeholder is drawn above the list, which is still composed and simply has no items
        // when logs is empty.
        if (logs.isEmpty()) {
            Text(text = "暂无日志", modifier = Modifier.padding(16.dp))
        }
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            // Items carry no key, so Compose tracks each row by its position in the list.
            items(logs) { entry ->
                Column(
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    Text(
                        text = "${entry.displayTime}  ${entry.level}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Text(text = entry.message)
                }
            }
        }
    }
}
