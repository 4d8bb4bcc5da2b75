/*
 * Compose UI tests of GroupOrderPage. They cover reordering by long-press drag and by the up-arrow
 * button, choosing between the installed order and the configured order when applying, and
 * auto-scroll while a dragged card is held at the bottom edge. Each test renders the page with
 * callbacks that only record what it reports: moves as (from, to) index pairs, the editing flags,
 * and the list passed to onApply. The assertions therefore check what the page reported, not what
 * it drew.
 */
package com.ixnono.sougou.ui.page

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ixnono.sougou.patch.EmojiCatalog
import com.ixnono.sougou.patch.PatchConfiguration
import com.ixnono.sougou.patch.PatchPhase
import com.ixnono.sougou.patch.PatchUiState
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class GroupOrderPageTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun longPressDragAndArrowButtonReorderTheGroups() {
        val moves = mutableListOf<Pair<Int, Int>>()
        val editing = mutableListOf<Boolean>()
        var applied: List<Int>? = null
        compose.setContent {
            GroupOrderPage(
                configuration = PatchConfiguration(),
                state = PatchUiState(targetInstalled = true, hookReady = true, phase = PatchPhase.READY),
                onMoveGroup = { from, to -> moves += from to to },
                onReset = {},
                onApply = { applied = it },
                onOrderEditing = { editing += it },
                onRefreshOrder = {},
            )
        }
        val first = compose.onNodeWithText("表情与情感").fetchSemanticsNode().boundsInRoot
        val second = compose.onNodeWithText("人物与身体").fetchSemanticsNode().boundsInRoot
        // This is the gap between the tops of two neighbouring cards. The drag below uses it to
        // move just over one card's height.
        val stride = second.top - first.top

        compose.onNodeWithText("表情与情感").performTouchInput {
            down(center)
            // Waiting past the long-press timeout before moving is what picks the card up.
            advanceEventTime(viewConfiguration.longPressTimeoutMillis + 100)
            // The six steps add up to 1.2 strides, which is past the second card. The result is
            // exactly one move, from 0 to 1.
            repeat(6) { moveBy(Offset(0f, stride * 1.2f / 6)) }
            up()
        }
        compose.waitForIdle()
        assertEquals(listOf(0 to 1), moves)
        // onOrderEditing reports true when the drag starts and false when it ends.
        assertEquals(listOf(true, false), editing)

        // The last card, Combination, moves above Flags.
        compose.onAllNodesWithText("上移")[10].performScrollTo().performClick()
        assertEquals(listOf(0 to 1, 10 to 9), moves)

        compose.onNodeWithText("应用").performClick()
        // onMoveGroup only records, so the list given to onApply comes from the page's own copy of
        // the order. Undoing both swaps gives 3, 4, 5 … 11, 12, 2 as the order it started from.
        assertEquals(listOf(4, 3, 5, 6, 7, 8, 9, 10, 11, 2, 12), applied)
    }

    @Test
    fun theInstalledOrderIsShownUntilTheConfiguredOrderChanges() {
        // The catalog's group order reversed, used as the installed order the state reports.
        val installed = EmojiCatalog.orderGroups.map { it.packageId }.reversed()
        var configuration by mutableStateOf(PatchConfiguration())
        var applied: List<Int>? = null
        compose.setContent {
            GroupOrderPage(
                configuration = configuration,
                state = PatchUiState(targetInstalled = true, hookReady = true, phase = PatchPhase.READY, currentOrder = installed),
                onMoveGroup = { _, _ -> },
                onReset = {},
                onApply = { applied = it },
                onOrderEditing = {},
                onRefreshOrder = {},
            )
        }
        compose.onNodeWithText("应用").performClick()
        // With the default configuration, applying hands back the installed order from
        // currentOrder, not the configuration's.
        assertEquals(installed, applied)

        // Rotating the installed order gives a configured order of its own. Once it changes, the
        // page applies that order instead.
        configuration = PatchConfiguration(groupOrder = installed.drop(1) + installed.first())
        compose.onNodeWithText("应用").performClick()
        assertEquals(configuration.groupOrder, applied)
    }

    @Test
    fun holdingADraggedCardAtTheBottomEdgeScrollsItToTheEnd() {
        val moves = mutableListOf<Pair<Int, Int>>()
        compose.setContent {
            GroupOrderPage(
                configuration = PatchConfiguration(),
                state = PatchUiState(targetInstalled = true, hookReady = true, phase = PatchPhase.READY),
                onMoveGroup = { from, to -> moves += from to to },
                onReset = {},
                onApply = {},
                onOrderEditing = {},
                onRefreshOrder = {},
            )
        }
        // Down to just above the buttons under the list, into the bottom edge of its viewport.
        val travel = compose.onNodeWithText("重置").fetchSemanticsNode().boundsInRoot.top - 40f -
            compose.onNodeWithText("表情与情感").fetchSemanticsNode().boundsInRoot.center.y
        compose.onNodeWithText("表情与情感").performTouchInput {
            down(center)
            advanceEventTime(viewConfiguration.longPressTimeoutMillis + 100)
            repeat(8) { moveBy(Offset(0f, travel / 8)) }
            // A one-pixel jitter every 50 ms, about three seconds in all, keeps the pointer alive
            // at the edge while the list scrolls.
            repeat(60) {
                advanceEventTime(50)
                moveBy(Offset(0f, if (it % 2 == 0) 1f else -1f))
            }
            up()
        }
        compose.waitForIdle()
        // Index 10 is the last of the eleven cards, so the held card was carried to the end of the
        // list.
        assertEquals(10, moves.last().second)
    }
}
