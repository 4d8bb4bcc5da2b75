package com.ixnono.sougou.patch

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.SharedPreferencesMigration
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Same name as the SharedPreferences file, so its values migrate in on first access.
 */
private val Context.emojiPatchDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "emoji_patch_settings",
    produceMigrations = { context ->
        listOf(SharedPreferencesMigration(context, "emoji_patch_settings"))
    },
)
