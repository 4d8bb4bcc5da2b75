/*
 * Drives an emoji patch that runs inside another package by exchanging broadcasts with it.
 * Commands go out to the target package tagged with a session id, and one receiver folds the
 * status and log broadcasts that come back into the exposed state and log flows. start registers
 * that receiver, checks that the target package is installed and begins a ping loop on the main
 * thread. stop undoes this, while close also cancels the scope, so the controller cannot ping
 * again afterwards. install and applyOrder each mint a fresh session id before sending, so status
 * from earlier runs is dropped.
 */
package com.ixnono.sougou.patch

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class PatchController(context: Context) {

    private val appContext = context.applicationContext
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val mutableState = MutableStateFlow(PatchUiState())
    private var sessionId = UUID.randomUUID().toString()
    private val logStore = RunLogStore(appContext)
    private val mutableLogs = MutableStateFlow(logStore.read())
    private var registered = false
    private var pingJob: Job? = null

    val state: StateFlow<PatchUiState> = mutableState.asStateFlow()
    val logs: StateFlow<List<RunLogEntry>> = mutableLogs.asStateFlow()

    /**
     * Receivers registered without a handler run on the main thread, the same thread as the ping
     * loop on Dispatchers.Main.immediate, so their reads and writes of mutableState do not
     * interleave.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == PatchProtocol.ACTION_LOG) {
                val entry = RunLogEntry(
                    timestamp = intent.getLongExtra(PatchProtocol.EXTRA_LOG_TIME, System.currentTimeMillis()),
                    level = intent.getStringExtra(PatchProtocol.EXTRA_LOG_LEVEL) ?: "INFO",
                    message = intent.getStringExtra(PatchProtocol.EXTRA_MESSAGE).orEmpty()
                )
                // The store is reread instead of adding the entry in memory, so the flow shows
                // whatever the store holds after the append.
                logStore.append(entry)
                mutableLogs.value = logStore.read()
                return
            }
            if (intent.action != PatchProtocol.ACTION_STATUS) return
            // A status with any other session id is ignored, including replies to a run started
            // before the latest install or applyOrder.
            if (intent.getStringExtra(PatchProtocol.EXTRA_SESSION_ID) != sessionId) return

            val phaseName = intent.getStringExtra(PatchProtocol.EXTRA_PHASE) ?: return
            // valueOf throws on an unknown name; runCatching turns that into null, so the
            // broadcast is skipped instead of crashing the receiver.
            val phase = runCatching { PatchPhase.valueOf(phaseName) }.getOrNull() ?: return
            val current = intent.getIntExtra(PatchProtocol.EXTRA_CURRENT, 0)
            val total = intent.getIntExtra(PatchProtocol.EXTRA_TOTAL, 0)
            val message = intent.getStringExtra(PatchProtocol.EXTRA_MESSAGE).orEmpty()
            val counts = intent.getIntArrayExtra(PatchProtocol.EXTRA_GROUP_ENTRY_COUNTS)
            // Counts are matched to groups by position, so they are used only when the lengths
            // agree. For example, with 3 groups, an array of 2 keeps the previous counts.
            val entryCounts = if (counts?.size == EmojiCatalog.groups.size) {
                EmojiCatalog.groups.mapIndexed { index, group -> group.packageId to counts[index] }.toMap()
            } else {
                mutableState.value.groupEntryCounts
            }
            // The order is taken only if it has the same size and the same id set as
            // ORDERABLE_IDS, which makes it an exact permutation. A list with a duplicate or a
            // missing id keeps the current order.
            val orderIds = intent.getIntArrayExtra(PatchProtocol.EXTRA_GROUP_ORDER)
                ?.toList()
                ?.takeIf { it.size == ORDERABLE_IDS.size && it.toSet() == ORDERABLE_IDS }
                ?: mutableState.value.currentOrder
            // Any accepted status sets hookReady, even one reporting ERROR.
            mutableState.value = mutableState.value.copy(
                hookReady = true,
                phase = phase,
                current = current,
                total = total,
                message = message,
                groupEntryCounts = entryCounts,
                currentOrder = orderIds
            )
            // Pinging stops as soon as the run is no longer in progress, instead of waiting for
            // the loop to see that after its next delay.
            if (!mutableState.value.isRunning) {
                pingJob?.cancel()
                pingJob = null
            }
        }
    }

    /**
     * This can be called again, for example on resume. The registered flag prevents a second
     * registration, and how the state is reset depends on the current phase.
     */
    fun start() {
        if (!registered) {
            val filter = IntentFilter(PatchProtocol.ACTION_STATUS).apply {
                addAction(PatchProtocol.ACTION_LOG)
            }
            ContextCompat.registerReceiver(
                appContext,
                receiver,
                filter,
                ContextCompat.RECEIVER_EXPORTED
            )
            registered = true
        }
        val installed = isTargetInstalled()
        // Without the target package, the whole state is replaced and no ping loop starts.
        if (!installed) {
            mutableState.value = PatchUiState(
                targetInstalled = false,
                phase = PatchPhase.ERROR,
                message = "未安装搜狗输入法小米版"
            )
            return
        }
        // From IDLE the state is rebuilt from scratch. A finished or failed run keeps its counts
        // and order but goes back to waiting with hookReady cleared, so pings continue until the
        // hook answers again. A run in progress is left unchanged.
        if (mutableState.value.phase == PatchPhase.IDLE) {
            mutableState.value = PatchUiState(
                targetInstalled = true,
                phase = PatchPhase.WAITING_FOR_HOOK,
                message = "等待搜狗输入法中的 LSPosed Hook…"
            )
        } else if (!mutableState.value.isRunning) {
            mutableState.value = mutableState.value.copy(
                targetInstalled = true,
                hookReady = false,
                phase = PatchPhase.WAITING_FOR_HOOK,
                current = 0,
                total = 0,
                message = "正在刷新搜狗输入法中的 Hook 状态…"
            )
        }
        startPinging()
    }

    /**
     * mutableState is left as it is, so a later start resumes from the last phase.
     */
    fun stop() {
        pingJob?.cancel()
        pingJob = null
        // The flag guards the call because unregistering a receiver that is not registered throws
        // IllegalArgumentException.
        if (registered) {
            appContext.unregisterReceiver(receiver)
            registered = false
        }
    }

    fun close() {
        stop()
        scope.cancel()
    }

    fun install(configuration: PatchConfiguration) {
        if (!mutableState.value.canInstall) return
        // The new id is set before the command is built, so the hook's replies carry it and
        // replies from the previous session stop matching.
        sessionId = UUID.randomUUID().toString()
        mutableState.value = mutableState.value.copy(
            phase = PatchPhase.FETCHING_MANIFEST,
            current = 0,
            total = 0,
            message = "已发送安装请求…"
        )
        sendCommand(PatchProtocol.COMMAND_INSTALL, configuration)
    }

    fun applyOrder(configuration: PatchConfiguration) {
        if (!mutableState.value.canInstall) return
        sessionId = UUID.randomUUID().toString()
        mutableState.value = mutableState.value.copy(
            phase = PatchPhase.ORDERING,
            current = 0,
            total = configuration.groupOrder.size,
            message = "已发送分组排序请求…"
        )
        sendCommand(PatchProtocol.COMMAND_APPLY_ORDER, configuration)
    }

    fun refreshOrder() {
        if (mutableState.value.targetInstalled) {
            // Sends one ping with the current session id and does nothing when the target is not
            // installed.
            sendCommand(PatchProtocol.COMMAND_PING)
        }
    }

    fun clearLogs() {
        logStore.clear()
        mutableLogs.value = emptyList()
    }

    private fun sendCommand(command: String, configuration: PatchConfiguration? = null) {
        // setPackage limits delivery to the target package. sessionId is read at send time, so
        // commands always carry the latest id.
        val intent = Intent(PatchProtocol.ACTION_COMMAND)
            .setPackage(PatchProtocol.TARGET_PACKAGE)
            .putExtra(PatchProtocol.EXTRA_COMMAND, command)
            .putExtra(PatchProtocol.EXTRA_SESSION_ID, sessionId)
        // Only install and applyOrder pass a configuration; pings carry just the command and the
        // session id.
        configuration?.putInto(intent)
        appContext.sendBroadcast(intent)
    }

    private fun startPinging() {
        pingJob?.cancel()
        pingJob = scope.launch {
            // The first ping is sent unconditionally, so even a hook that already answered
            // receives one per start call.
            sendCommand(PatchProtocol.COMMAND_PING)
            delay(PING_INTERVAL_MILLIS)
            // Keep pinging until the hook has answered and no run is in progress.
            while (registered && (!mutableState.value.hookReady || mutableState.value.isRunning)) {
                sendCommand(PatchProtocol.COMMAND_PING)
                delay(PING_INTERVAL_MILLIS)
            }
        }
    }

    private fun isTargetInstalled(): Boolean {
        return try {
            // From API 33 the PackageInfoFlags overload is used, with the int overload below it.
            // Either one throws NameNotFoundException for an absent package, which maps to false,
            // while any other exception propagates.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                appContext.packageManager.getPackageInfo(
                    PatchProtocol.TARGET_PACKAGE,
                    PackageManager.PackageInfoFlags.of(0)
                )
            } else {
                @Suppress("DEPRECATION")
                appContext.packageManager.getPackageInfo(PatchProtocol.TARGET_PACKAGE, 0)
            }
            true
        } catch (_: PackageManager.NameNotFoundException) {
            false
        }
    }

    private companion object {
        const val PING_INTERVAL_MILLIS = 1_000L
        /**
         * The exact id set that a reported group order must contain, built once when the companion
         * is initialised.
         */
        val ORDERABLE_IDS = EmojiCatalog.orderGroups.map { it.packageId }.toSet()
    }
}
