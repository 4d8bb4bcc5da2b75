/*
 * Drives the real MainActivity under Robolectric for one pass over every bottom-bar destination,
 * saving a screenshot after each one. The setup order matters: the icon, the emoji packages and
 * the loaded module are all prepared before the launch. Each page is then opened by clicking its
 * label, and the window is drawn into a bitmap on the activity's thread.
 */
package com.ixnono.sougou.start

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ixnono.sougou.MainActivity
import com.ixnono.sougou.host.PhoneHost
import com.ixnono.sougou.host.XposedFrameworkExample
import com.ixnono.sougou.patch.EmojiCatalog
import com.ixnono.sougou.ui.navigation.AppDestination
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.ConscryptMode
import org.robolectric.annotation.GraphicsMode

/**
 * The start. On a phone Android launches MainActivity; here Robolectric is its host. The target
 * input method's emoji packages are laid out and the module is loaded into it first, so the app
 * finds its hook; then MainActivity starts with the classes it creates itself, and a PNG of the
 * window is written to target/start-<page>.png for each bottom-bar page. Not a test.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        PhoneHost.showAppIcon(app)
        // Every package in the default group order gets the same value, 12, from the lambda.
        PhoneHost.writeEmojiPackages(app, EmojiCatalog.orderGroups.map { it.packageId }) { 12 }
        val framework = XposedFrameworkExample(app)
        framework.startTarget(framework.loadModule())

        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            AppDestination.entries.forEach { destination ->
                compose.onNodeWithText(destination.label).performClick()
                // Waiting for idle lets the click's navigation and recomposition finish, so the
                // capture shows the new page and not the previous one.
                compose.waitForIdle()
                scenario.onActivity { activity ->
                    val window = activity.window.decorView
                    // The bitmap takes the decor view's current size, and drawing the decor view
                    // captures the whole window content into it.
                    val image = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
                    window.draw(Canvas(image))
                    // The file name uses the enum name in lowercase: HOME gives
                    // target/start-home.png, relative to the working directory.
                    val file = File("target/start-${destination.name.lowercase()}.png")
                    file.outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    println("Wrote ${file.absolutePath}")
                }
            }
        }
    }
}
