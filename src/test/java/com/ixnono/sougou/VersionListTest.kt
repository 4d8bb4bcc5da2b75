/*
 * Checks that PatchViewModel builds its Unicode version list from the Public index served by
 * HttpsFileServer, picks the newest entry for the configuration, and falls back to a cached list
 * when no server answers. refreshedViewModel starts a view model, then drives the main looper
 * through waitFor until loading ends and the message no longer starts with the waiting text. Both
 * view models use the same application, so the second one can only get the list from what the
 * first one stored.
 */
package com.ixnono.sougou

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ixnono.sougou.host.HttpsFileServer
import com.ixnono.sougou.patch.UnicodeVersionOption
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.annotation.ConscryptMode

@RunWith(AndroidJUnit4::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class VersionListTest {
    @get:Rule
    val servers = TemporaryFolder()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun refreshedViewModel() = PatchViewModel(app).apply {
        start()
        waitFor("versions") { !versionsLoading.value && !versionsMessage.value.startsWith("等待") }
    }

    @Test
    fun stableReleasesAreListedCachedAndTheNewestChosenThenKeptWhenOffline() {
        val public = File(servers.root, "www.unicode.org/Public")
        listOf("10.0.0", "11.0.0", "15.1.0", "16.0.0", "17.0.0", "emoji/latest").forEach { File(public, it).mkdirs() }
        File(public, "emoji/latest/emoji-test.txt").writeText("# Version: 16.0\n")
        // Only 16.0.0, 15.1.0 and 11.0.0 are expected, newest first, each paired with its
        // major.minor emoji version. 17.0.0 is left out; it is past the 16.0 that emoji-test.txt
        // declares. 10.0.0 and the emoji folder are left out too.
        val expected = listOf(
            UnicodeVersionOption("16.0.0", "16.0"),
            UnicodeVersionOption("15.1.0", "15.1"),
            UnicodeVersionOption("11.0.0", "11.0"),
        )

        HttpsFileServer(servers.root).use {
            val viewModel = refreshedViewModel()
            assertEquals(expected, viewModel.versions.value)
            assertEquals("16.0.0", viewModel.configuration.value.unicodeFolder)
            assertEquals("16.0", viewModel.configuration.value.emojiVersion)
            viewModel.stop()
        }

        // The server is closed by now, so the fetch fails and the same list must come from the
        // cache, with the failure message.
        val offline = refreshedViewModel()
        assertEquals(expected, offline.versions.value)
        assertTrue(offline.versionsMessage.value, offline.versionsMessage.value.startsWith("版本目录获取失败，使用缓存"))
        offline.stop()
    }
}
