/*
 * Phases of a patch run. Status broadcasts send them by name, so renaming one stops the receiver
 * from parsing it.
 */
package com.ixnono.sougou.patch

enum class PatchPhase {
    IDLE,
    WAITING_FOR_HOOK,
    READY,
    FETCHING_MANIFEST,
    PREPARING,
    DOWNLOADING,
    INSTALLING,
    ORDERING,
    COMPLETE,
    ERROR
}
