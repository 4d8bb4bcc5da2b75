/*
 * Models one log record and its single-line, tab-separated text form of timestamp, level and
 * message.
 */
package com.ixnono.sougou.patch

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

data class RunLogEntry(
    val timestamp: Long,
    val level: String,
    val message: String,
) {
    val displayTime: String
        get() = requireNotNull(DATE_FORMAT.get()).format(Date(timestamp))

    /**
     * Tabs and message newlines become spaces, so each record stays on one line with exactly two
     * separators.
     */
    fun encode(): String = listOf(
        timestamp.toString(),
        level.replace('\t', ' '),
        message.replace('\t', ' ').replace('\n', ' '),
    ).joinToString("\t")

    companion object {
        // SimpleDateFormat is not thread-safe, so each thread keeps its own instance.
        private val DATE_FORMAT = ThreadLocal.withInitial {
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        }

        fun decode(line: String): RunLogEntry? {
            val parts = line.split('\t', limit = 3)
            if (parts.size != 3) return null
            val timestamp = parts[0].toLongOrNull() ?: return null
            return RunLogEntry(timestamp, parts[1], parts[2])
        }
    }
}
