package com.ixnono.sougou.patch

fun String.skinModifierCount(): Int =
    split(*charArrayOf()).count { token ->
        token.length == 5 &&
            token.startsWith("") &&
            token.last() in 'B'..'F'
    }
