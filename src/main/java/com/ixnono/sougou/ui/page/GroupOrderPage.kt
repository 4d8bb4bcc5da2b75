/*
 * Renders a reorderable list of emoji groups and keeps a local order that the user rearranges by
 * long-press drag or with the up and down buttons, then passes to onApply. The composable creates
 * all of the shared state: the order, the dragged id, the drag positions, the measured sizes, the
 * per-card offsets and animation jobs, and the auto-scroll job. It hands these holders to each
 * card's drag handler, and the top-level helpers below change them in place. A reorder rewrites
 * the order list, reports the move through onMoveGroup, and gives each shifted card a FLIP offset
 * that a spring brings back to zero. updateAutoScroll scrolls near the viewport edges and re-slots
 * the dragged card on every step, and settleDrop clears the dragged id and springs the released
 * card into its slot.
 */
package com.ixnono.sougou.ui.page

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex

import com.ixnono.sougou.patch.EmojiCatalog
import com.ixnono.sougou.patch.PatchConfiguration
import com.ixnono.sougou.patch.PatchUiState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.time.Duration.Companion.milliseconds

/**
 * This must equal the list's spacedBy gap, because strideOf adds it to the card height to find
 * where each slot starts.
 */
private const val ITEM_GAP_DP = 8
private const val AUTO_SCROLL_ZONE_DP = 80
/**
 * This is the number of pixels scrolled per step at full intensity, with one step every
 * AUTO_SCROLL_FRAME_MILLIS.
 */
private const val AUTO_SCROLL_BASE_SPEED = 24f
private const val AUTO_SCROLL_FRAME_MILLIS = 16L
/**
 * This is the lowest intensity allowed, so a pointer just inside an edge zone still scrolls at a
 * quarter of the base speed.
 */
private const val AUTO_SCROLL_MIN_INTENSITY = 0.25f

/**
 * This spring does not bounce, so a card sliding back to its slot never overshoots past it.
 */
private val FLIP_SPRING: SpringSpec<Float> = spring(
    dampingRatio = Spring.DampingRatioNoBouncy,
    stiffness = Spring.StiffnessMediumLow,
)

@Composable
fun GroupOrderPage(
    configuration: PatchConfiguration,
    state: PatchUiState,
    onMoveGroup: (Int, Int) -> Unit,
    onReset: () -> Unit,
    onApply: (List<Int>) -> Unit,
    onOrderEditing: (Boolean) -> Unit,
    onRefreshOrder: () -> Unit
) {
    // Seeded from the order read from the installed patch when available,
    // else the configured order.
    val orderState = remember { mutableStateOf(state.currentOrder ?: configuration.groupOrder) }
    var order by orderState
    // Each id in the local order is matched to its catalog entry by packageId, so the cards are
    // drawn in the current order.
    val groups = order.map { id -> EmojiCatalog.orderGroups.first { it.packageId == id } }
    val scrollState = rememberScrollState()
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    // The gap in pixels is used for the stride calculations. For example, 8dp at density 2 is
    // 16px.
    val itemGap = with(density) { ITEM_GAP_DP.dp.toPx() }

    // Per-item transient Y offsets used to FLIP-animate a row from its old slot
    // to its new one after a reorder (so neighbours slide instead of snapping).
    val offsets = remember { mutableStateMapOf<Int, Float>() }
    // This map holds the running spring for each card id, so a new FLIP on the same card can
    // cancel the old one.
    val flipJobs = remember { mutableStateMapOf<Int, Job>() }

    val draggedGroupIdState = remember { mutableStateOf<Int?>(null) }
    val draggedGroupId by draggedGroupIdState
    // Top edge of the dragged card in list-content coordinates.
    val dragItemContent = remember { mutableFloatStateOf(0f) }
    // Pointer Y inside the list viewport at drag start; -1 while it is unknown.
    val dragStartY = remember { mutableFloatStateOf(-1f) }
    // Pointer travel since the drag started.
    val dragDistance = remember { mutableFloatStateOf(0f) }
    // This is the height of the last measured card. The stride maths treats every card as having
    // this height.
    val itemHeightPx = remember { mutableIntStateOf(0) }
    val listHeightPx = remember { mutableIntStateOf(0) }
    val autoScrollJob = remember { mutableStateOf<Job?>(null) }
    // -1 = scrolling up, 1 = scrolling down, 0 = not scrolling.
    val autoScrollDirection = remember { mutableIntStateOf(0) }

    // The configured order last seen; the one present at first composition is not a change.
    val seenConfiguredOrder = remember { mutableStateOf(configuration.groupOrder) }

    // This runs once when the page enters composition.
    LaunchedEffect(Unit) { onRefreshOrder() }
    // Adopt a changed configured order, unless a drag is in progress.
    LaunchedEffect(configuration.groupOrder) {
        // On the first run this is false, so the seeded order, which may come from the installed
        // patch, is not replaced by the configured one.
        val changed = seenConfiguredOrder.value != configuration.groupOrder
        seenConfiguredOrder.value = configuration.groupOrder
        if (changed && draggedGroupId == null && order != configuration.groupOrder) {
            order = configuration.groupOrder
        }
    }

    // The up/down buttons move a card by one slot with the same reorder as a drag.
    fun moveBy(id: Int, step: Int) {
        val from = order.indexOf(id)
        // No drag is active when the buttons are used, so the moved card also gets a FLIP offset
        // and slides instead of jumping.
        reorder(from, from + step, orderState, draggedGroupIdState, itemHeightPx, itemGap, onMoveGroup, offsets, flipJobs, scope)
    }

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "列表越靠上，在输入法表情栏中越靠前。长按条目上下拖动，也可使用箭头微调。",
            modifier = Modifier.padding(start = 20.dp, end = 20.dp, top = 12.dp, bottom = 12.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )

        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                // Measured before verticalScroll, so this is the viewport's height, not the content's.
                .onSizeChanged { size -> if (size.height > 0) listHeightPx.intValue = size.height }
                .verticalScroll(scrollState),
            verticalArrangement = Arrangement.spacedBy(ITEM_GAP_DP.dp),
            horizontalAlignment = Alignment.Start
        ) {
            groups.forEach { group ->
                key(group.packageId) {
                    val isDragged = draggedGroupId == group.packageId
                    val dragScale by animateFloatAsState(targetValue = if (isDragged) 1.02f else 1f, label = "drag scale")
                    val dragElevation by animateDpAsState(targetValue = if (isDragged) 10.dp else 1.dp, label = "drag elevation")

                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .zIndex(if (isDragged) 1f else 0f)
                            .graphicsLayer {
                                // The dragged card follows the finger; the others play their FLIP offset.
                                translationY = if (isDragged) {
                                    // The dragged card's slot top is its index times the stride,
                                    // so subtracting that turns the content position into an
                                    // offset from the slot. For example, with dragItemContent 300,
                                    // index 2 and stride 116, the offset is 300 - 232 = 68.
                                    dragItemContent.floatValue -
                                        order.indexOf(group.packageId) * strideOf(itemGap, itemHeightPx.intValue)
                                } else {
                                    // A card with no entry in the map has no running animation and
                                    // is drawn at its slot.
                                    offsets[group.packageId] ?: 0f
                                }
                                scaleX = dragScale
                                scaleY = dragScale
                            }
                            .onSizeChanged { size ->
                                if (size.height > 0) itemHeightPx.intValue = size.height
                            }
                            .pointerInput(
                                group.packageId,
                                GroupOrderDragHandler(
                                    group = group,
                                    orderState = orderState,
                                    draggedGroupId = draggedGroupIdState,
                                    fingerDelta = dragDistance,
                                    dragItemContent = dragItemContent,
                                    dragStartFingerY = dragStartY,
                                    itemHeightPx = itemHeightPx,
                                    gapPx = itemGap,
                                    autoScrollJob = autoScrollJob,
                                    autoScrollDirection = autoScrollDirection,
                                    scrollState = scrollState,
                                    viewportHeightPx = listHeightPx,
                                    density = density,
                                    onMoveGroup = onMoveGroup,
                                    onOrderEditing = onOrderEditing,
                                    offsets = offsets,
                                    flipJobs = flipJobs,
                                    scope = scope,
                                ),
                            ),
                        elevation = CardDefaults.cardElevation(dragElevation)
                    ) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 14.dp, vertical = 10.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                                Text(
                                    text = "☰",
                                    style = MaterialTheme.typography.titleLarge
                                )
                                Column(
                                    modifier = Modifier
                                        .padding(start = 12.dp)
                                        .weight(1f),
                                    verticalArrangement = Arrangement.Top,
                                    horizontalAlignment = Alignment.Start
                                ) {
                                    Text(
                                        text = group.chineseName,
                                        fontWeight = FontWeight.Medium
                                    )
                                    val metaParts = mutableListOf("ID ${group.packageId}")
                                    val entryCount = state.groupEntryCounts[group.packageId]
                                    // A count that is missing or negative is left out, so only the
                                    // ID is shown.
                                    if (entryCount != null && entryCount >= 0) {
                                        metaParts.add("$entryCount 个表情")
                                    }
                                    Text(
                                        text = metaParts.joinToString("  ·  "),
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        style = MaterialTheme.typography.bodySmall
                                    )
                                }
                                TextButton(
                                    onClick = { moveBy(group.packageId, -1) },
                                    enabled = order.indexOf(group.packageId) > 0
                                ) { Text("上移") }
                                TextButton(
                                    onClick = { moveBy(group.packageId, 1) },
                                    enabled = order.indexOf(group.packageId) < order.lastIndex
                                ) { Text("下移") }
                        }
                    }
                }
            }
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            OutlinedButton(
                onClick = onReset,
                modifier = Modifier.weight(1f)
            ) {
                Text(text = "重置")
            }
            Button(
                onClick = { onApply(order) },
                modifier = Modifier.weight(1f),
                enabled = state.canInstall
            ) {
                Text(text = "应用")
            }
        }
    }
}

/**
 * This is the distance between the top edges of neighbouring cards. For example, a card height of
 * 100 plus a gap of 16 gives 116.
 */
internal fun strideOf(gap: Float, itemHeight: Int): Float = itemHeight + gap

/**
 * This sets a card's offset to fromOffset and springs it back to zero. The card is drawn at its
 * old place first and then slides into its new slot.
 */
internal fun flipItem(
    id: Int,
    fromOffset: Float,
    offsets: SnapshotStateMap<Int, Float>,
    flipJobs: SnapshotStateMap<Int, Job>,
    scope: CoroutineScope,
) {
    // Offsets under half a pixel are skipped, because they would make no visible movement.
    if (abs(fromOffset) < 0.5f) {
        return
    }
    offsets[id] = fromOffset
    // Any spring already running for this card is cancelled, so two animations never write the
    // same offset.
    flipJobs[id]?.cancel()
    flipJobs[id] = scope.launch {
        animate(fromOffset, 0f, animationSpec = FLIP_SPRING) { value, _ ->
            offsets[id] = value
        }
        // The job is removed only when the spring finishes, so a finished card leaves nothing
        // behind in flipJobs.
        flipJobs.remove(id)
    }
}

/**
 * This moves the id at from to index to and starts FLIP animations for every other card whose
 * index changes. Out-of-range or equal indices change nothing and report nothing.
 */
internal fun reorder(
    from: Int,
    to: Int,
    orderState: MutableState<List<Int>>,
    draggedGroupId: MutableState<Int?>,
    itemHeightPx: MutableIntState,
    gapPx: Float,
    onMoveGroup: (Int, Int) -> Unit,
    offsets: SnapshotStateMap<Int, Float>,
    flipJobs: SnapshotStateMap<Int, Job>,
    scope: CoroutineScope,
) {
    val order = orderState.value
    if (from < 0 || from >= order.size || to < 0 || to >= order.size || from == to) {
        return
    }
    val moved = order[from]
    // The list is copied rather than edited, so the state change is a new list value that
    // observers see.
    val newOrder = order.toMutableList()
    newOrder.removeAt(from)
    newOrder.add(to, moved)

    val stride = strideOf(gapPx, itemHeightPx.intValue)
    // If no card height has been measured yet, the stride is the gap alone, the check below is
    // skipped, and the cards reorder without animating.
    if (stride > 0f) {
        order.forEach { id ->
            if (id == moved && draggedGroupId.value == id) {
                return@forEach
            }
            val oldIndex = order.indexOf(id)
            val newIndex = newOrder.indexOf(id)
            if (newIndex != oldIndex) {
                // The card's current offset is added so that a card caught mid-slide starts from
                // where it is drawn now. For example, when [A,B,C] moves index 0 to 2, B goes from
                // index 1 to 0 and gets +116, so it starts one slot lower and rises into place.
                flipItem(id, (oldIndex - newIndex) * stride + (offsets[id] ?: 0f), offsets, flipJobs, scope)
            }
        }
    }

    // The new order is written before onMoveGroup runs, so the callback sees a list that already
    // shows the move.
    orderState.value = newOrder
    onMoveGroup(from, to)
}

internal fun stopAutoScroll(autoScrollJob: MutableState<Job?>, autoScrollDirection: MutableIntState) {
    autoScrollJob.value?.cancel()
    // The job is cleared and the direction reset, so the next startAutoScroll is not skipped as if
    // a loop in that direction were still running.
    autoScrollJob.value = null
    autoScrollDirection.intValue = 0
}

// Moves the dragged group to the slot nearest to the card's current position.
internal fun reorderForDraggedPosition(
    orderState: MutableState<List<Int>>,
    draggedGroupId: MutableState<Int?>,
    itemHeightPx: MutableIntState,
    gapPx: Float,
    dragItemContent: MutableFloatState,
    onMoveGroup: (Int, Int) -> Unit,
    offsets: SnapshotStateMap<Int, Float>,
    flipJobs: SnapshotStateMap<Int, Job>,
    scope: CoroutineScope,
) {
    val id = draggedGroupId.value ?: return
    val stride = strideOf(gapPx, itemHeightPx.intValue)
    if (stride <= 0f) {
        return
    }
    val order = orderState.value
    val from = order.indexOf(id)
    if (from < 0) {
        return
    }
    // Dividing and rounding makes the card change slot once it is more than halfway into the next
    // slot. For example, 300 / 116 = 2.59, which rounds to 3. The result is clamped so a card
    // dragged past either end stays in range.
    val to = (dragItemContent.floatValue / stride).roundToInt().coerceIn(0, order.lastIndex)
    if (to != from) {
        reorder(from, to, orderState, draggedGroupId, itemHeightPx, gapPx, onMoveGroup, offsets, flipJobs, scope)
    }
}

// Scrolls while the pointer is inside the top or bottom edge zone, faster the deeper it is.
internal fun updateAutoScroll(
    density: Density,
    dragStartFingerY: MutableFloatState,
    viewportHeightPx: MutableIntState,
    fingerDelta: MutableFloatState,
    scope: CoroutineScope,
    autoScrollJob: MutableState<Job?>,
    autoScrollDirection: MutableIntState,
    scrollState: ScrollState,
    dragItemContent: MutableFloatState,
    orderState: MutableState<List<Int>>,
    draggedGroupId: MutableState<Int?>,
    itemHeightPx: MutableIntState,
    gapPx: Float,
    onMoveGroup: (Int, Int) -> Unit,
    offsets: SnapshotStateMap<Int, Float>,
    flipJobs: SnapshotStateMap<Int, Job>,
) {
    // Nothing happens until the drag start point and the viewport height are both known.
    if (dragStartFingerY.floatValue < 0f || viewportHeightPx.intValue <= 0) {
        return
    }
    // This is the pointer position inside the viewport. Scrolling never changes fingerDelta,
    // so holding still at an edge keeps the pointer in the zone and the list keeps scrolling.
    val pointerY = dragStartFingerY.floatValue + fingerDelta.floatValue
    val zone = with(density) { AUTO_SCROLL_ZONE_DP.dp.toPx() }
    // Intensity grows from 0 at the inner edge of the zone to 1 at the viewport edge. For example,
    // with a 160px zone and pointerY 40, it is (160 - 40) / 160 = 0.75.
    val topIntensity = ((zone - pointerY) / zone).coerceIn(0f, 1f)
    // This is the same calculation for the bottom edge. For example, with a viewport of 1000, a
    // zone of 160 and pointerY 960, it is (960 - 840) / 160 = 0.75.
    val bottomIntensity = ((pointerY - (viewportHeightPx.intValue - zone)) / zone).coerceIn(0f, 1f)

    fun startAutoScroll(direction: Int, intensity: Float) {
        val running = autoScrollJob.value
        // A loop that is still running in the same direction is left as it is, together with the
        // speed it started with. A finished loop is not active, so it gets restarted.
        if (running != null && running.isActive && autoScrollDirection.intValue == direction) {
            return
        }
        autoScrollJob.value?.cancel()
        autoScrollDirection.intValue = direction
        // For example, an intensity of 0.75 gives 18px per step, and an intensity of 0.1 is raised
        // to 0.25, which gives 6px.
        val speed = intensity.coerceAtLeast(AUTO_SCROLL_MIN_INTENSITY) * AUTO_SCROLL_BASE_SPEED
        autoScrollJob.value = scope.launch {
            while (isActive) {
                val before = scrollState.value
                scrollState.scrollBy(direction * speed)
                // The dragged card follows the scrolled content.
                val scrolled = (scrollState.value - before).toFloat()
                dragItemContent.floatValue += scrolled
                // The card has moved through the content, so its slot is checked again on every
                // step, not only when the pointer moves.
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
                // When the scroll has reached an end, the loop stops instead of spinning. The
                // finished job stays stored but is no longer active.
                if (scrolled == 0f) {
                    break
                }
                delay(AUTO_SCROLL_FRAME_MILLIS.milliseconds)
            }
        }
    }

    // Top is checked before bottom, so if the viewport is shorter than two zones and the pointer
    // is in both, the list scrolls up.
    if (topIntensity > 0f) {
        startAutoScroll(-1, topIntensity)
        return
    }
    if (bottomIntensity > 0f) {
        startAutoScroll(1, bottomIntensity)
        return
    }
    // A pointer outside both zones stops any running scroll.
    stopAutoScroll(autoScrollJob, autoScrollDirection)
}

// Releases the dragged card and animates it into its slot.
internal fun settleDrop(
    orderState: MutableState<List<Int>>,
    draggedGroupId: MutableState<Int?>,
    dragItemContent: MutableFloatState,
    autoScrollJob: MutableState<Job?>,
    autoScrollDirection: MutableIntState,
    itemHeightPx: MutableIntState,
    gapPx: Float,
    offsets: SnapshotStateMap<Int, Float>,
    flipJobs: SnapshotStateMap<Int, Job>,
    scope: CoroutineScope,
) {
    // The id and release position are read before the dragged id is cleared, because clearing it
    // makes the card use the offsets map instead.
    val id = draggedGroupId.value
    val releasedAt = dragItemContent.floatValue
    draggedGroupId.value = null
    stopAutoScroll(autoScrollJob, autoScrollDirection)
    if (id != null) {
        val index = orderState.value.indexOf(id)
        val stride = strideOf(gapPx, itemHeightPx.intValue)
        if (index >= 0 && stride > 0f) {
            // The offset is the same translation the card had while it was dragged, so it does not
            // jump on release and then springs into its slot. For example, 300 - 2 * 116 = 68
            // springs down to 0.
            flipItem(id, releasedAt - index * stride, offsets, flipJobs, scope)
        }
    }
}
