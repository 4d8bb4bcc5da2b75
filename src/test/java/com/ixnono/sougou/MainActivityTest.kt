/*
 * Drives MainActivity through its bottom bar. It checks the top bar title, where the app name
 * appears, and that the About page's licences tile starts OpenSourceLicensesActivity. Each test
 * first makes the app icon visible through PhoneHost.
 */
package com.ixnono.sougou

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ixnono.sougou.host.PhoneHost
import com.ixnono.sougou.ui.navigation.AppDestination
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun topBarNamesEachPageTheBottomBarOpens() {
        PhoneHost.showAppIcon(compose.activity.application)
        compose.onNodeWithText("Emoji Fixer").assertExists()
        // The loop skips the first entry. The app name is checked before the loop and again after
        // going back to HOME.
        AppDestination.entries.drop(1).forEach { destination ->
            compose.onNodeWithText(destination.label).performClick()
            compose.waitForIdle()
            // The top bar shows the title; where it equals the label, the bar item shows it too.
            compose.onAllNodesWithText(destination.title)
                .assertCountEquals(if (destination.title == destination.label) 2 else 1)
            // Only the About page names the app, below its icon.
            compose.onAllNodesWithText("Emoji Fixer")
                .assertCountEquals(if (destination == AppDestination.ABOUT) 1 else 0)
        }
        compose.onNodeWithText(AppDestination.HOME.label).performClick()
        compose.onNodeWithText("Emoji Fixer").assertExists()
    }

    @Test
    fun licencesTileOpensTheLicencesActivity() {
        PhoneHost.showAppIcon(compose.activity.application)
        compose.onNodeWithText(AppDestination.ABOUT.label).performClick()
        // performScrollTo brings the tile on screen before the click, because it may lie below the
        // visible part of the page.
        compose.onNodeWithText("开源许可证").performScrollTo().performClick()
        // Robolectric records the started intent instead of launching it, so the test checks the
        // class name of its target.
        val intent = shadowOf(compose.activity).nextStartedActivity
        assertEquals(OpenSourceLicensesActivity::class.java.name, intent.component?.className)
    }
}
