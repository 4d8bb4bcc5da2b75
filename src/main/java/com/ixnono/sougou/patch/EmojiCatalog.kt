/*
 * Turns the text of Unicode's emoji-test.txt into numbered EmojiEntry records that carry Noto PNG
 * download URLs, then reshapes that list for one device. parseEmojiTest reads lines in order,
 * tracks the current "# group:" header and keeps accepted sequences, numbering them from
 * FIRST_IMAGE_ID. prepareForSystem takes that output, drops entries the caller's glyph test
 * rejects, and folds complete five-tone skin sets and complete 5×5 two-modifier matrices into
 * their unmodified base entry. It then renumbers image IDs so they stay contiguous. No state is
 * kept between calls; every lookup table is fixed when the object initializes.
 */
package com.ixnono.sougou.patch

import java.util.Locale

object EmojiCatalog {
    const val FIRST_IMAGE_ID = 20_000
    const val NOTO_VERSION = "v2.051"
    const val UNICODE_PUBLIC_URL = "https://www.unicode.org/Public/"
    const val UNICODE_LATEST_EMOJI_TEST_URL =
        "https://www.unicode.org/Public/emoji/latest/emoji-test.txt"

    private const val EMOJI_VARIATION_SELECTOR = 0xFE0F
    private const val SKIN_MODIFIER_COUNT = 5
    /**
     * Five tones for each of two positions gives 25 sequences, and a two-modifier base is merged
     * only when all 25 are present.
     */
    private const val DUAL_SKIN_COMBINATION_COUNT = SKIN_MODIFIER_COUNT * SKIN_MODIFIER_COUNT

    val groups = listOf(
        EmojiGroup(3, "Smileys & Emotion", "smileys_emotion", "表情与情感"),
        EmojiGroup(4, "People & Body", "people_body", "人物与身体"),
        EmojiGroup(5, "Component", "component", "Emoji 组件"),
        EmojiGroup(6, "Animals & Nature", "animals_nature", "动物与自然"),
        EmojiGroup(7, "Food & Drink", "food_drink", "食物与饮品"),
        EmojiGroup(8, "Travel & Places", "travel_places", "旅行与地点"),
        EmojiGroup(9, "Activities", "activities", "活动"),
        EmojiGroup(10, "Objects", "objects", "物品"),
        EmojiGroup(11, "Symbols", "symbols", "符号"),
        EmojiGroup(12, "Flags", "flags", "旗帜")
    )

    /**
     * parseEmojiTest never assigns the extra group with id 2, because the name lookup is built
     * from groups alone.
     */
    val orderGroups: List<EmojiGroup> = groups + EmojiGroup(2, "Combination", "combination", "组合")

    /**
     * Matching uses the exact header text. An unknown header makes currentGroup null, so every
     * data line up to the next known header is dropped.
     */
    private val groupsByUnicodeName = groups.associateBy { it.unicodeName }

    // Region codes whose flag image is taken from another region's file.
    private val REGION_FLAG_ALIASES = mapOf(
        "BV" to "NO",
        "SJ" to "NO",
        "CP" to "FR",
        "MF" to "FR",
        "DG" to "IO",
        "EA" to "ES",
        "HM" to "AU",
        "UM" to "US"
    )

    private val SKIN_MODIFIERS = 0x1F3FB..0x1F3FF
    /**
     * The multiline flag lets ^ and $ match on each line. "# Version: 15.1" yields "15.1", and a
     * three-part version does not match.
     */
    private val VERSION_LINE = Regex("""(?m)^# Version:\s*([0-9]+\.[0-9]+)\s*$""")
    private val NON_FULLY_QUALIFIED_STATUSES = setOf("minimally-qualified", "unqualified")

    fun parseEmojiTest(
        text: String,
        expectedCount: Int? = null,
        includeNonFullyQualified: Boolean = false,
        notoDownloadSource: NotoDownloadSource = NotoDownloadSource.GITHUB
    ): List<EmojiEntry> {
        var currentGroup: EmojiGroup? = null
        val entries = ArrayList<EmojiEntry>(expectedCount ?: 4_000)

        text.lineSequence().forEach { rawLine ->
            val line = rawLine.trim()
            // Group headers also start with "#", so they must be handled before the generic
            // comment skip below.
            if (line.startsWith("# group: ")) {
                val groupName = line.removePrefix("# group: ").trim()
                currentGroup = groupsByUnicodeName[groupName]
                return@forEach
            }
            if (line.isEmpty() || line.startsWith("#")) return@forEach

            val statusSeparator = line.indexOf(';')
            val commentSeparator = line.indexOf('#')
            // A data line needs a ';' after column 0 and a '#' after that. For "1F600 ;
            // fully-qualified # 😀 E1.0 grinning face", the status is the text between the two.
            if (statusSeparator <= 0 || commentSeparator <= statusSeparator) return@forEach

            val status = line.substring(statusSeparator + 1, commentSeparator).trim()
            val accepted = status == "fully-qualified" ||
                status == "component" ||
                (includeNonFullyQualified && status in NON_FULLY_QUALIFIED_STATUSES)
            if (!accepted) return@forEach

            // Entries outside a known group are skipped
            val group = currentGroup ?: return@forEach
            // The hex strings are kept as they are for the unified key and the URL, and parsed to
            // ints for codePoints.
            val codepoints = line.substring(0, statusSeparator).trim().split(Regex("\\s+"))
            // With limit 3, a name containing spaces stays whole as the third field. A comment
            // with fewer than three fields throws.
            val commentFields = line.substring(commentSeparator + 1).trim()
                .split(Regex("\\s+"), limit = 3)
            require(commentFields.size == 3) { "Invalid emoji-test comment: $line" }

            // The ID comes from entries.size, so accepted lines get 20000, 20001, … in file order,
            // and rejected lines leave no gaps.
            entries += EmojiEntry(
                FIRST_IMAGE_ID + entries.size,
                group,
                codepoints.map { it.toInt(16) },
                codepoints.joinToString("_") { it.uppercase(Locale.ROOT) },
                commentFields[2],
                sourceUrl(codepoints, notoDownloadSource)
            )
        }

        expectedCount?.let {
            require(entries.size == it) { "Unicode Emoji expected $it entries, but received ${entries.size}" }
        }
        require(entries.map { it.imageId }.toSet().size == entries.size) {
            "Generated image IDs are not globally unique"
        }
        // The same sequence twice under accepted statuses fails the whole parse rather than
        // producing two entries.
        require(entries.map { it.unified }.toSet().size == entries.size) {
            "emoji-test contains duplicate fully-qualified/component sequences"
        }
        return entries
    }

    fun emojiVersion(text: String): String =
        VERSION_LINE.find(text)?.groupValues?.get(1)
            ?: error("emoji-test.txt does not contain a Version header")

    fun emojiTestUrl(unicodeFolder: String): String =
        "$UNICODE_PUBLIC_URL$unicodeFolder/emoji/emoji-test.txt"

    fun prepareForSystem(
        sourceEntries: List<EmojiEntry>,
        hasGlyph: (String) -> Boolean
    ): PreparedEmojiCatalog {
        // hasGlyph is called once per source entry. Every later step sees only the supported
        // entries, so a tone set missing one glyph is never complete.
        val supportedEntries = sourceEntries.filter { hasGlyph(it.text) }
        // Entries with exactly one modifier are grouped by their stripped base key and indexed by
        // tone. If a base has two entries with the same tone, associateBy keeps the later one.
        val simpleSkinCandidates = supportedEntries.mapNotNull { entry ->
            val modifiers = entry.codePoints.filter(::isSkinModifier)
            if (modifiers.size != 1) return@mapNotNull null
            SkinCandidate(skinBaseKey(entry.codePoints), modifiers.single(), entry)
        }.groupBy { it.baseKey }.mapValues { (_, candidates) ->
            candidates.associateBy { it.modifier }
        }
        // Entries with two modifiers are indexed by the ordered pair. A base is kept only if its
        // 25 candidates cover every pair, so a duplicated pair with a gap elsewhere is rejected.
        val dualSkinCandidates = supportedEntries.mapNotNull { entry ->
            val modifiers = entry.codePoints.filter(::isSkinModifier)
            if (modifiers.size != 2) return@mapNotNull null
            DualSkinCandidate(
                skinBaseKey(entry.codePoints),
                modifiers[0],
                modifiers[1],
                entry
            )
        }.groupBy { it.baseKey }.mapNotNull { (baseKey, candidates) ->
            val candidatesByPair = candidates.associateBy {
                SkinPair(it.firstModifier, it.secondModifier)
            }
            // Only complete sets covering every modifier combination are used
            if (
                candidates.size != DUAL_SKIN_COMBINATION_COUNT ||
                SKIN_MODIFIERS.any { first ->
                    SKIN_MODIFIERS.any { second ->
                        SkinPair(first, second) !in candidatesByPair
                    }
                }
            ) {
                return@mapNotNull null
            }
            baseKey to candidatesByPair
        }.toMap()
        // This set holds every sequence already emitted or absorbed as a variant, so that a
        // variant met later in the loop is skipped at its own turn.
        val preparedUnified = LinkedHashSet<String>()
        val prepared = ArrayList<EmojiEntry>(supportedEntries.size)
        var mergedSkinSets = 0
        var mergedDualSkinMatrices = 0

        // Each ID is taken from the output position, so prepared IDs run from 20000 with no gaps
        // left by dropped or merged entries.
        fun addPrepared(entry: EmojiEntry) {
            prepared += entry.copy(imageId = FIRST_IMAGE_ID + prepared.size)
        }

        supportedEntries.forEach { entry ->
            if (!preparedUnified.add(entry.unified)) return@forEach
            // Only an entry with no modifier can be a base. Its key drops FE0F too, so codes A
            // FE0F B and the toned A T1 B T2 both give the key "A_B".
            val dualCandidatesByPair = entry.codePoints
                .takeIf { codepoints -> codepoints.none(::isSkinModifier) }
                ?.let { dualSkinCandidates[skinBaseKey(entry.codePoints)] }
            if (dualCandidatesByPair != null) {
                addPrepared(entry)
                // The outer loop fixes the second modifier and the inner loop varies the first. A
                // complete base yields itself plus five entries of five variants each, and
                // mergedSkinSets rises by 5.
                SKIN_MODIFIERS.forEach { secondaryModifier ->
                    val ordered = SKIN_MODIFIERS.map { primaryModifier ->
                        dualCandidatesByPair.getValue(SkinPair(primaryModifier, secondaryModifier))
                    }
                    ordered.forEach { preparedUnified.add(it.entry.unified) }
                    // Each row's first candidate uses modifier 0x1F3FB in the first position. The
                    // parent copies that entry and lists the five variants with indexes 1 through
                    // 5.
                    val primaryEntry = ordered.first().entry
                    addPrepared(
                        primaryEntry.copy(
                            skinVariants = ordered.mapIndexed { index, candidate ->
                                EmojiSkinVariant(
                                    index + 1,
                                    candidate.entry.unified,
                                    candidate.entry.sourceUrl
                                )
                            },
                            isDualSkinParent = true
                        )
                    )
                    mergedSkinSets += 1
                }
                mergedDualSkinMatrices += 1
                return@forEach
            }

            val simpleCandidatesByModifier = entry.codePoints
                .takeIf { codepoints -> codepoints.none(::isSkinModifier) }
                ?.let { simpleSkinCandidates[skinBaseKey(entry.codePoints)] }
            // Candidates are taken in SKIN_MODIFIERS order and used only when all five exist.
            // Otherwise the list is empty, the base is emitted plain, and the toned entries are
            // later emitted as entries of their own.
            val orderedSimpleCandidates = SKIN_MODIFIERS
                .mapNotNull { modifier -> simpleCandidatesByModifier?.get(modifier) }
                .takeIf { it.size == SKIN_MODIFIER_COUNT }
                .orEmpty()
            val variants = orderedSimpleCandidates.mapIndexed { index, candidate ->
                preparedUnified.add(candidate.entry.unified)
                EmojiSkinVariant(
                    index + 1,
                    candidate.entry.unified,
                    candidate.entry.sourceUrl
                )
            }
            if (variants.isNotEmpty()) mergedSkinSets += 1
            addPrepared(entry.copy(skinVariants = variants))
        }

        // Renumbering by output position is what this check relies on for its uniqueness.
        require(prepared.map { it.imageId }.toSet().size == prepared.size) {
            "Prepared image IDs are not globally unique"
        }
        // Every entry that carries variants must report supportsSkin; otherwise preparation fails.
        require(prepared.all { it.skinVariants.isEmpty() || it.supportsSkin }) {
            "A partial skin set must not be exposed through Sogou's skin selector"
        }
        // The unsupported count is the difference between the source and supported sizes.
        return PreparedEmojiCatalog(
            prepared,
            sourceEntries.size,
            supportedEntries.size,
            sourceEntries.size - supportedEntries.size,
            mergedSkinSets,
            mergedDualSkinMatrices
        )
    }

    private fun sourceUrl(codepoints: List<String>, downloadSource: NotoDownloadSource): String {
        val root = when (downloadSource) {
            NotoDownloadSource.GITHUB ->
                "https://raw.githubusercontent.com/googlefonts/noto-emoji/$NOTO_VERSION"
            NotoDownloadSource.JSDELIVR ->
                "https://cdn.jsdelivr.net/gh/googlefonts/noto-emoji@$NOTO_VERSION"
        }
        // Two regional indicators form a region code. For example, 1F1F8 1F1EF gives "SJ", which
        // the alias table sends to NO.png.
        regionalFlagCode(codepoints)?.let { code ->
            return "$root/third_party/region-flags/png/${REGION_FLAG_ALIASES[code] ?: code}.png"
        }
        subdivisionFlagCode(codepoints)?.let { code ->
            return "$root/third_party/region-flags/png/$code.png"
        }
        // In the default case FE0F is dropped and the codes are lowercased, so 1F44D 1F3FB becomes
        // emoji_u1f44d_1f3fb.png.
        val path = codepoints
            .filterNot { it.equals("FE0F", ignoreCase = true) }
            .joinToString("_") { it.lowercase(Locale.ROOT) }
        return "$root/png/128/emoji_u$path.png"
    }

    private fun regionalFlagCode(codepoints: List<String>): String? {
        if (codepoints.size != 2) return null
        val values = codepoints.map { it.toInt(16) }
        if (values.any { it !in 0x1F1E6..0x1F1FF }) return null
        // 0x1F1E6 maps to 'A', so 0x1F1EF is 9 past it and maps to 'J'.
        return values.joinToString("") { ('A' + (it - 0x1F1E6)).toString() }
    }

    /**
     * A subdivision flag is 1F3F4, then tag characters, then one final code that is dropped
     * without being checked.
     */
    private fun subdivisionFlagCode(codepoints: List<String>): String? {
        if (codepoints.size < 4 || !codepoints.first().equals("1F3F4", ignoreCase = true)) {
            return null
        }
        val tagText = codepoints.drop(1).dropLast(1).map { codepoint ->
            val value = codepoint.toInt(16)
            // Because map is inline, this returns null from the whole function. Only lowercase tag
            // letters are accepted, so a digit tag rejects the sequence.
            if (value !in 0xE0061..0xE007A) return null
            (value - 0xE0000).toChar()
        }.joinToString("")
        if (tagText.length < 3) return null
        // The first two letters form the region, for example "gbsct" becomes "GB-SCT".
        return "${tagText.take(2)}-${tagText.drop(2)}".uppercase(Locale.ROOT)
    }

    private fun isSkinModifier(codepoint: Int): Boolean =
        codepoint in SKIN_MODIFIERS

    /**
     * FE0F and the tones are removed, and the rest is joined as uppercase hex without leading
     * zeros, so toned and untoned forms share one key.
     */
    private fun skinBaseKey(codepoints: List<Int>): String =
        codepoints
            .filterNot { it == EMOJI_VARIATION_SELECTOR || isSkinModifier(it) }
            .joinToString("_") { it.toString(16).uppercase(Locale.ROOT) }

    private data class SkinCandidate(
        val baseKey: String,
        val modifier: Int,
        val entry: EmojiEntry
    )

    private data class DualSkinCandidate(
        val baseKey: String,
        val firstModifier: Int,
        val secondModifier: Int,
        val entry: EmojiEntry
    )

    /**
     * The order matters: (light, dark) and (dark, light) are different cells of the matrix.
     */
    private data class SkinPair(
        val first: Int,
        val second: Int
    )
}
