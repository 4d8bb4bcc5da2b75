/*
 * Holds the settings for a patch run and carries them through an Intent. The constructor throws on
 * a malformed Unicode folder or Emoji version, or on a group order whose set of ids differs from
 * the catalog's order groups. putInto writes each field as an extra. fromIntent reads the extras
 * back and replaces each missing or invalid value with its default instead of throwing. orderValue
 * turns a group's position into a weight that falls as the position moves later.
 */
package com.ixnono.sougou.patch

import android.content.Intent

data class PatchConfiguration(
    val unicodeFolder: String = DEFAULT_UNICODE_FOLDER,
    val emojiVersion: String = DEFAULT_EMOJI_VERSION,
    val includeNonFullyQualified: Boolean = false,
    val includeUnsupportedSystemEmoji: Boolean = false,
    val notoDownloadSource: NotoDownloadSource = NotoDownloadSource.GITHUB,
    val groupOrder: List<Int> = EmojiCatalog.orderGroups.map { it.packageId }
) {
    init {
        require(unicodeFolder.matches(UNICODE_FOLDER_PATTERN)) {
            "Invalid Unicode folder: $unicodeFolder"
        }
        require(emojiVersion.matches(EMOJI_VERSION_PATTERN)) {
            "Invalid Emoji version: $emojiVersion"
        }
        require(groupOrder.toSet() == VALID_GROUP_IDS) {
            "Group order must contain every Unicode group exactly once"
        }
    }

    // The enum goes in by its name and the order as an IntArray, the same forms fromIntent reads;
    // the same intent is returned for chaining.
    fun putInto(intent: Intent): Intent = intent
        .putExtra(PatchProtocol.EXTRA_UNICODE_FOLDER, unicodeFolder)
        .putExtra(PatchProtocol.EXTRA_EMOJI_VERSION, emojiVersion)
        .putExtra(PatchProtocol.EXTRA_INCLUDE_NON_FULLY_QUALIFIED, includeNonFullyQualified)
        .putExtra(PatchProtocol.EXTRA_INCLUDE_UNSUPPORTED_SYSTEM_EMOJI, includeUnsupportedSystemEmoji)
        .putExtra(PatchProtocol.EXTRA_NOTO_SOURCE, notoDownloadSource.name)
        .putExtra(PatchProtocol.EXTRA_GROUP_ORDER, groupOrder.toIntArray())

    // Earlier groups in the order get larger values.
    fun orderValue(packageId: Int): Long {
        val index = groupOrder.indexOf(packageId)
        require(index >= 0) { "Unknown group $packageId" }
        // With 10 groups, index 0 gives 10 * 1000 = 10000 and index 9 gives 1000, so no listed
        // group gets 0.
        return (groupOrder.size - index) * ORDER_STEP
    }

    companion object {
        const val DEFAULT_UNICODE_FOLDER = "17.0.0"
        const val DEFAULT_EMOJI_VERSION = "17.0"

        private const val ORDER_STEP = 1_000L
        private val UNICODE_FOLDER_PATTERN = Regex("""^\d+\.\d+\.\d+$""")
        private val EMOJI_VERSION_PATTERN = Regex("""^\d+\.\d+$""")
        private val VALID_GROUP_IDS = EmojiCatalog.orderGroups.map { it.packageId }.toSet()

        fun fromIntent(intent: Intent): PatchConfiguration {
            // A no-argument instance must itself pass init; its fields are the fallback for each
            // extra below.
            val defaults = PatchConfiguration()
            // An absent extra gives null here, which selects the default order.
            val requestedOrder = intent.getIntArrayExtra(PatchProtocol.EXTRA_GROUP_ORDER)?.toList()
            // For the download source, an absent or unknown name matches no entry and falls back
            // to GITHUB.
            return PatchConfiguration(
                unicodeFolder = intent.getStringExtra(PatchProtocol.EXTRA_UNICODE_FOLDER)
                    ?.takeIf { it.matches(UNICODE_FOLDER_PATTERN) }
                    ?: defaults.unicodeFolder,
                emojiVersion = intent.getStringExtra(PatchProtocol.EXTRA_EMOJI_VERSION)
                    ?.takeIf { it.matches(EMOJI_VERSION_PATTERN) }
                    ?: defaults.emojiVersion,
                includeNonFullyQualified = intent.getBooleanExtra(
                    PatchProtocol.EXTRA_INCLUDE_NON_FULLY_QUALIFIED,
                    defaults.includeNonFullyQualified
                ),
                includeUnsupportedSystemEmoji = intent.getBooleanExtra(
                    PatchProtocol.EXTRA_INCLUDE_UNSUPPORTED_SYSTEM_EMOJI,
                    defaults.includeUnsupportedSystemEmoji
                ),
                notoDownloadSource = NotoDownloadSource.entries
                    .firstOrNull { it.name == intent.getStringExtra(PatchProtocol.EXTRA_NOTO_SOURCE) }
                    ?: defaults.notoDownloadSource,
                groupOrder = requestedOrder?.takeIf {
                    // The size check also rejects an array that repeats an id, such as one id
                    // listed twice; that array then falls back to the default order.
                    it.toSet() == VALID_GROUP_IDS && it.size == VALID_GROUP_IDS.size
                } ?: defaults.groupOrder
            )
        }
    }
}
