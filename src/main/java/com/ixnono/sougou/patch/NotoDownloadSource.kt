/*
 * Download source choices, each with a display name; PatchConfiguration passes the constant's name
 * through intents.
 */
package com.ixnono.sougou.patch

enum class NotoDownloadSource(val displayName: String) {
    GITHUB("GitHub 源站"),
    JSDELIVR("jsDelivr 镜像")
}
