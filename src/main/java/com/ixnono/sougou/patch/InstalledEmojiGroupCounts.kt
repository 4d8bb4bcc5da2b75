/*
 * Counts emoji entries per catalog group from installed package directories under the app's files
 * directory, in an array indexed like EmojiCatalog.groups. Each directory named
 * "<digits>_<number>" is matched to a group by its leading package id, and the "<exp" tags in its
 * info.xml are added to that group's total. Groups with no matching, readable info.xml stay
 * MISSING_GROUP.
 */
package com.ixnono.sougou.patch

import android.content.Context
import java.io.File

object InstalledEmojiGroupCounts {
    const val MISSING_GROUP = -1

    // Package directories are named "<packageId>_<number>".
    private val PACKAGE_DIRECTORY = Regex("""^(\d+)_(-?\d+)$""")
    /**
     * The lookahead requires whitespace, "/>" or ">" after "<exp", so longer tag names that start
     * with it are not counted.
     */
    private val EXP_TAG = Regex("""<exp(?=\s|/?>)""")

    fun read(context: Context): IntArray =
        read(File(context.filesDir, "sogou/emojipackage"))

    internal fun read(packageRoot: File): IntArray {
        val counts = IntArray(EmojiCatalog.groups.size) { MISSING_GROUP }
        if (!packageRoot.isDirectory) return counts
        val indexByPackageId = EmojiCatalog.groups
            .mapIndexed { index, group -> group.packageId to index }
            .toMap()

        packageRoot.listFiles()
            .orEmpty()
            .asSequence()
            .filter(File::isDirectory)
            .mapNotNull { directory ->
                val match = PACKAGE_DIRECTORY.matchEntire(directory.name)
                    ?: return@mapNotNull null
                val packageId = match.groupValues[1].toIntOrNull()
                    ?: return@mapNotNull null
                val groupIndex = indexByPackageId[packageId]
                    ?: return@mapNotNull null
                groupIndex to directory
            }
            .forEach { (groupIndex, directory) ->
                val entryCount = countEntries(File(directory, "info.xml"))
                if (entryCount >= 0) {
                    // maxOf turns MISSING_GROUP into 0 before adding, so two directories with 3
                    // and 4 entries for one group give 7, not 6.
                    counts[groupIndex] = maxOf(counts[groupIndex], 0) + entryCount
                }
            }
        return counts
    }

    // Returns -1 when the file is missing or cannot be read.
    internal fun countEntries(infoFile: File): Int {
        if (!infoFile.isFile) return -1
        return runCatching {
            EXP_TAG.findAll(infoFile.readText(Charsets.UTF_8)).count()
        }.getOrDefault(-1)
    }
}
