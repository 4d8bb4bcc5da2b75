/*
 * Backs the patch screen by exposing the controller's run state and logs alongside an in-memory
 * PatchConfiguration that is mirrored to AppSettingsStore. Each user edit goes through
 * updateConfiguration, which changes the flow at once and saves in the background. It counts
 * unfinished saves so that store emissions cannot overwrite a newer edit. The group order the
 * controller reports is adopted only while no drag is in progress and nothing is running. Unicode
 * versions start from a default, then come from the cache and finally from the network.
 */
package com.ixnono.sougou

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixnono.sougou.patch.AppSettingsStore
import com.ixnono.sougou.patch.EmojiCatalog
import com.ixnono.sougou.patch.NotoDownloadSource
import com.ixnono.sougou.patch.PatchConfiguration
import com.ixnono.sougou.patch.PatchController
import com.ixnono.sougou.patch.PatchUiState
import com.ixnono.sougou.patch.RunLogEntry
import com.ixnono.sougou.patch.UnicodeVersionOption
import com.ixnono.sougou.patch.UnicodeVersionRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

class PatchViewModel(application: Application) : AndroidViewModel(application) {
    private val controller = PatchController(application)
    private val settingsStore = AppSettingsStore(application)
    private val versionRepository = UnicodeVersionRepository()
    /**
     * Set by the first refreshVersions call, so later start() calls skip the automatic fetch,
     * while an explicit refreshVersions still works.
     */
    private var versionsLoadedThisRun = false
    // 拖拽进行中暂缓应用 currentOrder。
    internal var orderEditing = false
    /**
     * Counts saves launched by updateConfiguration that have not finished; the store collector
     * ignores emissions while this is above zero.
     */
    private var pendingSaves = 0

    internal val mutableConfiguration = MutableStateFlow(PatchConfiguration())
    /**
     * Seeded with one default option so a version can be shown before cached or fetched versions
     * arrive.
     */
    private val mutableVersions = MutableStateFlow(
        listOf(
            UnicodeVersionOption(
                PatchConfiguration.DEFAULT_UNICODE_FOLDER,
                PatchConfiguration.DEFAULT_EMOJI_VERSION,
            ),
        )
    )
    private val mutableVersionsLoading = MutableStateFlow(false)
    private val mutableVersionsMessage = MutableStateFlow("等待获取 Unicode 稳定版本…")

    val state: StateFlow<PatchUiState> = controller.state
    val logs: StateFlow<List<RunLogEntry>> = controller.logs
    val configuration: StateFlow<PatchConfiguration> = mutableConfiguration.asStateFlow()
    val versions: StateFlow<List<UnicodeVersionOption>> = mutableVersions.asStateFlow()
    val versionsLoading: StateFlow<Boolean> = mutableVersionsLoading.asStateFlow()
    val versionsMessage: StateFlow<String> = mutableVersionsMessage.asStateFlow()

    init {
        viewModelScope.launch {
            // An emission from the store replaces the in-memory configuration only while no save
            // is under way, so an earlier save's value can't overwrite a newer change.
            settingsStore.configuration.collect { if (pendingSaves == 0) mutableConfiguration.value = it }
        }
        viewModelScope.launch {
            // An empty cache leaves the default option in place.
            settingsStore.cachedVersions().takeIf { it.isNotEmpty() }?.let {
                mutableVersions.value = it
            }
        }
        // 根据控制器上报的 currentOrder 自动同步分组顺序。
        viewModelScope.launch {
            // Deduplicating before dropping nulls lets a sequence A, null, A emit A twice, so the
            // equality check below also guards against a redundant write.
            controller.state
                .map { it.currentOrder }
                .distinctUntilChanged()
                .filterNotNull()
                .collect { order ->
                    // 非拖拽中且未在运行时才自动采纳实测顺序。
                    if (!orderEditing && !controller.state.value.isRunning) {
                        if (mutableConfiguration.value.groupOrder != order) {
                            // Assigned directly rather than through updateConfiguration, so an
                            // adopted order is not saved to the store.
                            mutableConfiguration.value =
                                mutableConfiguration.value.copy(groupOrder = order)
                        }
                    }
                }
        }
    }

    fun start() {
        controller.start()
        if (!versionsLoadedThisRun) refreshVersions()
    }

    fun stop() = controller.stop()

    /**
     * Sends the in-memory configuration, which may include edits whose save has not finished yet.
     */
    fun install() = controller.install(mutableConfiguration.value)

    /** 保存新的分组顺序后交给控制器应用。 */
    fun applyOrder(order: List<Int>) {
        updateConfiguration { it.copy(groupOrder = order) }
        // updateConfiguration sets the flow synchronously, so this read already holds the new
        // order.
        controller.applyOrder(mutableConfiguration.value)
    }

    fun refreshOrder() = controller.refreshOrder()

    /** 标记是否正在拖拽，期间抑制 currentOrder 自动采纳。 */
    fun setOrderEditing(editing: Boolean) {
        orderEditing = editing
    }

    fun refreshVersions() {
        // Returns early while a fetch is in progress, so overlapping requests do not start.
        if (mutableVersionsLoading.value) return
        versionsLoadedThisRun = true
        viewModelScope.launch {
            mutableVersionsLoading.value = true
            mutableVersionsMessage.value = "正在读取 Unicode 官方目录…"
            val result = runCatching { versionRepository.fetchStableVersions() }
            val versions = result.getOrNull()
            // A failure or an empty list keeps the current versions and reports the exception
            // message, or a generic network error if there is none.
            if (versions.isNullOrEmpty()) {
                mutableVersionsMessage.value =
                    "版本目录获取失败，使用缓存：${result.exceptionOrNull()?.message ?: "网络错误"}"
                mutableVersionsLoading.value = false
                return@launch
            }
            mutableVersions.value = versions
            settingsStore.cacheVersions(versions)
            // Only without an explicit user choice is the first fetched entry selected, and it is
            // marked non-explicit so a later fetch can still replace it.
            if (!settingsStore.hasExplicitVersion()) {
                selectVersion(versions.first(), explicit = false)
            }
            mutableVersionsMessage.value =
                "已获取 ${versions.size} 个稳定版本；默认使用最新版本"
            mutableVersionsLoading.value = false
        }
    }

    fun selectVersion(option: UnicodeVersionOption) = selectVersion(option, explicit = true)

    /**
     * The configuration changes immediately, while the explicit flag is recorded asynchronously.
     */
    private fun selectVersion(option: UnicodeVersionOption, explicit: Boolean) {
        updateConfiguration {
            it.copy(unicodeFolder = option.unicodeFolder, emojiVersion = option.emojiVersion)
        }
        viewModelScope.launch { settingsStore.markVersionSelected(explicit) }
    }

    fun setIncludeNonFullyQualified(value: Boolean) =
        updateConfiguration { it.copy(includeNonFullyQualified = value) }

    fun setIncludeUnsupportedSystemEmoji(value: Boolean) =
        updateConfiguration { it.copy(includeUnsupportedSystemEmoji = value) }

    fun setNotoDownloadSource(value: NotoDownloadSource) =
        updateConfiguration { it.copy(notoDownloadSource = value) }

    /**
     * Example: with order [a, b, c, d], moveGroup(0, 2) removes a to give [b, c, d] and inserts it
     * at 2, giving [b, c, a, d]. Out-of-range or equal indices change nothing.
     */
    fun moveGroup(fromIndex: Int, toIndex: Int) {
        val current = mutableConfiguration.value.groupOrder.toMutableList()
        if (fromIndex !in current.indices || toIndex !in current.indices) return
        if (fromIndex == toIndex) return
        val item = current.removeAt(fromIndex)
        current.add(toIndex, item)
        updateConfiguration { it.copy(groupOrder = current) }
    }

    fun resetGroupOrder() {
        updateConfiguration {
            // Restores the catalog's own group order by package id.
            it.copy(groupOrder = EmojiCatalog.orderGroups.map { group -> group.packageId })
        }
    }

    fun clearLogs() = controller.clearLogs()

    /**
     * The new value is published before the save starts, and the counter is raised first so the
     * store's echo of older values is ignored.
     */
    private fun updateConfiguration(transform: (PatchConfiguration) -> PatchConfiguration) {
        val next = transform(mutableConfiguration.value)
        mutableConfiguration.value = next
        pendingSaves += 1
        viewModelScope.launch {
            try {
                settingsStore.save(next)
            } finally {
                // Runs even if the save throws or is cancelled, so the counter cannot stay raised
                // and block store updates forever.
                pendingSaves -= 1
            }
        }
    }

    override fun onCleared() {
        // Releases the controller's resources when the ViewModel is destroyed.
        controller.close()
    }
}
