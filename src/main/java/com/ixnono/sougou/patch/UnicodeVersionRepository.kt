/*
 * Downloads the Unicode Public index page and the latest emoji-test text, reads the newest emoji
 * version from the latter, and turns the index's folder links into choices no newer than it.
 * fetchStableVersions owns a short-lived client and closes it after both requests.
 * parseStableVersions does no network work and can run alone. Version parses dotted numbers and
 * orders them by major, minor, then patch.
 */
package com.ixnono.sougou.patch

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.get
import io.ktor.client.request.header

class UnicodeVersionRepository {
    suspend fun fetchStableVersions(): List<UnicodeVersionOption> {
        val httpClient = HttpClient(CIO) {
            // Non-success responses throw here, so an error page is never parsed as an index.
            expectSuccess = true
            install(HttpTimeout) {
                connectTimeoutMillis = 15_000
                socketTimeoutMillis = 20_000
                requestTimeoutMillis = 30_000
            }
        }

        return try {
            val html = httpClient.get(EmojiCatalog.UNICODE_PUBLIC_URL) {
                header("User-Agent", USER_AGENT)
            }.body<String>()
            val latestEmojiTest = httpClient.get(EmojiCatalog.UNICODE_LATEST_EMOJI_TEST_URL) {
                header("User-Agent", USER_AGENT)
            }.body<String>()
            // Version.parse below throws if this value is not two or three dotted integers.
            val latestEmojiVersion = EmojiCatalog.emojiVersion(latestEmojiTest)
            parseStableVersions(html, latestEmojiVersion)
        } finally {
            httpClient.close()
        }
    }

    companion object {
        private const val USER_AGENT = "SogouInputEmojiFixer/1.0"
        /**
         * Only relative three-part folder links such as href="15.1.0/" match.
         */
        private val FOLDER_LINK = Regex("""href=["'](\d+\.\d+\.\d+)/["']""")

        fun parseStableVersions(
            publicIndex: String,
            latestEmojiVersion: String,
        ): List<UnicodeVersionOption> {
            // "15.1" parses as 15.1.0, so folder 15.1.1 compares greater and is dropped.
            val maxVersion = Version.parse(latestEmojiVersion)
            return FOLDER_LINK.findAll(publicIndex)
                .map { it.groupValues[1] }
                .distinct()
                .mapNotNull { folder ->
                    val version = Version.parseOrNull(folder) ?: return@mapNotNull null
                    // With a maximum of 15.1, folder 10.0.0 and 16.0.0 are skipped and 15.1.0
                    // becomes "15.1".
                    if (version.major < 11 || version > maxVersion) return@mapNotNull null
                    UnicodeVersionOption(
                        unicodeFolder = folder,
                        emojiVersion = "${version.major}.${version.minor}",
                    )
                }
                .sortedByDescending { Version.parse(it.unicodeFolder) }
                .toList()
        }

        private data class Version(
            val major: Int,
            val minor: Int,
            val patch: Int,
        ) : Comparable<Version> {
            override fun compareTo(other: Version): Int =
                compareValuesBy(this, other, Version::major, Version::minor, Version::patch)

            companion object {
                fun parse(value: String): Version = checkNotNull(parseOrNull(value)) {
                    "Invalid version: $value"
                }

                fun parseOrNull(value: String): Version? {
                    val parts = value.split('.')
                    if (parts.size !in 2..3) return null
                    val numbers = parts.mapNotNull { it.toIntOrNull() }
                    // Any non-numeric part, as in "15.a", shrinks the list and is rejected.
                    if (numbers.size != parts.size) return null
                    return Version(numbers[0], numbers[1], numbers.getOrElse(2) { 0 })
                }
            }
        }
    }
}
