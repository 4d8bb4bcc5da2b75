/*
 * Stores run log entries as lines in an app-internal file; every public method is synchronized,
 * and each append rewrites the whole file.
 */
package com.ixnono.sougou.patch

import android.content.Context
import java.io.File

class RunLogStore(context: Context) {
    private val file = File(context.filesDir, "run.log")

    @Synchronized
    fun read(): List<RunLogEntry> =
        if (file.isFile) {
            file.readLines().mapNotNull(RunLogEntry::decode)
        } else {
            emptyList()
        }

    @Synchronized
    fun append(entry: RunLogEntry) {
        // Keeps the newest 999 stored entries plus the new one, capping the file at 1000 lines.
        val next = (read().takeLast(MAX_ENTRIES - 1) + entry)
            .joinToString(separator = "\n", postfix = "\n") { it.encode() }
        file.writeText(next)
    }

    @Synchronized
    fun clear() {
        if (file.exists()) file.writeText("")
    }

    private companion object {
        const val MAX_ENTRIES = 1000
    }
}
