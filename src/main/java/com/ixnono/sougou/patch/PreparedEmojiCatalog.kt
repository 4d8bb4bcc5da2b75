/*
 * Summarises a prepared emoji set: its entries plus sequence and merge counts.
 */
package com.ixnono.sougou.patch

data class PreparedEmojiCatalog(
    val entries: List<EmojiEntry>,
    val sourceSequenceCount: Int,
    val supportedSequenceCount: Int,
    val skippedSequenceCount: Int,
    val mergedSkinSets: Int,
    val mergedDualSkinMatrices: Int,
) {
    /**
     * Sums the image counts of every entry.
     */
    val imageCount: Int
        get() = entries.sumOf { it.imageCount }
}
