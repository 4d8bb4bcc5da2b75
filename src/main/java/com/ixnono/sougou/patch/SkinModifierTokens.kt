/*
 * Counts underscore-separated tokens 1F3FB to 1F3FF (uppercase only), the Unicode skin-tone
 * modifiers.
 */
package com.ixnono.sougou.patch

fun String.skinModifierCount(): Int =
    split('_').count { token ->
        token.length == 5 &&
            token.startsWith("1F3F") &&
            token.last() in 'B'..'F'
    }
