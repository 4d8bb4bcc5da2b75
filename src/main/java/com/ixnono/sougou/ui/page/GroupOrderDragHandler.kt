/*
 * Turns a long press followed by a drag on one EmojiGroup card into reordering of the shared order
 * list, writing only into Compose state objects that the caller owns and passes in. A drag start
 * marks the group as dragged, signals editing through onOrderEditing, and seeds the drag position
 * and the finger position. Each move adds its vertical offset to both, then calls
 * reorderForDraggedPosition and updateAutoScroll, in that order. Ending or cancelling the gesture
 * clears editing and hands the same shared state to settleDrop.
 */
package com.ixnono.sougou.ui.page

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density

import com.ixnono.sougou.patch.EmojiGroup

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** 分组排序卡片的长按拖拽输入处理器。 */
internal class GroupOrderDragHandler(
    private val group: EmojiGroup,
    private val orderState: MutableState<List<Int>>,
    private val draggedGroupId: MutableState<Int?>,
    private val fingerDelta: MutableFloatState,
    private val dragItemContent: MutableFloatState,
    private val dragStartFingerY: MutableFloatState,
    private val itemHeightPx: MutableIntState,
    private val gapPx: Float,
    private val autoScrollJob: MutableState<Job?>,
    private val autoScrollDirection: MutableIntState,
    private val scrollState: ScrollState,
    private val viewportHeightPx: MutableIntState,
    private val density: Density,
    private val onMoveGroup: (fromIndex: Int, toIndex: Int) -> Unit,
    private val onOrderEditing: (Boolean) -> Unit,
    private val offsets: SnapshotStateMap<Int, Float>,
    private val flipJobs: SnapshotStateMap<Int, Job>,
    private val scope: CoroutineScope,
) : PointerInputEventHandler {
    /**
     * Runs inside the pointer input scope, so start.y and each drag offset are pixels local to the
     * element this handler is attached to. Beyond its constructor state the handler keeps nothing,
     * so all drag progress lives in the passed-in states.
     */
    override suspend fun PointerInputScope.invoke() {
        detectDragGesturesAfterLongPress(
            onDragStart = { start ->
                draggedGroupId.value = group.packageId
                onOrderEditing(true)
                fingerDelta.floatValue = 0f
                val stride = strideOf(gapPx, itemHeightPx.intValue)
                val startIndex = orderState.value.indexOf(group.packageId)
                dragItemContent.floatValue = if (stride > 0f && startIndex >= 0) {
                    // Seeds the dragged card's content position from its slot in the order: a
                    // stride of 100f at index 3 gives 300f. Later moves only add offset.y to this
                    // value.
                    startIndex * stride
                } else {
                    // When the stride is not positive or packageId is missing from the order
                    // (indexOf returns -1), the position starts at 0f instead.
                    0f
                }
                dragStartFingerY.floatValue = if (stride > 0f && startIndex >= 0) {
                    // Subtracts the current scroll offset from the slot position and adds the
                    // touch y. With stride 100f, index 3, scroll 120 and a touch at y 40, this
                    // gives 300 - 120 + 40 = 220f. The fallback case writes -1f.
                    startIndex * stride - scrollState.value + start.y
                } else {
                    -1f
                }
            },
            onDragEnd = {
                onOrderEditing(false)
                settleDrop(
                    orderState,
                    draggedGroupId,
                    dragItemContent,
                    autoScrollJob,
                    autoScrollDirection,
                    itemHeightPx,
                    gapPx,
                    offsets,
                    flipJobs,
                    scope,
                )
            },
            onDragCancel = {
                onOrderEditing(false)
                settleDrop(
                    orderState,
                    draggedGroupId,
                    dragItemContent,
                    autoScrollJob,
                    autoScrollDirection,
                    itemHeightPx,
                    gapPx,
                    offsets,
                    flipJobs,
                    scope,
                )
            },
            onDrag = { change, offset ->
                change.consume()
                dragItemContent.floatValue += offset.y
                fingerDelta.floatValue += offset.y
                reorderForDraggedPosition(
                    orderState,
                    draggedGroupId,
                    itemHeightPx,
                    gapPx,
                    dragItemContent,
                    onMoveGroup,
                    offsets,
                    flipJobs,
                    scope,
                )
                updateAutoScroll(
                    density = this@GroupOrderDragHandler.density,
                    dragStartFingerY = dragStartFingerY,
                    viewportHeightPx = viewportHeightPx,
                    fingerDelta = fingerDelta,
                    scope = scope,
                    autoScrollJob = autoScrollJob,
                    autoScrollDirection = autoScrollDirection,
                    scrollState = scrollState,
                    dragItemContent = dragItemContent,
                    orderState = orderState,
                    draggedGroupId = draggedGroupId,
                    itemHeightPx = itemHeightPx,
                    gapPx = gapPx,
                    onMoveGroup = onMoveGroup,
                    offsets = offsets,
                    flipJobs = flipJobs,
                )
            },
        )
    }
}
