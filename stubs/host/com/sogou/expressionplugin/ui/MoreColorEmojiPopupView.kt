/*
 * Stand-in for the target input method's six-slot skin tone popup, for the tests and the start
 * only (the target app can't be had here): just the fields and methods DualSkinPopupHook reads,
 * writes and calls, doing the popup's plain six-slot work. Commits and the keyboard's Z calls are
 * recorded, as the keyboard would receive them.
 */
package com.sogou.expressionplugin.ui

import android.content.Context
import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.sogou.sogou_router_base.base_bean.BaseExpressionInfo

class MoreColorEmojiPopupView(context: Context) : FrameLayout(context) {
    var mLayoutPaddingLeft = 10
    var mImageViewWidth = 40
    var mImageViewMarginRight = 8
    var moreColorEmojiPreviewMinLeftMargin = 4
    var mMoveDistanceForChangeIndex = 30
    var mDrawableCount = 0
    var mLayoutWidth = 0
    var mCurrentSelectedIndex = 0
    var mTempSelectedIndex = -1
    var mIsFirst = true
    var mHasMove = false
    var startX = 0f
    var mBaseExpressionInfo: BaseExpressionInfo? = null
    var mExpressionKeyboardEmoji = ExpressionKeyboardEmoji()
    var mEmojiSelectorLayout = FrameLayout(context)
    var mLineView = View(context)
    var mEmojiViews = Array(SLOTS) { ImageView(context) }
    val commits = mutableListOf<Int>()

    init {
        mEmojiViews.forEach { mEmojiSelectorLayout.addView(it, LayoutParams(mImageViewWidth, mImageViewWidth)) }
        mEmojiSelectorLayout.addView(mLineView, LayoutParams(1, mImageViewWidth))
        addView(mEmojiSelectorLayout, LayoutParams(0, mImageViewWidth))
    }

    /** Lays out the six slots from the left and places the selector over the selected area. */
    fun setEmojiDrawable(info: BaseExpressionInfo, rawArea: Rect, selectedArea: Rect) {
        mBaseExpressionInfo = info
        val step = mImageViewWidth + mImageViewMarginRight
        mEmojiViews.forEachIndexed { index, view ->
            (view.layoutParams as LayoutParams).leftMargin = mLayoutPaddingLeft + index * step
            view.isSelected = index == info.currentColor
        }
        mDrawableCount = SLOTS
        mLayoutWidth = mLayoutPaddingLeft * 2 + SLOTS * step
        mCurrentSelectedIndex = info.currentColor
        (mEmojiSelectorLayout.layoutParams as LayoutParams).apply {
            width = mLayoutWidth
            leftMargin = (selectedArea.centerX() - rawArea.left - mLayoutWidth / 2)
                .coerceIn(moreColorEmojiPreviewMinLeftMargin, maxOf(moreColorEmojiPreviewMinLeftMargin, rawArea.width() - mLayoutWidth))
        }
    }

    fun dealMoreColorCommitEmoji(index: Int) {
        commits += index
    }

    /** Moves the selection one slot per move distance and commits it when the finger lifts. */
    fun changeCurrentIndex(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                if (mIsFirst) {
                    startX = event.x
                    mTempSelectedIndex = mCurrentSelectedIndex
                    mIsFirst = false
                }
                val target = (mCurrentSelectedIndex + ((event.x - startX) / mMoveDistanceForChangeIndex).toInt())
                    .coerceIn(0, SLOTS - 1)
                mHasMove = mHasMove || target != mTempSelectedIndex
                mTempSelectedIndex = target
            }
            MotionEvent.ACTION_UP -> {
                mIsFirst = true
                val info = mBaseExpressionInfo ?: return true
                mCurrentSelectedIndex = mTempSelectedIndex.coerceAtLeast(0)
                dealMoreColorCommitEmoji(mCurrentSelectedIndex)
                mExpressionKeyboardEmoji.Z(info, mCurrentSelectedIndex)
            }
            MotionEvent.ACTION_CANCEL -> mIsFirst = true
        }
        return true
    }

    private companion object {
        const val SLOTS = 6
    }
}

/** Stand-in for the target's emoji keyboard, which takes the chosen tone through Z. */
class ExpressionKeyboardEmoji {
    val chosen = mutableListOf<Pair<BaseExpressionInfo, Int>>()

    @Suppress("FunctionName")
    fun Z(info: BaseExpressionInfo, index: Int) {
        chosen += info to index
    }
}
