/*
 * Holds one emoji's code points, group, source and skin variants, and derives its text and image
 * count from them.
 */
package com.ixnono.sougou.patch

data class EmojiEntry(
    val imageId: Int,
    val group: EmojiGroup,
    val codePoints: List<Int>,
    val unified: String,
    val englishName: String,
    val sourceUrl: String,
    val skinVariants: List<EmojiSkinVariant> = emptyList(),
    val isDualSkinParent: Boolean = false,
) {
    val text: String get() = buildString { codePoints.forEach { appendCodePoint(it) } }
    /**
     * True only with exactly five variants.
     */
    val supportsSkin: Boolean get() = skinVariants.size == SKIN_MODIFIER_COUNT
    /**
     * The base image plus the variants: five variants give six.
     */
    val imageCount: Int get() = skinVariants.size + 1
    val startsWithSelectedSkin: Boolean get() = isDualSkinParent
    /**
     * Needs skin support and U+FE0F as the second code point.
     */
    val insertsSkinBeforeFe0f: Boolean
        get() = supportsSkin && codePoints.getOrNull(1) == EMOJI_VARIATION_SELECTOR

    private companion object {
        const val EMOJI_VARIATION_SELECTOR = 0xFE0F
        const val SKIN_MODIFIER_COUNT = 5
    }
}
