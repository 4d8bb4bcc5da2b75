/*
 * Checks that the licences screen lists library entries once its data has loaded, and that its
 * back button finishes the activity.
 */
package com.ixnono.sougou

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class OpenSourceLicensesActivityTest {
    @get:Rule
    val compose = createAndroidComposeRule<OpenSourceLicensesActivity>()

    @Test
    fun listsTheLibrariesOfAboutLibrariesJsonAndBackClosesIt() {
        // The list appears only after loading, so the test waits up to 30 seconds for the first
        // known entry before making any assertion.
        compose.waitUntil(30_000) {
            compose.onAllNodesWithText("aboutlibraries-core-android").fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithText("aboutlibraries-compose-m3-android").assertExists()
        compose.onNodeWithContentDescription("返回").performClick()
        assertTrue(compose.activity.isFinishing)
    }
}
