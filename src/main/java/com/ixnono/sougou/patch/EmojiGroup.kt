/*
 * Identifies an emoji group by package id, Unicode name, type and Chinese name.
 */
package com.ixnono.sougou.patch

data class EmojiGroup(
    val packageId: Int,
    val unicodeName: String,
    val type: String,
    val chineseName: String,
)
