/*
 * Runs inside the host process as its command endpoint: attach registers one broadcast receiver
 * that takes ping, install and apply-order commands, each tagged with a session id. Install and
 * apply-order run on an IO coroutine scope as one tracked job. The last phase, progress counts and
 * message live in shared fields, so a ping or a repeated install during a running job can replay
 * where it stands. Each progress step goes back as a status broadcast to the module package, with
 * separate log broadcasts for readable lines. A job that finishes successfully waits briefly and
 * then kills the process.
 */
package com.ixnono.sougou

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Process

import androidx.core.content.ContextCompat

import com.ixnono.sougou.patch.EmojiCatalog
import com.ixnono.sougou.patch.EmojiGroupOrderInstaller
import com.ixnono.sougou.patch.EmojiInstaller
import com.ixnono.sougou.patch.InstalledEmojiGroupCounts
import com.ixnono.sougou.patch.PatchConfiguration
import com.ixnono.sougou.patch.PatchPhase
import com.ixnono.sougou.patch.PatchProtocol

import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal object RuntimeBridge {
    /**
     * Pause between the final status and log broadcasts and the process kill, giving those
     * broadcasts time to leave before the process ends.
     */
    private const val PROCESS_EXIT_DELAY_MILLIS = 750L

    /**
     * Guards attach so the receiver is registered at most once per process; every later call
     * returns at once.
     */
    private val attached = AtomicBoolean(false)
    /**
     * SupervisorJob keeps one failed child from cancelling the whole scope, so later commands can
     * still launch; the IO dispatcher carries the file work of installing and ordering.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * The single install or ordering job; isActive on it is the busy check that every command
     * uses.
     */
    private var operationJob: Job? = null
    /**
     * Progress snapshot written by the running job and read by ping and by a repeated install, so
     * a late session sees the same state as the first.
     */
    private var lastPhase = PatchPhase.READY
    private var lastCurrent = 0
    private var lastTotal = 0
    private var lastMessage = "Hook 已连接，可以安装 Unicode Emoji"

    fun attach(context: Context, logger: (String, Throwable?) -> Unit) {
        // compareAndSet lets exactly one caller flip the flag from false to true, even if two
        // threads call attach together.
        if (!attached.compareAndSet(false, true)) return
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(receiverContext: Context, intent: Intent) {
                if (intent.action != PatchProtocol.ACTION_COMMAND) return
                // Commands without a session id are dropped, because every status reply is tagged
                // with it so the module can match replies to its request.
                val sessionId = intent.getStringExtra(PatchProtocol.EXTRA_SESSION_ID) ?: return
                when (intent.getStringExtra(PatchProtocol.EXTRA_COMMAND)) {
                    PatchProtocol.COMMAND_PING -> {
                        // Ping reports the stored phase and message only while a job is active,
                        // otherwise READY with the default text; the counts are always the stored
                        // ones, e.g. 40 and 40 left from a finished run.
                        val phase = if (operationJob?.isActive == true) lastPhase else PatchPhase.READY
                        val message =
                            if (operationJob?.isActive == true) lastMessage
                            else "Hook 已连接，可以安装 Unicode Emoji"
                        sendStatus(receiverContext, sessionId, phase, lastCurrent, lastTotal, message)
                    }
                    PatchProtocol.COMMAND_INSTALL -> {
                        // A second install while busy starts nothing new and only replays the
                        // current snapshot to the new session.
                        if (operationJob?.isActive == true) {
                            sendStatus(
                                receiverContext,
                                sessionId,
                                lastPhase,
                                lastCurrent,
                                lastTotal,
                                lastMessage,
                            )
                            return
                        }
                        val configuration = PatchConfiguration.fromIntent(intent)
                        operationJob = scope.launch {
                            sendLog(
                                receiverContext,
                                "INFO",
                                "开始安装 Unicode Emoji ${configuration.emojiVersion}",
                            )
                            // Holds the phase last logged, so status goes out on every update but
                            // the log gets one line per phase change; three updates in one phase
                            // give three statuses and one log line.
                            var reportedPhase: PatchPhase? = null
                            // runCatching turns any install exception into a result, so the job
                            // ends by reporting ERROR instead of throwing into the scope.
                            val result = runCatching {
                                EmojiInstaller(
                                    receiverContext.applicationContext,
                                    configuration,
                                ).install { update ->
                                    lastPhase = update.phase
                                    // The snapshot is updated before broadcasting, so a ping
                                    // arriving mid-install reports the same values as the latest
                                    // status.
                                    lastCurrent = update.current
                                    lastTotal = update.total
                                    lastMessage = update.message
                                    sendStatus(
                                        receiverContext,
                                        sessionId,
                                        update.phase,
                                        update.current,
                                        update.total,
                                        update.message,
                                    )
                                    if (reportedPhase != update.phase) {
                                        reportedPhase = update.phase
                                        sendLog(receiverContext, "INFO", update.message)
                                    }
                                }
                            }
                            // The error status keeps the last reported counts, so the module can
                            // show how far the install got before failing.
                            result.exceptionOrNull()?.let { exception ->
                                logger("Install failed", exception)
                                sendLog(
                                    receiverContext,
                                    "ERROR",
                                    exception.message ?: exception.javaClass.simpleName,
                                )
                                sendStatus(
                                    receiverContext,
                                    sessionId,
                                    PatchPhase.ERROR,
                                    lastCurrent,
                                    lastTotal,
                                    exception.message ?: exception.javaClass.simpleName,
                                )
                            }
                            // Order sync and restart happen only when install returned normally
                            // and its last update was COMPLETE; a run that returns without
                            // reaching COMPLETE leaves the process running.
                            if (result.isSuccess && lastPhase == PatchPhase.COMPLETE) {
                                logger("Install complete; syncing order", null)
                                // A failure in ordering here is only logged and does not stop the
                                // restart that follows.
                                val orderResult = runCatching {
                                    EmojiGroupOrderInstaller(
                                        receiverContext.applicationContext,
                                        configuration,
                                    ).apply()
                                }
                                if (orderResult.isSuccess) {
                                    sendLog(receiverContext, "INFO", "分组排序已同步")
                                }
                                orderResult.exceptionOrNull()?.let { exception ->
                                    logger("Order sync after install failed", exception)
                                    sendLog(
                                        receiverContext,
                                        "ERROR",
                                        "排序同步失败：${exception.message ?: exception.javaClass.simpleName}",
                                    )
                                }
                                // Restart the host process so it reloads the patched emoji data.
                                delay(PROCESS_EXIT_DELAY_MILLIS)
                                Process.killProcess(Process.myPid())
                            }
                        }
                    }
                    PatchProtocol.COMMAND_APPLY_ORDER -> {
                        // Apply-order while busy returns with no reply at all, unlike install,
                        // which replays the snapshot.
                        if (operationJob?.isActive == true) {
                            return
                        }
                        val configuration = PatchConfiguration.fromIntent(intent)
                        operationJob = scope.launch {
                            // Ordering progress is counted in groups: it starts at 0 of
                            // groupOrder.size and jumps straight to the full count on success.
                            lastPhase = PatchPhase.ORDERING
                            lastMessage = "正在应用 Emoji 分组排序…"
                            sendStatus(
                                receiverContext,
                                sessionId,
                                lastPhase,
                                0,
                                configuration.groupOrder.size,
                                lastMessage,
                            )
                            sendLog(receiverContext, "INFO", lastMessage)
                            val result = runCatching {
                                EmojiGroupOrderInstaller(
                                    receiverContext.applicationContext,
                                    configuration,
                                ).apply()
                            }
                            // On success the snapshot becomes COMPLETE with n of n before the
                            // restart; with three groups the final status reads 3 of 3.
                            if (result.isSuccess) {
                                lastPhase = PatchPhase.COMPLETE
                                lastCurrent = configuration.groupOrder.size
                                lastTotal = configuration.groupOrder.size
                                lastMessage = "分组排序已应用；搜狗即将重载"
                                sendStatus(
                                    receiverContext,
                                    sessionId,
                                    lastPhase,
                                    lastCurrent,
                                    lastTotal,
                                    lastMessage,
                                )
                                sendLog(receiverContext, "INFO", lastMessage)
                                // Restart the host process so it reloads the new group order.
                                delay(PROCESS_EXIT_DELAY_MILLIS)
                                Process.killProcess(Process.myPid())
                            }
                            // On failure the process keeps running and the snapshot is set to
                            // ERROR at 0 of the group count.
                            result.exceptionOrNull()?.let { exception ->
                                lastPhase = PatchPhase.ERROR
                                lastMessage = exception.message ?: exception.javaClass.simpleName
                                sendStatus(
                                    receiverContext,
                                    sessionId,
                                    lastPhase,
                                    0,
                                    configuration.groupOrder.size,
                                    lastMessage,
                                )
                                sendLog(receiverContext, "ERROR", lastMessage)
                            }
                        }
                    }
                }
            }
        }
        val filter = IntentFilter(PatchProtocol.ACTION_COMMAND)
        // Only a sender holding the module app's signature permission reaches the receiver.
        ContextCompat.registerReceiver(
            context,
            receiver,
            filter,
            "com.ixnono.sougou.permission.EMOJI_PATCH_COMMAND",
            null,
            ContextCompat.RECEIVER_EXPORTED,
        )
        logger("Command receiver registered", null)
        sendLog(context, "INFO", "搜狗进程中的 Hook 已连接")
    }

    /**
     * Builds a status broadcast addressed only to the module package; entry counts and the on-disk
     * order are attached only in settled phases, so in-progress updates skip the directory reads.
     */
    private fun sendStatus(
        context: Context,
        sessionId: String,
        phase: PatchPhase,
        current: Int,
        total: Int,
        message: String,
    ) {
        val intent = Intent(PatchProtocol.ACTION_STATUS)
            .setPackage(PatchProtocol.MODULE_PACKAGE)
            .putExtra(PatchProtocol.EXTRA_SESSION_ID, sessionId)
            .putExtra(PatchProtocol.EXTRA_PHASE, phase.name)
            .putExtra(PatchProtocol.EXTRA_CURRENT, current)
            .putExtra(PatchProtocol.EXTRA_TOTAL, total)
            .putExtra(PatchProtocol.EXTRA_MESSAGE, message)
        groupEntryCounts(context, phase)?.let { entryCounts ->
            intent.putExtra(PatchProtocol.EXTRA_GROUP_ENTRY_COUNTS, entryCounts)
        }
        currentOrder(context, phase)?.let { order ->
            intent.putExtra(PatchProtocol.EXTRA_GROUP_ORDER, order)
        }
        context.sendBroadcast(intent)
    }

    /**
     * Counts are read only for READY, COMPLETE and ERROR; any other phase returns null and the
     * extra is left out.
     */
    private fun groupEntryCounts(context: Context, phase: PatchPhase): IntArray? =
        when (phase) {
            PatchPhase.READY,
            PatchPhase.COMPLETE,
            PatchPhase.ERROR,
            ->
                InstalledEmojiGroupCounts.read(context)
            else -> null
        }

    /**
     * Follows the same settled-phase rule as groupEntryCounts, so both extras appear or are
     * skipped together.
     */
    private fun currentOrder(context: Context, phase: PatchPhase): IntArray? =
        when (phase) {
            PatchPhase.READY,
            PatchPhase.COMPLETE,
            PatchPhase.ERROR,
            ->
                readCurrentOrder(context)
            else -> null
        }

    /**
     * Rebuilds the group order from directory names of the form packageId_orderValue under the
     * emoji package folder in filesDir, placing higher order values first; a missing folder gives
     * null.
     */
    private fun readCurrentOrder(context: Context): IntArray? {
        val rootDirectory = File(context.filesDir, "sogou/emojipackage")
        if (!rootDirectory.isDirectory) {
            return null
        }
        // Only package ids from EmojiCatalog.orderGroups count; directories for any other id are
        // ignored.
        val configuredIds = EmojiCatalog.orderGroups.map { it.packageId }.toSet()
        // Example: directories 12_5, 7_-1 and 3_20 sort by descending order value into 3, 12, 7.
        val groups = rootDirectory.listFiles()
            .orEmpty()
            .asSequence()
            .filter { it.isDirectory }
            .mapNotNull { directory ->
                val match = PACKAGE_DIRECTORY.matchEntire(directory.name)
                // A name that fails the pattern or overflows Int or Long gives null here and the
                // directory is skipped.
                val packageId = match?.groupValues?.get(1)?.toIntOrNull()
                val orderValue = match?.groupValues?.get(2)?.toLongOrNull()
                when {
                    packageId == null || orderValue == null -> null
                    packageId !in configuredIds -> null
                    else -> Pair(packageId, orderValue)
                }
            }
            .sortedByDescending { it.second }
            .map { it.first }
            .toList()
        // The check compares counts only: a configured group with no directory makes the list
        // shorter and yields null, so no partial order is sent.
        if (groups.size != configuredIds.size) {
            return null
        }
        return groups.toIntArray()
    }

    /**
     * Digits, an underscore, then an integer that may be negative; matchEntire requires the whole
     * name to fit.
     */
    private val PACKAGE_DIRECTORY = "^(\\d+)_(-?\\d+)$".toRegex()

    /**
     * Log lines carry a level, wall-clock time in milliseconds and the message, go only to the
     * module package, and have no session id, unlike status broadcasts.
     */
    private fun sendLog(context: Context, level: String, message: String) {
        context.sendBroadcast(
            Intent(PatchProtocol.ACTION_LOG)
                .setPackage(PatchProtocol.MODULE_PACKAGE)
                .putExtra(PatchProtocol.EXTRA_LOG_LEVEL, level)
                .putExtra(PatchProtocol.EXTRA_LOG_TIME, System.currentTimeMillis())
                .putExtra(PatchProtocol.EXTRA_MESSAGE, message),
        )
    }
}
