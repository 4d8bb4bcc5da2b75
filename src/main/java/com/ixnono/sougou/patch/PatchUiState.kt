/*
 * Holds the patch screen state; derived properties decide whether a run is active, whether install
 * is allowed, and the progress fraction.
 */
package com.ixnono.sougou.patch

data class PatchUiState(
    val targetInstalled: Boolean = false,
    val hookReady: Boolean = false,
    val phase: PatchPhase = PatchPhase.IDLE,
    val current: Int = 0,
    val total: Int = 0,
    val message: String = "正在检查环境…",
    val groupEntryCounts: Map<Int, Int> = emptyMap(),
    val currentOrder: List<Int>? = null,
) {
    val isRunning: Boolean
        get() = phase in setOf(
            PatchPhase.FETCHING_MANIFEST,
            PatchPhase.PREPARING,
            PatchPhase.DOWNLOADING,
            PatchPhase.INSTALLING,
            PatchPhase.ORDERING,
        )

    val canInstall: Boolean
        get() = targetInstalled && hookReady && !isRunning

    /**
     * Zero total gives 0; current 3 of total 4 gives 0.75, and any overrun clamps to 1.
     */
    val progress: Float
        get() = if (total > 0) (current.toFloat() / total).coerceIn(0f, 1f) else 0f
}
