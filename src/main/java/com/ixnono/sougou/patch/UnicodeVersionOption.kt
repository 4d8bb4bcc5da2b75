/*
 * Pairs a Unicode Public folder name with its emoji major.minor version for display.
 */
package com.ixnono.sougou.patch

data class UnicodeVersionOption(
    /**
     * Unicode Public 目录名，例如 "15.1.0"。
     */
    val unicodeFolder: String,
    /**
     * Emoji 主次版本，例如 "15.1"。
     */
    val emojiVersion: String,
) {
    val displayName: String get() = "Emoji $emojiVersion"
}
