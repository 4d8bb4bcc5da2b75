/*
 * Carries one progress report: a phase, step counts and a display message.
 */
package com.ixnono.sougou.patch

data class PatchUpdate(
    val phase: PatchPhase,
    val current: Int,
    val total: Int,
    val message: String,
)
