/*
 * Hooks three methods of the keyboard's colour-emoji popup through libxposed so that, for emoji
 * whose unified string carries two skin modifiers, the popup shows five tones instead of six. The
 * drawable setup hook first resets views that an earlier use may have hidden, lets the original
 * run, then hides the neutral slot, repacks the remaining slots and records the popup in a weak
 * marker map. The commit and touch hooks check that map: marked popups get their own drag, release
 * and neutral-redirect handling, and all others fall through to the original code. All access to
 * the popup's private state goes through reflective field and method lookup helpers.
 */
package com.ixnono.sougou

import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.view.updateLayoutParams
import com.ixnono.sougou.patch.skinModifierCount
import io.github.libxposed.api.XposedInterface
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.util.Collections
import java.util.WeakHashMap

object DualSkinPopupHook {
    private const val POPUP_CLASS = "com.sogou.expressionplugin.ui.MoreColorEmojiPopupView"
    private const val INFO_CLASS = "com.sogou.sogou_router_base.base_bean.BaseExpressionInfo"
    /**
     * Slot that is hidden for two-modifier emoji; commits that target it are rewritten.
     */
    private const val NEUTRAL_INDEX = 1
    /**
     * Real slot indices still shown, in on-screen order; a position in this array is the compact
     * column, so compact column 1 maps to slot 2.
     */
    private val visibleActualIndices = intArrayOf(0, 2, 3, 4, 5)
    /**
     * Popups currently showing the five-tone layout; weak keys let discarded popup instances drop
     * out, and the synchronized wrapper serialises access.
     */
    private val markedPopups = Collections.synchronizedMap(WeakHashMap<Any, Boolean>())

    fun install(
        xposed: XposedInterface,
        classLoader: ClassLoader,
        logger: (String, Throwable?) -> Unit,
    ) {
        // Classes are loaded without initialisation; if either is missing, no hooks are installed
        // and only a log line is written.
        val popupClass = findClass(POPUP_CLASS, classLoader)
        val infoClass = findClass(INFO_CLASS, classLoader)
        if (popupClass == null || infoClass == null) {
            logger("Dual-skin popup classes unavailable", null)
            return
        }

        // Unlike the class lookup, a missing method here throws NoSuchMethodException out of
        // install instead of being logged.
        val setEmojiDrawable = popupClass.getDeclaredMethod(
            "setEmojiDrawable",
            infoClass,
            Rect::class.java,
            Rect::class.java,
        )
        val commitEmoji = popupClass.getDeclaredMethod(
            "dealMoreColorCommitEmoji",
            Int::class.javaPrimitiveType,
        )
        val changeIndex = popupClass.getDeclaredMethod("changeCurrentIndex", MotionEvent::class.java)

        xposed.hook(setEmojiDrawable)
            .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
            .intercept { chain ->
                val popup = requireNotNull(chain.thisObject)
                // The mark and any hidden views are cleared before the original runs, so a popup
                // reused for a six-tone emoji does not keep the five-tone layout.
                markedPopups.remove(popup)
                restoreReusedViews(popup)
                // The original lays out all six slots first, and the collapse then edits that
                // layout, so it must run after proceed.
                val result = chain.proceed()
                val info = chain.getArg(0)
                if (info != null && isDualSkinParent(info)) {
                    markedPopups[popup] = true
                    val rawArea = chain.getArg(1) as Rect
                    val selectedArea = chain.getArg(2) as Rect
                    collapseToFiveTones(popup, info, rawArea, selectedArea)
                    logger("Dual-skin popup collapsed to 5 tones", null)
                }
                result
            }

        // A commit of the hidden neutral slot is redirected to the first visible tone.
        xposed.hook(commitEmoji)
            .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
            .intercept { chain ->
                val popup = requireNotNull(chain.thisObject)
                // Unmarked popups, and any index other than the neutral one, pass through
                // unchanged.
                if (isMarked(popup) && chain.getArg(0) == NEUTRAL_INDEX) {
                    chain.proceed(arrayOf(visibleActualIndices.first()))
                } else {
                    chain.proceed()
                }
            }

        xposed.hook(changeIndex)
            .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
            .intercept { chain ->
                val popup = requireNotNull(chain.thisObject)
                if (!isMarked(popup)) return@intercept chain.proceed()
                // For marked popups the original changeCurrentIndex is skipped and true is
                // returned; if the custom handling throws, the error is logged and the original
                // runs as a fallback.
                runCatching {
                    handleFiveToneMotion(popup, chain.getArg(0) as MotionEvent, commitEmoji)
                }.fold(
                    onSuccess = { true },
                    onFailure = {
                        logger("Dual-skin drag failed", it)
                        chain.proceed()
                    },
                )
            }

        logger("Dual-skin 5x5 popup hook installed", null)
    }

    private fun isDualSkinParent(info: Any): Boolean {
        // A parent needs hasSelectedColor set, a String in unified, and exactly 2 from
        // skinModifierCount on that string.
        if (!info.booleanField("hasSelectedColor")) return false
        val unified = info.objectField("unified") as? String ?: return false
        return unified.skinModifierCount() == 2
    }

    private fun isMarked(popup: Any): Boolean = markedPopups[popup] == true

    /**
     * Undoes the visibility and enabled changes made by collapseToFiveTones; entries in
     * mEmojiViews that are not ImageViews are skipped.
     */
    private fun restoreReusedViews(popup: Any) {
        (popup.objectField("mEmojiViews") as Array<*>)
            .filterIsInstance<ImageView>()
            .forEach { view ->
                view.visibility = View.VISIBLE
                view.isEnabled = true
            }
        popup.objectField("mLineView")
            ?.let { it as? View }
            ?.visibility = View.VISIBLE
    }

    private fun collapseToFiveTones(popup: Any, info: Any, rawArea: Rect, selectedArea: Rect) {
        val slots = popup.emojiViews()
        // Slot 5 is the highest index touched, so fewer than six views fails here with
        // IllegalArgumentException.
        require(slots.size >= 6) { "Sogou skin popup no longer has six slots" }

        slots[NEUTRAL_INDEX].apply {
            visibility = View.GONE
            isEnabled = false
        }
        popup.objectField("mLineView")?.let { it as? View }?.visibility = View.GONE

        // Columns are laid out at padding plus column times step: with padding 10, width 40 and
        // margin 8, step is 48, and slots 0, 2, 3, 4, 5 get left margins 10, 58, 106, 154, 202.
        val padding = popup.intField("mLayoutPaddingLeft")
        val width = popup.intField("mImageViewWidth")
        val step = width + popup.intField("mImageViewMarginRight")
        visibleActualIndices.forEachIndexed { compactIndex, actualIndex ->
            slots[actualIndex].updateLayoutParams<FrameLayout.LayoutParams> {
                leftMargin = padding + compactIndex * step
            }
        }
        // Padding on both sides plus five steps, which includes a trailing margin after the last
        // tone: 10*2 + 5*48 = 260 with the numbers above.
        val layoutWidth = padding * 2 + visibleActualIndices.size * step

        popup.setField("mDrawableCount", visibleActualIndices.size)
        popup.setField("mLayoutWidth", layoutWidth)
        val selectorLayout = popup.objectField("mEmojiSelectorLayout") as FrameLayout
        // A current colour of 1 (neutral), or any index outside the visible set, falls back to
        // slot 0.
        val selected = info.intField("currentColor")
            .takeIf { it in visibleActualIndices }
            ?: visibleActualIndices.first()
        // Centre of the selected tone inside the selector, using its compact column: slot 3 is
        // column 2, so 10 + 96 + 20 = 126 with the numbers above.
        val selectedCenter = padding + visibleActualIndices.indexOf(selected) * step + width / 2
        val anchorX = selectedArea.centerX() - rawArea.left
        val minMargin = popup.intField("moreColorEmojiPreviewMinLeftMargin")
        // The upper bound is raised to minMargin when the selector is wider than the space left in
        // rawArea, so coerceIn never gets an inverted range.
        val maxMargin = (rawArea.width() - minMargin - layoutWidth).coerceAtLeast(minMargin)
        selectorLayout.updateLayoutParams<FrameLayout.LayoutParams> {
            this.width = layoutWidth
            leftMargin = (anchorX - selectedCenter).coerceIn(minMargin, maxMargin)
        }
        // Every slot is cleared and then the chosen one is set, and both index fields are seeded
        // with it, so drag and release start from this tone.
        slots.forEach { it.isSelected = false }
        slots[selected].isSelected = true
        popup.setField("mCurrentSelectedIndex", selected)
        popup.setField("mTempSelectedIndex", selected)
        selectorLayout.requestLayout()
    }

    private fun handleFiveToneMotion(popup: Any, event: MotionEvent, commitEmoji: Method) {
        // Down and other actions are ignored; cancel resets the drag state so the next move
        // records a fresh startX.
        when (event.actionMasked) {
            MotionEvent.ACTION_MOVE -> handleMove(popup, event)
            MotionEvent.ACTION_UP -> handleUp(popup, commitEmoji)
            MotionEvent.ACTION_CANCEL -> {
                popup.setField("mIsFirst", true)
                popup.setField("mHasMove", false)
            }
        }
    }

    private fun handleMove(popup: Any, event: MotionEvent) {
        // The first move of a gesture records the start position and seeds the temporary index
        // from the committed one.
        if (popup.booleanField("mIsFirst")) {
            popup.setField("mTempSelectedIndex", popup.intField("mCurrentSelectedIndex"))
            popup.setField("startX", event.x)
            popup.setField("mIsFirst", false)
        }
        val currentPosition = visibleActualIndices
            .indexOf(popup.intField("mCurrentSelectedIndex"))
            .coerceAtLeast(0)
        // Floored at 1 to avoid dividing by zero.
        val step = popup.intField("mMoveDistanceForChangeIndex").coerceAtLeast(1)
        // Drag distance becomes whole columns, truncated toward zero: with a step of 30, a drag of
        // 75 px moves 2 columns right and one of -29 px moves none.
        val delta = ((event.x - popup.floatField("startX")) / step).toInt()
        // Clamped to compact columns 0..4, so a long drag stops at the end tones.
        val targetPosition = (currentPosition + delta).coerceIn(visibleActualIndices.indices)
        val targetIndex = visibleActualIndices[targetPosition]
        val tempIndex = popup.intField("mTempSelectedIndex")
        // Nothing changes while the finger stays over the same tone.
        if (targetIndex == tempIndex) return

        val slots = popup.emojiViews()
        // The previous temporary index may lie outside the array, for example the -1 written on
        // release, so it is cleared only when valid.
        slots.getOrNull(tempIndex)?.isSelected = false
        slots[targetIndex].isSelected = true
        popup.setField("mHasMove", true)
        popup.setField("mTempSelectedIndex", targetIndex)
    }

    private fun handleUp(popup: Any, commitEmoji: Method) {
        popup.setField("mIsFirst", true)
        val info = popup.objectField("mBaseExpressionInfo") ?: return
        // A release commits only if the finger moved or the info has hasSelectedColor set.
        if (!popup.booleanField("mHasMove") && !info.booleanField("hasSelectedColor")) return
        val tempIndex = popup.intField("mTempSelectedIndex")
        // The temporary index is used if visible, else the current one, else slot 0, so the
        // neutral slot is never committed from here.
        val targetIndex = tempIndex.takeIf { it in visibleActualIndices }
            ?: popup.intField("mCurrentSelectedIndex").takeIf { it in visibleActualIndices }
            ?: visibleActualIndices.first()
        popup.setField("mCurrentSelectedIndex", targetIndex)
        // -1 marks that no drag selection is pending.
        popup.setField("mTempSelectedIndex", -1)
        // The commit method is private, so access is enabled before it is invoked with the chosen
        // slot.
        commitEmoji.apply { isAccessible = true }.invoke(popup, targetIndex)
        // If mExpressionKeyboardEmoji is set, its method Z taking the info and the slot is called
        // as well; findMethod throws if no such method exists.
        popup.objectField("mExpressionKeyboardEmoji")?.let { keyboard ->
            keyboard.findMethod("Z", info, targetIndex).invoke(keyboard, info, targetIndex)
        }
    }

    private fun Any.emojiViews(): Array<ImageView> {
        val array = objectField("mEmojiViews") as Array<*>
        // Each element is cast, so an entry that is not an ImageView throws ClassCastException.
        return Array(array.size) { array[it] as ImageView }
    }

    private fun findClass(name: String, classLoader: ClassLoader): Class<*>? =
        runCatching { Class.forName(name, false, classLoader) }.getOrNull()

    private fun Any.objectField(name: String): Any? = findField(name).get(this)

    private fun Any.booleanField(name: String): Boolean = findField(name).getBoolean(this)

    private fun Any.intField(name: String): Int = findField(name).getInt(this)

    private fun Any.floatField(name: String): Float = findField(name).getFloat(this)

    private fun Any.setField(name: String, value: Any?) = findField(name).set(this, value)

    /**
     * Searches the class and then each superclass for a declared field of that name and makes it
     * accessible; the first match wins, so a subclass field hides an inherited one of the same
     * name.
     */
    private fun Any.findField(name: String): Field {
        var type: Class<*>? = javaClass
        while (type != null) {
            runCatching { type.getDeclaredField(name) }.getOrNull()?.let { field ->
                field.isAccessible = true
                return field
            }
            type = type.superclass
        }
        throw IllegalStateException("Field $name not found in ${javaClass.name}")
    }

    /**
     * Matches by name and argument count, checking each parameter type (boxed for primitives)
     * against the runtime class of the argument; the first matching declared method found up the
     * hierarchy is returned.
     */
    private fun Any.findMethod(name: String, vararg args: Any): Method {
        var type: Class<*>? = javaClass
        while (type != null) {
            type.declaredMethods.firstOrNull {
                it.name == name &&
                    it.parameterTypes.size == args.size &&
                    it.parameterTypes.zip(args).all { (parameter, arg) ->
                        parameter.boxed().isAssignableFrom(arg.javaClass)
                    }
            }?.let { method ->
                method.isAccessible = true
                return method
            }
            type = type.superclass
        }
        throw IllegalStateException("Method $name not found in ${javaClass.name}")
    }

    /**
     * Only int, boolean and float are boxed; any other primitive parameter stays primitive and so
     * never matches a boxed argument.
     */
    private fun Class<*>.boxed(): Class<*> = when (this) {
        Int::class.javaPrimitiveType -> Int::class.javaObjectType
        Boolean::class.javaPrimitiveType -> Boolean::class.javaObjectType
        Float::class.javaPrimitiveType -> Float::class.javaObjectType
        else -> this
    }
}
