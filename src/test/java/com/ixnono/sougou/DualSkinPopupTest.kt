/*
 * Checks the module's hooks on the tone popup view by placing a dual-skin parent and then an
 * ordinary emoji on the same view. For each placement it verifies slot visibility, margins,
 * widths, the selector offset, and what a tap or a drag commits. The hooked methods are looked up
 * by reflection up front and invoked through module.call, so the hooks run instead of plain calls.
 * Reusing one popup shows that the second placement brings back the slot the first one hid.
 */
package com.ixnono.sougou

import android.app.Application
import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ixnono.sougou.host.XposedFrameworkExample
import com.sogou.expressionplugin.ui.MoreColorEmojiPopupView
import com.sogou.sogou_router_base.base_bean.BaseExpressionInfo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class DualSkinPopupTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val popupClass = MoreColorEmojiPopupView::class.java
    /**
     * These Method objects are compared with the module's hook list and passed to module.call, so
     * their parameter types must match the declared signatures exactly.
     */
    private val setEmojiDrawable = popupClass.getDeclaredMethod(
        "setEmojiDrawable", BaseExpressionInfo::class.java, Rect::class.java, Rect::class.java,
    )
    private val commit = popupClass.getDeclaredMethod("dealMoreColorCommitEmoji", Int::class.javaPrimitiveType)
    private val changeIndex = popupClass.getDeclaredMethod("changeCurrentIndex", MotionEvent::class.java)

    /**
     * Reads each emoji view's leftMargin in slot order. It casts every slot's layout params to
     * FrameLayout.LayoutParams and throws if a slot uses another kind.
     */
    private fun MoreColorEmojiPopupView.leftMargins() =
        mEmojiViews.map { (it.layoutParams as FrameLayout.LayoutParams).leftMargin }

    @Test
    fun aDualSkinParentGetsFiveTonesAndAnOrdinaryEmojiSixAgain() {
        val module = XposedFrameworkExample(app).loadModule()
        // The module must register these three methods as its first hooks, in this order.
        assertEquals(listOf(setEmojiDrawable, commit, changeIndex), module.hooks.map { it.method }.take(3))
        val popup = MoreColorEmojiPopupView(app)
        val rawArea = Rect(0, 0, 400, 100)
        val selectedArea = Rect(150, 0, 190, 40)
        // currentColor 3 makes slot 3 the current tone, and the selector is expected to line it up
        // under the selected area.
        val parent = BaseExpressionInfo(true, "1F9D1_1F3FB_200D_1F91D_200D_1F9D1_1F3FC", currentColor = 3)
        module.call(setEmojiDrawable, popup, parent, rawArea, selectedArea)

        // For the parent, slot 1 and the line view are hidden, which leaves five visible slots.
        assertEquals(View.GONE, popup.mEmojiViews[1].visibility)
        assertEquals(View.GONE, popup.mLineView.visibility)
        // padding 10 + n * (width 40 + margin 8) for the five visible slots.
        assertEquals(listOf(10, 58, 106, 154, 202), popup.leftMargins().filterIndexed { index, _ -> index != 1 })
        assertEquals(5, popup.mDrawableCount)
        // 260 matches 2 * 10 + 5 * 48: the last visible slot starts at 202, ends at 242, plus 8
        // and then 10.
        assertEquals(260, popup.mLayoutWidth)
        val selector = popup.mEmojiSelectorLayout.layoutParams as FrameLayout.LayoutParams
        assertEquals(260, selector.width)
        // The selected slot 3 (center 126) sits under the selected area's center (170).
        assertEquals(44, selector.leftMargin)

        // Committing position 1 on the parent records 0, while the same call after the ordinary
        // emoji records 1.
        module.call(commit, popup, 1)
        assertEquals(listOf(0), popup.commits)

        // Right by two move distances from slot 3 reaches slot 5; lifting commits it.
        listOf(MotionEvent.ACTION_MOVE to 100f, MotionEvent.ACTION_MOVE to 165f, MotionEvent.ACTION_UP to 165f)
            .forEach { (action, x) -> module.call(changeIndex, popup, MotionEvent.obtain(0, 0, action, x, 0f, 0)) }
        // The drag appends 5 after the earlier tap's 0, and the keyboard emoji receives the parent
        // paired with tone 5.
        assertEquals(listOf(0, 5), popup.commits)
        assertEquals(listOf(parent to 5), popup.mExpressionKeyboardEmoji.chosen)

        val ordinary = BaseExpressionInfo(false, "1F44B", currentColor = 0)
        module.call(setEmojiDrawable, popup, ordinary, rawArea, selectedArea)
        // Placing an ordinary emoji on the same popup makes all six slots visible again, at
        // margins 10 + n * 48 up to 250.
        assertEquals(List(6) { View.VISIBLE }, popup.mEmojiViews.map { it.visibility })
        assertEquals(listOf(10, 58, 106, 154, 202, 250), popup.leftMargins())
        assertEquals(6, popup.mDrawableCount)
        module.call(commit, popup, 1)
        assertEquals(listOf(0, 5, 1), popup.commits)
    }
}
