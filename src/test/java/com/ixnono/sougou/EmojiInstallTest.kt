/*
 * Runs the full install path against local files. A generated emoji-test listing and one red PNG
 * per sequence are laid out in a temporary folder whose paths are named after the download hosts,
 * then served over HTTPS. A PatchController talks to a target that has the module loaded. The
 * success case checks the renamed package folders, the People package contents, the backup and the
 * installed marker. The failure case serves a listing from another release and checks that nothing
 * under the package root changed. The controller is created inside the server's use block, so the
 * server outlives the install.
 */
package com.ixnono.sougou

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Process
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ixnono.sougou.host.HttpsFileServer
import com.ixnono.sougou.host.PhoneHost
import com.ixnono.sougou.host.XposedFrameworkExample
import com.ixnono.sougou.patch.EmojiCatalog
import com.ixnono.sougou.patch.PatchConfiguration
import com.ixnono.sougou.patch.PatchController
import com.ixnono.sougou.patch.PatchPhase
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.annotation.ConscryptMode
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowProcess

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
class EmojiInstallTest {
    @get:Rule
    val servers = TemporaryFolder()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val defaultOrder = EmojiCatalog.orderGroups.map { it.packageId }
    /**
     * The five tone code points, 1F3FB through 1F3FF, as uppercase hex strings to match the
     * listing's format.
     */
    private val tones = (0x1F3FB..0x1F3FF).map { it.toString(16).uppercase() }

    /** One line a sequence, under the group of EmojiCatalog it belongs to. */
    private fun emojiTest(version: String): String = buildString {
        fun line(codePoints: String, name: String) {
            // Each hex code point is turned into its characters, as a surrogate pair above FFFF,
            // so the line's text column holds the real sequence.
            val text = codePoints.split(' ').joinToString("") { String(Character.toChars(it.toInt(16))) }
            append("$codePoints ; fully-qualified # $text E1.0 $name\n")
        }
        append("# Version: $version\n")
        // People gets one base, its five toned forms, one two-person sequence and 5 * 5 = 25 forms
        // with a tone on each person: 32 lines in all.
        val people = listOf("1F44B") + tones.map { "1F44B $it" } +
            "1F9D1 200D 1F91D 200D 1F9D1" +
            tones.flatMap { second -> tones.map { first -> "1F9D1 $first 200D 1F91D 200D 1F9D1 $second" } }
        // mapOf keeps insertion order, so the groups are written in this order, each under its own
        // group header.
        val groups = mapOf(
            "Smileys & Emotion" to listOf("1F600"), "People & Body" to people, "Component" to listOf("1F9B0"),
            "Animals & Nature" to listOf("1F436"), "Food & Drink" to listOf("1F34E"),
            "Travel & Places" to listOf("1F697"), "Activities" to listOf("26BD"), "Objects" to listOf("1F4F1"),
            "Symbols" to listOf("2764 FE0F", "10FFFD"), "Flags" to listOf("1F3C1"),
        )
        groups.forEach { (group, sequences) ->
            append("# group: $group\n")
            sequences.forEachIndexed { index, sequence -> line(sequence, "emoji $index") }
        }
    }

    private fun serve(version: String) {
        val text = emojiTest(version)
        // The path always uses the 16.0.0 folder whatever version is written, so a request for
        // 16.0.0 can return a listing that declares another release.
        File(servers.root, "www.unicode.org/Public/16.0.0/emoji").apply { mkdirs() }
            .resolve("emoji-test.txt").writeText(text)
        val png = ByteArrayOutputStream().also { out ->
            Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
                .compress(Bitmap.CompressFormat.PNG, 100, out)
        }.toByteArray()
        // The images sit under the Noto version the catalog names, and every file holds the same
        // PNG bytes.
        val images = File(servers.root, "raw.githubusercontent.com/googlefonts/noto-emoji/${EmojiCatalog.NOTO_VERSION}/png/128")
        images.mkdirs()
        // The multiline regex captures the code-point column of each data line. Dropping FE0F and
        // joining the rest with underscores in lowercase turns 2764 FE0F into emoji_u2764.png.
        Regex("""(?m)^([0-9A-F ]+?) ;""").findAll(text).forEach { match ->
            val name = match.groupValues[1].split(' ').filter { it != "FE0F" }.joinToString("_").lowercase()
            File(images, "emoji_u$name.png").writeBytes(png)
        }
    }

    private fun readyController(): PatchController {
        // The target starts with the module loaded before the controller is created, and the
        // helper returns only after the controller reports canInstall.
        XposedFrameworkExample(app).run { startTarget(loadModule()) }
        return PatchController(app).apply {
            start()
            waitFor("hook ready") { state.value.canInstall }
        }
    }

    @Test
    fun installStagesValidatesAndSwapsInEveryGroupPackage() {
        // Every package starts with the same value, 1, from the lambda, and the install then asks
        // for the reversed default order.
        val root = PhoneHost.writeEmojiPackages(app, defaultOrder) { 1 }
        serve("16.0")
        val order = defaultOrder.reversed()
        HttpsFileServer(servers.root).use {
            val controller = readyController()
            // Robolectric's font lacks ten of the 25 two-tone forms, so every sequence is kept.
            controller.install(
                PatchConfiguration("16.0.0", "16.0", includeUnsupportedSystemEmoji = true, groupOrder = order),
            )
            // A successful install kills the app's process. The phase must still reach COMPLETE
            // afterwards.
            waitFor("restart", 60_000) { ShadowProcess.wasKilled(Process.myPid()) }
            waitFor("complete") { controller.state.value.phase == PatchPhase.COMPLETE }
            assertTrue(controller.logs.value.any { it.message == "开始安装 Unicode Emoji 16.0" })
            assertTrue(controller.logs.value.any { it.message == "分组排序已同步" })
            controller.close()
        }

        // Folders are named id_weight, with weight (size - index) * 1000, so the first id in the
        // order gets the largest weight and the last one gets 1000.
        assertEquals(
            order.mapIndexed { index, id -> "${id}_${(order.size - index) * 1000}" }.sorted(),
            root.list()!!.sorted(),
        )
        // The People package's folder is found with the same naming rule, for id 4.
        val people = File(root, "4_${(order.size - order.indexOf(4)) * 1000}")
        val info = File(people, "info.xml").readText()
        assertEquals(6, Regex("""supportSkin="1"""").findAll(info).count())
        assertEquals(5, Regex("""hasSelectedColor="1"""").findAll(info).count())
        assertEquals(1 + 5 + 1 + 5 * 6, File(people, "emoji").list()!!.size)
        assertTrue(File(people, "version.json").readText().contains("16.0"))
        val icon = File(people, "people_body.png").readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        assertEquals(64 to 64, icon.width to icon.height)
        assertEquals(10, File(root.parentFile, ".unicode-backup").list()!!.size)
        val installed = File(root.parentFile, ".unicode-installed").readText()
        assertTrue(installed, installed.contains("unicode=16.0\n") && installed.contains("entries=17\n"))
    }

    @Test
    fun anEmojiTestOfAnotherReleaseEndsInErrorAndLeavesThePackages() {
        val root = PhoneHost.writeEmojiPackages(app, defaultOrder) { 1 }
        val before = root.walk().map { it.relativeTo(root).path }.toList()
        serve("15.1")
        HttpsFileServer(servers.root).use {
            val controller = readyController()
            controller.install(PatchConfiguration("16.0.0", "16.0"))
            waitFor("error", 60_000) { controller.state.value.phase == PatchPhase.ERROR }
            // The served listing declares 15.1 while the configuration asks for 16.0, and the
            // controller must report exactly that mismatch.
            assertEquals("所选目录返回 Emoji 15.1，预期 16.0", controller.state.value.message)
            controller.close()
        }
        // Comparing the full recursive listing shows the failed install renamed, added and removed
        // nothing under the root.
        assertEquals(before, root.walk().map { it.relativeTo(root).path }.toList())
    }
}
