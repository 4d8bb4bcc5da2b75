/*
 * Persists the emoji patch settings in a Preferences DataStore, which copies values from a
 * SharedPreferences file of the same name on first access. AppSettingsStore exposes the settings
 * as a flow of PatchConfiguration and writes them back through save. It also keeps a flag for
 * whether a version was explicitly chosen and a cache of Unicode version options, each read once
 * via first. Stored group orders are checked against EmojiCatalog before use.
 */
package com.ixnono.sougou.patch

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.SharedPreferencesMigration
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * The delegate gives one DataStore per file name in the process, and the migration runs before the
 * first read completes.
 */
private val Context.emojiPatchDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "emoji_patch_settings",
    produceMigrations = { context ->
        listOf(SharedPreferencesMigration(context, "emoji_patch_settings"))
    },
)

class AppSettingsStore(context: Context) {
    private val dataStore: DataStore<Preferences> = context.emojiPatchDataStore

    // Each absent key falls back to its field in DEFAULT, and an unknown source name does too; if
    // building the configuration throws, the whole DEFAULT is emitted instead.
    val configuration: Flow<PatchConfiguration> = dataStore.data.map { preferences ->
        runCatching {
            // A stored order "3,1,x,2" parses to [3,1,2], with non-integers skipped, before
            // normalizeOrder checks it; a null result uses the default order.
            PatchConfiguration(
                unicodeFolder = preferences[KEY_UNICODE_FOLDER] ?: DEFAULT.unicodeFolder,
                emojiVersion = preferences[KEY_EMOJI_VERSION] ?: DEFAULT.emojiVersion,
                includeNonFullyQualified = preferences[KEY_INCLUDE_NON_FULLY_QUALIFIED]
                    ?: DEFAULT.includeNonFullyQualified,
                includeUnsupportedSystemEmoji = preferences[KEY_INCLUDE_UNSUPPORTED]
                    ?: DEFAULT.includeUnsupportedSystemEmoji,
                notoDownloadSource = preferences[KEY_NOTO_SOURCE]?.let { source ->
                    NotoDownloadSource.entries.firstOrNull { it.name == source }
                } ?: DEFAULT.notoDownloadSource,
                groupOrder = preferences[KEY_GROUP_ORDER]
                    ?.split(',')
                    ?.mapNotNull(String::toIntOrNull)
                    ?.normalizeOrder()
                    ?: DEFAULT.groupOrder,
            )
        }.getOrDefault(DEFAULT)
    }

    // Writes all fields in one edit; the comma-joined order matches the parsing in configuration.
    suspend fun save(configuration: PatchConfiguration) {
        dataStore.edit { preferences ->
            preferences[KEY_UNICODE_FOLDER] = configuration.unicodeFolder
            preferences[KEY_EMOJI_VERSION] = configuration.emojiVersion
            preferences[KEY_INCLUDE_NON_FULLY_QUALIFIED] = configuration.includeNonFullyQualified
            preferences[KEY_INCLUDE_UNSUPPORTED] = configuration.includeUnsupportedSystemEmoji
            preferences[KEY_NOTO_SOURCE] = configuration.notoDownloadSource.name
            preferences[KEY_GROUP_ORDER] = configuration.groupOrder.joinToString(",")
        }
    }

    // A missing flag reads as false.
    suspend fun hasExplicitVersion(): Boolean =
        dataStore.data.map { it[KEY_VERSION_SELECTED] ?: false }.first()

    suspend fun markVersionSelected(explicit: Boolean) {
        dataStore.edit { it[KEY_VERSION_SELECTED] = explicit }
    }

    // Entries are stored as "folder:version", separated by '|'
    suspend fun cachedVersions(): List<UnicodeVersionOption> =
        dataStore.data.map { it[KEY_CACHED_VERSIONS] }.first()?.split('|')
            ?.mapNotNull { entry -> entry.split(':', limit = 2).takeIf { it.size == 2 }?.let { UnicodeVersionOption(it[0], it[1]) } }
            ?: emptyList()

    // Replaces the whole cache. Reading splits on '|' and then on the first ':', so a version may
    // contain ':' but a folder may not. An empty list stores "", which reads back as one entry
    // with no colon, is dropped, and gives an empty list.
    suspend fun cacheVersions(versions: List<UnicodeVersionOption>) {
        dataStore.edit { preferences ->
            preferences[KEY_CACHED_VERSIONS] = versions.joinToString("|") { "${it.unicodeFolder}:${it.emojiVersion}" }
        }
    }

    // Accepts a stored order matching the current groups; an order over all groups is extended
    // with the missing ordered groups, anything else is rejected.
    private fun List<Int>.normalizeOrder(): List<Int>? {
        val current = EmojiCatalog.orderGroups.map { it.packageId }
        // Comparing size as well as sets rejects duplicates, e.g. [1,1] against groups [1,2].
        if (size == current.size && toSet() == current.toSet()) return this
        val installed = EmojiCatalog.groups.map { it.packageId }
        // With current groups [1,2,3] and installed [1,2], stored [2,1] becomes [2,1,3]; stored
        // [1] gives null.
        return if (size == installed.size && toSet() == installed.toSet()) this + (current - toSet()) else null
    }

    private companion object {
        /**
         * DEFAULT supplies every fallback value used by configuration.
         */
        val DEFAULT = PatchConfiguration()
        val KEY_UNICODE_FOLDER = stringPreferencesKey("unicode_folder")
        val KEY_EMOJI_VERSION = stringPreferencesKey("emoji_version")
        val KEY_INCLUDE_NON_FULLY_QUALIFIED = booleanPreferencesKey("include_non_fully_qualified")
        val KEY_INCLUDE_UNSUPPORTED = booleanPreferencesKey("include_unsupported")
        val KEY_NOTO_SOURCE = stringPreferencesKey("noto_source")
        val KEY_GROUP_ORDER = stringPreferencesKey("group_order")
        val KEY_VERSION_SELECTED = booleanPreferencesKey("version_selected")
        val KEY_CACHED_VERSIONS = stringPreferencesKey("cached_versions")
    }
}
