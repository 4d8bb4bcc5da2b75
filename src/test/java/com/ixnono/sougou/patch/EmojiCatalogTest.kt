/*
 * Unit tests for three things: how EmojiCatalog parses emoji-test.txt text, how prepareForSystem
 * filters the parsed entries through a font check, and how InstalledEmojiGroupCounts reads
 * installed package folders. The shared sample mixes several cases on purpose: a kept group, a
 * group called Unknown Group, fully-qualified and unqualified lines, only some of the skin tones,
 * and a region flag next to a tag-sequence flag. Each test then shows which of these lines
 * survive.
 */
package com.ixnono.sougou.patch

import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class EmojiCatalogTest {
    private val text = """
        # group: Smileys & Emotion
        263A FE0F ; fully-qualified # ☺️ E0.6 smiling face
        263A ; unqualified # ☺ E0.6 smiling face
        # group: Unknown Group
        1F600 ; fully-qualified # 😀 E1.0 grinning face
        # group: People & Body
        1F44D 1F3FB ; fully-qualified # 👍🏻 E1.0 thumbs up: light skin tone
        1F44D ; fully-qualified # 👍 E0.6 thumbs up
        1F44D 1F3FC ; fully-qualified # 👍🏼 E1.0 thumbs up: medium-light skin tone
        # group: Flags
        1F1E7 1F1FB ; fully-qualified # 🇧🇻 E2.0 flag: Bouvet Island
        1F3F4 E0067 E0062 E0065 E006E E0067 E007F ; fully-qualified # 🏴 E5.0 flag: England
    """.trimIndent()

    @Test
    fun parsingKeepsAcceptedStatusesOfKnownGroupsWithTheirNotoPaths() {
        // Two lines are dropped: the unqualified 263A and the grinning face under Unknown Group.
        // The rest keep their file order and get image ids counted up from 20000.
        val entries = EmojiCatalog.parseEmojiTest(text, notoDownloadSource = NotoDownloadSource.JSDELIVR)
        assertEquals(
            listOf("263A_FE0F", "1F44D_1F3FB", "1F44D", "1F44D_1F3FC", "1F1E7_1F1FB", "1F3F4_E0067_E0062_E0065_E006E_E0067_E007F"),
            entries.map { it.unified },
        )
        assertEquals((20_000..20_005).toList(), entries.map { it.imageId })
        val root = "https://cdn.jsdelivr.net/gh/googlefonts/noto-emoji@v2.051"
        // The Noto path lowercases the code points and leaves out FE0F, so 263A FE0F becomes
        // emoji_u263a.
        assertEquals("$root/png/128/emoji_u263a.png", entries[0].sourceUrl)
        // The regional-indicator pair labelled Bouvet Island maps to the region-flags image NO.
        // The tag sequence on the next line maps to GB-ENG.
        assertEquals("$root/third_party/region-flags/png/NO.png", entries[4].sourceUrl)
        assertEquals("$root/third_party/region-flags/png/GB-ENG.png", entries[5].sourceUrl)
        // With includeNonFullyQualified, the unqualified 263A is kept as well. Filtering on
        // packageId 3 leaves just the two Smileys & Emotion lines.
        assertEquals(
            listOf("263A_FE0F", "263A"),
            EmojiCatalog.parseEmojiTest(text, includeNonFullyQualified = true).filter { it.group.packageId == 3 }.map { it.unified },
        )
    }

    @Test
    fun preparingDropsWhatTheFontLacksAndMergesOnlyCompleteSkinSets() {
        val entries = EmojiCatalog.parseEmojiTest(text)
        // The check rejects exactly one sequence. The result loses 1F1E7_1F1FB, and
        // skippedSequenceCount counts it.
        val prepared = EmojiCatalog.prepareForSystem(entries) { it != "\uD83C\uDDE7\uD83C\uDDFB" }
        // Only two of the five tones exist, so each stays an entry of its own, toned one first.
        assertEquals(listOf("263A_FE0F", "1F44D_1F3FB", "1F44D", "1F44D_1F3FC", "1F3F4_E0067_E0062_E0065_E006E_E0067_E007F"), prepared.entries.map { it.unified })
        assertTrue(prepared.entries.none { it.supportsSkin })
        // Image ids are handed out again after the drop, so they run from 20000 to 20004 without a
        // gap.
        assertEquals((20_000..20_004).toList(), prepared.entries.map { it.imageId })
        assertEquals(1, prepared.skippedSequenceCount)
        assertEquals(0, prepared.mergedSkinSets)
    }

    @Test
    fun installedCountsReadExpEntriesPerGroupAndMarkMissingOnes() {
        val root = Files.createTempDirectory("emojipackage").toFile()
        File(root, "3_2000").mkdirs()
        // Only exp elements are counted, with or without a space before the closing slash. The
        // expression element does not count, so the total is 2.
        File(root, "3_2000/info.xml").writeText("<expList><exp name=\"1\"/><exp name=\"2\" /><expression/></expList>")
        File(root, "4_1000").mkdirs()
        // An empty info.xml gives 0, which is not the same as a missing group.
        File(root, "4_1000/info.xml").writeText("")
        // This folder has no info.xml and no number after the underscore. Every group with no
        // counted folder stays MISSING_GROUP.
        File(root, "5_x").mkdirs()
        val counts = InstalledEmojiGroupCounts.read(root)
        // The array follows EmojiCatalog.groups, where package 3 sits at index 0 and package 4 at
        // index 1.
        val expected = IntArray(EmojiCatalog.groups.size) { InstalledEmojiGroupCounts.MISSING_GROUP }.apply {
            this[0] = 2
            this[1] = 0
        }
        assertArrayEquals(expected, counts)
        root.deleteRecursively()
    }
}
