/*
 * Replaces a block of the input method's emoji package directories with freshly built Unicode
 * emoji packages. The install method downloads the Unicode emoji-test listing, checks its version,
 * parses it, and keeps the sequences the system font can draw. It then builds one package per
 * catalog group in a staging directory: normalized PNG images, info.xml, version.json and a group
 * icon. It checks the staged files and then swaps them in by renaming, keeping the old packages as
 * a backup. Nothing under the live package root changes until every staged package has been
 * written and validated, and the HTTP client is closed when install ends.
 */
package com.ixnono.sougou.patch

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.http.HttpHeaders
import java.io.File
import java.io.FileInputStream
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay

/**
 * Each instance handles a single install run, because install closes the shared HTTP client in its
 * finally block whether it succeeds or fails.
 */
internal class EmojiInstaller(
    private val context: Context,
    private val configuration: PatchConfiguration,
) {
    /**
     * With expectSuccess set, any non-2xx response throws. retrying therefore treats an HTTP error
     * like a network error and tries that URL again.
     */
    private val client = HttpClient(CIO) {
        expectSuccess = true
        install(HttpTimeout) {
            connectTimeoutMillis = 20_000
            socketTimeoutMillis = 30_000
            requestTimeoutMillis = 45_000
        }
    }

    /**
     * Progress moves through FETCHING_MANIFEST, PREPARING, DOWNLOADING (throttled), INSTALLING and
     * COMPLETE. Any failure skips the later phases and propagates to the caller.
     */
    suspend fun install(onProgress: (PatchUpdate) -> Unit) {
        try {
            onProgress(
                PatchUpdate(
                    phase = PatchPhase.FETCHING_MANIFEST,
                    current = 0,
                    total = 0,
                    message = "正在下载 Unicode Emoji ${configuration.emojiVersion} 数据…",
                ),
            )
            val text = downloadText(EmojiCatalog.emojiTestUrl(configuration.unicodeFolder))
            val emojiVersion = EmojiCatalog.emojiVersion(text)
            // The configured folder must serve exactly the expected emoji version. A mismatch
            // stops the run before anything is written to disk.
            require(emojiVersion == configuration.emojiVersion) {
                "所选目录返回 Emoji $emojiVersion，预期 ${configuration.emojiVersion}"
            }
            val sequences = EmojiCatalog.parseEmojiTest(
                text = text,
                includeNonFullyQualified = configuration.includeNonFullyQualified,
                notoDownloadSource = configuration.notoDownloadSource,
            )
            // This Paint only probes glyph support through hasGlyph. Its size is set to IMAGE_SIZE
            // but it never draws.
            val renderer = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                typeface = Typeface.DEFAULT
                textSize = IMAGE_SIZE.toFloat()
            }
            // When unsupported emoji are included, every sequence passes the filter. Otherwise
            // only sequences the default typeface has a glyph for reach prepareForSystem.
            val sequenceFilter = if (configuration.includeUnsupportedSystemEmoji) {
                { _: String -> true }
            } else {
                renderer::hasGlyph
            }
            val prepared = EmojiCatalog.prepareForSystem(
                sourceEntries = sequences,
                hasGlyph = sequenceFilter,
            )
            val entries = prepared.entries
            // An empty result fails here, before any staging directory is created.
            require(entries.isNotEmpty()) { "当前系统没有可安装的 Unicode Emoji" }
            onProgress(
                PatchUpdate(
                    phase = PatchPhase.PREPARING,
                    current = 0,
                    total = prepared.imageCount,
                    message = "系统支持 ${prepared.supportedSequenceCount} / ${prepared.sourceSequenceCount} 个序列，合并 ${prepared.mergedSkinSets} 组肤色，其中 ${prepared.mergedDualSkinMatrices} 个双肤色矩阵，跳过 ${prepared.skippedSequenceCount} 个不可用序列…",
                ),
            )

            // The order matters: staging is built, filled, described and validated before commit
            // moves anything. An exception in these four steps leaves the installed packages as
            // they were.
            val layout = prepareStaging(entries)
            downloadAllImages(entries, layout, onProgress)
            writePackageMetadata(entries, layout)
            validateStaging(entries, layout)

            onProgress(
                PatchUpdate(
                    phase = PatchPhase.INSTALLING,
                    current = prepared.imageCount,
                    total = prepared.imageCount,
                    message = "下载完成，正在替换搜狗 Emoji 分组…",
                ),
            )
            // From this point the live package directories change. commit rolls back its own
            // renames if one of them fails.
            commit(layout, prepared)
            onProgress(
                PatchUpdate(
                    phase = PatchPhase.COMPLETE,
                    current = prepared.imageCount,
                    total = prepared.imageCount,
                    message = "Unicode Emoji ${configuration.emojiVersion} 已安装：${entries.size} 个入口，${prepared.mergedSkinSets} 组肤色，${prepared.mergedDualSkinMatrices} 个双肤色矩阵；搜狗即将重载",
                ),
            )
        } finally {
            client.close()
        }
    }

    private suspend fun downloadText(url: String): String = retrying(url) {
        client.get(url) {
            header(HttpHeaders.UserAgent, USER_AGENT)
        }.body<String>()
    }

    private suspend fun downloadAllImages(
        entries: List<EmojiEntry>,
        layout: InstallLayout,
        onProgress: (PatchUpdate) -> Unit,
    ) {
        // Each entry gives one base image plus one image per skin variant. For example, an entry
        // with imageId 10 and five variants yields 10.png and five files named 10_<suffix>.png,
        // all in the package directory of the entry's group.
        val downloads = entries.flatMap { entry ->
            buildList {
                add(
                    ImageDownload(
                        packageId = entry.group.packageId,
                        fileName = "${entry.imageId}.png",
                        sourceUrl = entry.sourceUrl,
                    ),
                )
                entry.skinVariants.forEach { variant ->
                    add(
                        ImageDownload(
                            packageId = entry.group.packageId,
                            fileName = "${entry.imageId}_${variant.suffix}.png",
                            sourceUrl = variant.sourceUrl,
                        ),
                    )
                }
            }
        }
        // completed is incremented from parallel coroutines without a lock. reportedProgress is
        // read and written only inside the progressLock block.
        val completed = AtomicInteger(0)
        val progressLock = Any()
        var reportedProgress = 0

        // Images are fetched in batches of parallel downloads.
        downloads.chunked(DOWNLOAD_CONCURRENCY).forEach { batch ->
            coroutineScope {
                // Each batch runs up to DOWNLOAD_CONCURRENCY downloads at once, and the next batch
                // starts only when every download in the current one has finished. Inside
                // coroutineScope, a failed download cancels its siblings and the exception ends
                // the whole install.
                batch.map { download ->
                    async {
                        val target = File(
                            layout.packageDirectories.getValue(download.packageId),
                            "emoji/${download.fileName}",
                        )
                        writeNormalizedPng(downloadBytes(download.sourceUrl), target)
                        val progress = completed.incrementAndGet()
                        synchronized(progressLock) {
                            // Counts can reach the lock out of order, and the first test drops any
                            // count that is not newer than the last one reported. The second test
                            // throttles reports. With 10 downloads and PROGRESS_STEP 4, reports
                            // arrive at about 4, 8 and finally 10, because the last count is
                            // always reported.
                            if (
                                progress > reportedProgress &&
                                (progress == downloads.size || progress - reportedProgress >= PROGRESS_STEP)
                            ) {
                                reportedProgress = progress
                                onProgress(
                                    PatchUpdate(
                                        phase = PatchPhase.DOWNLOADING,
                                        current = progress,
                                        total = downloads.size,
                                        message = "正在下载 Noto Emoji：$progress / ${downloads.size}",
                                    ),
                                )
                            }
                        }
                    }
                }.awaitAll()
            }
        }
    }

    /**
     * This method shares the client and the retry policy of downloadText but returns raw bytes for
     * image decoding.
     */
    internal suspend fun downloadBytes(url: String): ByteArray = retrying(url) {
        client.get(url) {
            header(HttpHeaders.UserAgent, USER_AGENT)
        }.body<ByteArray>()
    }

    /**
     * Runs block up to DOWNLOAD_ATTEMPTS times and waits 500 ms, then 1000 ms, between attempts,
     * with no wait after the last one. Cancellation is rethrown at once so the retry loop does not
     * hold up a cancelled coroutine. After the last failure the thrown exception wraps only the
     * most recent error.
     */
    private suspend fun <T> retrying(url: String, block: suspend () -> T): T {
        var lastError: Throwable? = null
        repeat(DOWNLOAD_ATTEMPTS) { attempt ->
            try {
                return block()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                lastError = error
                if (attempt + 1 < DOWNLOAD_ATTEMPTS) {
                    delay(((attempt + 1) * 500L).milliseconds)
                }
            }
        }
        // The timeout marker depends only on the final attempt's error, not on earlier ones.
        val suffix = if (lastError is HttpRequestTimeoutException) " (timeout)" else ""
        throw IllegalStateException("Download failed$suffix: $url", lastError)
    }

    /**
     * The package root must already exist, and this method creates nothing above it. Any previous
     * staging tree is deleted first, so the mkdirs calls that follow start from an empty
     * directory.
     */
    private fun prepareStaging(entries: List<EmojiEntry>): InstallLayout {
        val sogouRoot = File(context.filesDir, "sogou")
        val packageRoot = File(sogouRoot, "emojipackage")
        require(packageRoot.isDirectory) { "搜狗 Emoji 目录不存在，请先在输入法中打开一次 Emoji 面板" }

        val stagingRoot = File(sogouRoot, ".unicode-staging")
        val backupRoot = File(sogouRoot, ".unicode-backup")
        deleteManagedDirectory(stagingRoot, sogouRoot)
        require(stagingRoot.mkdirs()) { "Unable to create staging directory" }

        // Each staged directory is named "<packageId>_<orderValue>", which matches
        // PACKAGE_DIRECTORY. The name is kept when the directory is later moved into the package
        // root.
        val directories = EmojiCatalog.groups.associate { group ->
            val directory = File(
                stagingRoot,
                "${group.packageId}_${configuration.orderValue(group.packageId)}",
            )
            require(File(directory, "emoji").mkdirs()) { "Unable to create staging package ${group.packageId}" }
            group.packageId to directory
        }
        // Every entry must belong to a group that has a staged directory; otherwise its images
        // would have nowhere to go.
        require(entries.all { directories.containsKey(it.group.packageId) }) {
            "Some Unicode groups do not have a target package directory"
        }
        return InstallLayout(packageRoot, stagingRoot, backupRoot, directories)
    }

    /**
     * This must run after downloadAllImages, because the group icon is copied from an image that
     * has already been downloaded. Every catalog group must have at least one entry, or the
     * install fails here.
     */
    private fun writePackageMetadata(entries: List<EmojiEntry>, layout: InstallLayout) {
        EmojiCatalog.groups.forEach { group ->
            val groupEntries = entries.filter { it.group == group }
            require(groupEntries.isNotEmpty()) { "Empty group: ${group.unicodeName}" }
            val packageDirectory = layout.packageDirectories.getValue(group.packageId)
            File(packageDirectory, "info.xml").writeText(
                buildInfoXml(group, groupEntries),
                Charsets.UTF_8,
            )
            File(packageDirectory, "version.json").writeText(
                "<?xml version='1.0' encoding='utf-8' standalone='yes' ?><Version text=\"${xmlEscape(configuration.emojiVersion)}\" />",
                Charsets.UTF_8,
            )
            // The first image of the group doubles as the group icon.
            val iconSource = File(packageDirectory, "emoji/${groupEntries.first().imageId}.png")
            // The icon is a byte copy of the first entry's base image, named after the group type.
            FileInputStream(iconSource).use { input ->
                File(packageDirectory, "${group.type}.png").outputStream().use { output ->
                    input.copyTo(output)
                }
            }
        }
    }

    /**
     * The buffer starts at about 180 characters per entry. Text fields are escaped. Flags are
     * written as 1 or 0, and currentColor is always 0.
     */
    private fun buildInfoXml(group: EmojiGroup, entries: List<EmojiEntry>): String {
        val xml = StringBuilder(entries.size * 180).apply {
            append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n")
            append("<expList version=\"1.0\">\n")
            append("  <exppkg type=\"").append(xmlEscape(group.type)).append("\" ")
            append("name=\"").append(xmlEscape(group.type)).append("\" ")
            append("chineseName=\"").append(xmlEscape(group.chineseName)).append("\" ")
            append("id=\"").append(group.packageId).append("\">\n")
            entries.forEach { entry ->
                append("    <exp ")
                append("name=\"").append(entry.imageId).append("\" ")
                append("other=\"[").append(xmlEscape(entry.englishName)).append("]\" ")
                append("pinyin=\"\" ")
                append("unified=\"").append(xmlEscape(entry.unified)).append("\" ")
                append("softbank=\"\" ")
                append("supportSkin=\"").append(if (entry.supportsSkin) 1 else 0).append("\" ")
                append("FE0F=\"").append(if (entry.insertsSkinBeforeFe0f) 1 else 0).append("\" ")
                append("currentColor=\"0\" ")
                append("hasSelectedColor=\"").append(if (entry.startsWithSelectedSkin) 1 else 0).append("\"/>\n")
            }
            append("  </exppkg>\n")
            append("</expList>\n")
        }
        return xml.toString()
    }

    /**
     * The expected count is the sum of imageCount for the group's entries, compared with the
     * number of .png files actually on disk. A missing emoji directory counts as zero images. The
     * three metadata files only need to exist and be non-empty.
     */
    private fun validateStaging(entries: List<EmojiEntry>, layout: InstallLayout) {
        EmojiCatalog.groups.forEach { group ->
            val expectedCount = entries.filter { it.group == group }.sumOf { it.imageCount }
            val packageDirectory = layout.packageDirectories.getValue(group.packageId)
            val actualCount = File(packageDirectory, "emoji")
                .listFiles { file -> file.isFile && file.extension == "png" }
                ?.size
                ?: 0
            require(actualCount == expectedCount) {
                "Package ${group.packageId} expected $expectedCount images, found $actualCount"
            }
            require(File(packageDirectory, "info.xml").length() > 0L)
            require(File(packageDirectory, "version.json").length() > 0L)
            require(File(packageDirectory, "${group.type}.png").length() > 0L)
        }
    }

    /**
     * The backup directory is cleared and recreated on every commit, so only the packages replaced
     * most recently are kept. On success the backup stays in place and is not deleted here.
     */
    private fun commit(layout: InstallLayout, prepared: PreparedEmojiCatalog) {
        val sogouRoot = layout.packageRoot.parentFile ?: error("Invalid Sogou package root")
        deleteManagedDirectory(layout.backupRoot, sogouRoot)
        require(layout.backupRoot.mkdirs()) { "Unable to create backup directory" }

        val activeDirectories = activePackageDirectories(layout.packageRoot)
        val movedOld = mutableListOf<Pair<File, File>>()
        val promotedNew = mutableListOf<Pair<File, File>>()

        // Move the current packages aside, then promote the staged ones; undo both on failure.
        try {
            activeDirectories.forEach { directory ->
                val backup = File(layout.backupRoot, directory.name)
                if (!directory.renameTo(backup)) {
                    throw IllegalArgumentException("Unable to back up ${directory.name}")
                }
                movedOld += directory to backup
            }

            layout.packageDirectories.values.forEach { staged ->
                val destination = File(layout.packageRoot, staged.name)
                if (!staged.renameTo(destination)) {
                    throw IllegalArgumentException("Unable to install ${staged.name}")
                }
                promotedNew += staged to destination
            }
        } catch (error: Throwable) {
            promotedNew.asReversed().forEach { (staged, destination) ->
                if (destination.exists()) destination.renameTo(staged)
            }
            movedOld.asReversed().forEach { (original, backup) ->
                if (backup.exists()) backup.renameTo(original)
            }
            throw error
        }

        // The marker file is written only after every rename has succeeded. It records the
        // configuration and counts of this install, plus a millisecond timestamp.
        deleteManagedDirectory(layout.stagingRoot, sogouRoot)
        File(sogouRoot, ".unicode-installed").writeText(
            "unicode=${configuration.emojiVersion}\n" +
                "unicodeFolder=${configuration.unicodeFolder}\n" +
                "sourceSequences=${prepared.sourceSequenceCount}\n" +
                "supportedSequences=${prepared.supportedSequenceCount}\n" +
                "skippedSequences=${prepared.skippedSequenceCount}\n" +
                "entries=${prepared.entries.size}\n" +
                "images=${prepared.imageCount}\n" +
                "skinSets=${prepared.mergedSkinSets}\n" +
                "dualSkinMatrices=${prepared.mergedDualSkinMatrices}\n" +
                "includeNonFullyQualified=${configuration.includeNonFullyQualified}\n" +
                "includeUnsupportedSystemEmoji=${configuration.includeUnsupportedSystemEmoji}\n" +
                "notoSource=${configuration.notoDownloadSource.name}\n" +
                "groupOrder=${configuration.groupOrder.joinToString(",")}\n" +
                "installedAt=${System.currentTimeMillis()}\n",
            Charsets.UTF_8,
        )
    }

    /**
     * Only directories whose leading number falls in REPLACED_PACKAGE_IDS are replaced; others
     * under the package root stay where they are. A directory name that does not match the pattern
     * maps to -1 and is skipped.
     */
    private fun activePackageDirectories(packageRoot: File): List<File> =
        packageRoot.listFiles()
            .orEmpty()
            .filter { directory ->
                directory.isDirectory &&
                    REPLACED_PACKAGE_IDS.first <= directory.packageId() &&
                    directory.packageId() <= REPLACED_PACKAGE_IDS.last
            }

    /**
     * For example, "5_-2" gives 5, and "emoji" or "5" gives -1.
     */
    private fun File.packageId(): Int = PACKAGE_DIRECTORY.matchEntire(name)
        ?.groupValues
        ?.get(1)
        ?.toIntOrNull()
        ?: -1

    // Only deletes directories that resolve to a path inside parent.
    private fun deleteManagedDirectory(directory: File, parent: File) {
        // The trailing separator keeps a sibling such as "sogou2" from passing the prefix check.
        // It also makes the parent itself fail the check, so the parent can never be deleted.
        val parentPath = parent.canonicalFile.path + File.separator
        require(directory.canonicalFile.path.startsWith(parentPath)) {
            "Refusing to delete unmanaged path: $directory"
        }
        // A directory that is already missing counts as cleared. A partial recursive delete
        // throws.
        if (directory.exists() && !directory.deleteRecursively()) {
            throw IllegalArgumentException("Unable to clear $directory")
        }
    }

    /**
     * Fits any decodable image into a 64×64 transparent square, keeping its aspect ratio and
     * centering it. For example, a 128×96 source gets scale min(0.5, 0.667) = 0.5 and is drawn at
     * 64×48 with left 0 and top 8.
     */
    internal fun writeNormalizedPng(bytes: ByteArray, target: File) {
        val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            ?: error("Downloaded file is not a PNG: ${target.name}")
        val image = Bitmap.createBitmap(
            IMAGE_SIZE,
            IMAGE_SIZE,
            Bitmap.Config.ARGB_8888,
        )
        val scale = minOf(
            IMAGE_SIZE / decoded.width.toFloat(),
            IMAGE_SIZE / decoded.height.toFloat(),
        )
        val scaledWidth = decoded.width * scale
        val scaledHeight = decoded.height * scale
        val left = (IMAGE_SIZE - scaledWidth) / 2f
        val top = (IMAGE_SIZE - scaledHeight) / 2f
        Canvas(image).drawBitmap(
            decoded,
            null,
            RectF(left, top, left + scaledWidth, top + scaledHeight),
            Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG),
        )
        target.outputStream().use { output ->
            require(image.compress(Bitmap.CompressFormat.PNG, 100, output)) {
                "Unable to encode ${target.name}"
            }
            output.flush()
            // Syncing the file descriptor pushes the bytes to storage before the call returns.
            // validateStaging and commit then act on complete files.
            output.fd.sync()
        }
        decoded.recycle()
        image.recycle()
    }

    /**
     * The ampersand is replaced first so that the entities added by the later replacements are not
     * escaped a second time.
     */
    private fun xmlEscape(value: String): String = value
        .replace("&", "&amp;")
        .replace("\"", "&quot;")
        .replace("<", "&lt;")
        .replace(">", "&gt;")

    private data class ImageDownload(
        val packageId: Int,
        val fileName: String,
        val sourceUrl: String,
    )

    /**
     * packageDirectories maps each group's packageId to its staged directory under stagingRoot.
     */
    private data class InstallLayout(
        val packageRoot: File,
        val stagingRoot: File,
        val backupRoot: File,
        val packageDirectories: Map<Int, File>,
    )

    private companion object {
        // Sent as the User-Agent header on every download.
        const val USER_AGENT = "SogouInputEmojiFixer/1.0"
        const val DOWNLOAD_ATTEMPTS = 3
        const val DOWNLOAD_CONCURRENCY = 6
        const val IMAGE_SIZE = 64
        const val PROGRESS_STEP = 4
        // Matches "<digits>_<optionally negative digits>". The first group is the package id read
        // by packageId().
        val PACKAGE_DIRECTORY = Regex("^(\\d+)_(-?\\d+)$")
        // The range is inclusive, covering ids 3 through 23.
        val REPLACED_PACKAGE_IDS = 3..23
    }
}
