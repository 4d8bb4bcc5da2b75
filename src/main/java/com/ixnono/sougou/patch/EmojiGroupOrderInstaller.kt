/*
 * Renames the emoji package directories, named id_order, so that each group's order part matches
 * the configured value. It lists the directories under filesDir and keeps those whose id is in the
 * group order. It then checks that every catalog group is present exactly once, and renames in two
 * phases with rollback.
 */
package com.ixnono.sougou.patch

import android.content.Context
import java.io.File

class EmojiGroupOrderInstaller(
    private val context: Context,
    private val configuration: PatchConfiguration,
) {
    fun apply() {
        val packageRoot = File(context.filesDir, "sogou/emojipackage")
        require(packageRoot.isDirectory) { "搜狗 Emoji 目录不存在，请先安装一次 Emoji" }

        // Pairs each matching directory with its group id; names like 12_3 or 12_-1 match, and ids
        // outside groupOrder are dropped.
        val directories = packageRoot
            .listFiles()
            .orEmpty()
            .filter { it.isDirectory && PACKAGE_DIRECTORY.matches(it.name) }
            .mapNotNull { directory ->
                val groupId = PACKAGE_DIRECTORY.matchEntire(directory.name)
                    ?.groupValues
                    ?.get(1)
                    ?.toIntOrNull()
                    ?.takeIf(configuration.groupOrder::contains)
                groupId?.let { it to directory }
            }
        val directoryGroupIds = directories.map { it.first }.toSet()
        val requiredGroupIds = EmojiCatalog.groups.map(EmojiGroup::packageId).toSet()
        require(directoryGroupIds.containsAll(requiredGroupIds)) {
            "活动 Unicode 分组不完整，请先执行一次完整安装"
        }
        // A set smaller than the list means two directories share an id, for example 12_3 and
        // 12_5.
        require(directoryGroupIds.size == directories.size) {
            "检测到重复的活动 Unicode 分组，请先执行一次完整安装"
        }

        // The nanoTime suffix keeps the staged names apart from one another and from the existing
        // directories.
        val moves = directories.map { (groupId, directory) ->
            OrderMove(
                original = directory,
                staged = File(packageRoot, ".order-$groupId-${System.nanoTime()}"),
                target = File(packageRoot, "${groupId}_${configuration.orderValue(groupId)}"),
            )
        }

        // Rename in two phases so that a new name never collides with a directory not yet moved;
        // on failure every directory is moved back to its original name.
        try {
            moves.forEach { move ->
                require(move.original.renameTo(move.staged)) {
                    "无法暂存分组 ${move.original.name}"
                }
            }
            moves.forEach { move ->
                require(move.staged.renameTo(move.target)) {
                    "无法应用分组 ${move.target.name} 的排序"
                }
            }
        } catch (error: Throwable) {
            // Undoes the moves in reverse order, preferring the target name over the staged one;
            // rename results are not checked, and the original error is rethrown.
            moves.asReversed().forEach { move ->
                if (move.target.exists()) {
                    move.target.renameTo(move.original)
                } else if (move.staged.exists()) {
                    move.staged.renameTo(move.original)
                }
            }
            throw error
        }
    }

    private data class OrderMove(
        val original: File,
        val staged: File,
        val target: File,
    )

    private companion object {
        /**
         * Group 1 is the package id, and group 2 is the signed order value.
         */
        val PACKAGE_DIRECTORY = Regex("^(\\d+)_(-?\\d+)$")
    }
}
