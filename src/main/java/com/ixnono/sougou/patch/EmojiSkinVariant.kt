/*
 * One skin-tone variant of an emoji: its numeric suffix, unified code string and source URL.
 */
package com.ixnono.sougou.patch

data class EmojiSkinVariant(
    val suffix: Int,
    val unified: String,
    val sourceUrl: String,
)
