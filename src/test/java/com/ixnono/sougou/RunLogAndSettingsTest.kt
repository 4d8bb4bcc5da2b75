/*
 * Covers persistence of the run log and of the app settings. Log lines arrive as broadcasts, are
 * kept by PatchController, carry over into a fresh controller, are capped, and can be cleared.
 * Settings move from the old shared preferences into AppSettingsStore, round-trip through save,
 * fall back when the stored order is incomplete, and stay consistent when the view model saves
 * several quick moves.
 */
package com.ixnono.sougou

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ixnono.sougou.patch.AppSettingsStore
import com.ixnono.sougou.patch.EmojiCatalog
import com.ixnono.sougou.patch.NotoDownloadSource
import com.ixnono.sougou.patch.PatchConfiguration
import com.ixnono.sougou.patch.PatchController
import com.ixnono.sougou.patch.PatchProtocol
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class RunLogAndSettingsTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun logBroadcastsAreKeptReadBackClearedAndCapped() {
        val controller = PatchController(app)
        controller.start()
        val start = 1_700_000_000_000L
        // Sends 1001 lines one second apart, even indexes as INFO and odd ones as ERROR. That is
        // one more than the cap of 1000, so the oldest line must be dropped.
        repeat(1001) { index ->
            app.sendBroadcast(
                Intent(PatchProtocol.ACTION_LOG)
                    .setPackage(PatchProtocol.MODULE_PACKAGE)
                    .putExtra(PatchProtocol.EXTRA_LOG_TIME, start + index * 1000L)
                    .putExtra(PatchProtocol.EXTRA_LOG_LEVEL, if (index % 2 == 0) "INFO" else "ERROR")
                    .putExtra(PatchProtocol.EXTRA_MESSAGE, "line $index"),
            )
        }
        waitFor("logs") { controller.logs.value.lastOrNull()?.message == "line 1000" }

        val reread = PatchController(app).logs.value
        assertEquals(1000, reread.size)
        assertEquals("line 1", reread.first().message)
        assertEquals("ERROR", reread.first().level)
        assertEquals(
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(start + 1000L)),
            reread.first().displayTime,
        )
        controller.clearLogs()
        // Clearing must reach storage as well, since a fresh controller sees no entries.
        assertTrue(PatchController(app).logs.value.isEmpty())
        controller.close()
    }

    @Test
    fun settingsMigrateInSaveAndReadBackWithTheStoredOrderRules() = runBlocking {
        val tenGroups = EmojiCatalog.groups.map { it.packageId }.reversed()
        // Old values in the shared preferences file must be picked up by a newly created store.
        app.getSharedPreferences("emoji_patch_settings", Context.MODE_PRIVATE).edit()
            .putString("unicode_folder", "15.1.0")
            .putString("emoji_version", "15.1")
            .putBoolean("include_non_fully_qualified", true)
            .putString("group_order", tenGroups.joinToString(","))
            .commit()
        val store = AppSettingsStore(app)
        // An order over the ten Unicode groups gains the Combination group at its end.
        assertEquals(
            PatchConfiguration("15.1.0", "15.1", includeNonFullyQualified = true, groupOrder = tenGroups + 2),
            store.configuration.first(),
        )

        val saved = PatchConfiguration(
            unicodeFolder = "16.0.0",
            emojiVersion = "16.0",
            includeNonFullyQualified = true,
            includeUnsupportedSystemEmoji = true,
            notoDownloadSource = NotoDownloadSource.JSDELIVR,
            groupOrder = EmojiCatalog.orderGroups.map { it.packageId }.shuffled(),
        )
        store.save(saved)
        // A new store instance must read back exactly what was saved, shuffled order included.
        assertEquals(saved, AppSettingsStore(app).configuration.first())

        // Reflection reaches the store's private DataStore so the test can write an order that
        // names only three groups.
        @Suppress("UNCHECKED_CAST")
        val dataStore = AppSettingsStore::class.java.getDeclaredField("dataStore")
            .apply { isAccessible = true }
            .get(store) as DataStore<Preferences>
        dataStore.edit { it[stringPreferencesKey("group_order")] = "3,4,5" }
        // An incomplete order is replaced by the default order when it is read.
        assertEquals(PatchConfiguration().groupOrder, AppSettingsStore(app).configuration.first().groupOrder)

        // Quick moves each save; the store's answer to an earlier save must not undo a later move.
        val viewModel = PatchViewModel(app)
        // The view model loads the stored settings after it is created, so the test waits until
        // the saved 16.0.0 folder shows up.
        waitFor("stored settings") { viewModel.configuration.value.unicodeFolder == "16.0.0" }
        // moveGroup(0, 10) moves the first group to index 10. Three moves rotate the order left by
        // three, so [a, b, c, d, ...] ends as [d, ..., a, b, c].
        viewModel.moveGroup(0, 10)
        val firstMove = viewModel.configuration.value
        waitFor("first save") { runBlocking { AppSettingsStore(app).configuration.first() } == firstMove }
        viewModel.moveGroup(0, 10)
        // Idling the main looper delivers pending store updates between the second and third
        // moves. A stale update would show up as an undone move in the final order.
        shadowOf(Looper.getMainLooper()).idle()
        viewModel.moveGroup(0, 10)
        val order = EmojiCatalog.orderGroups.map { it.packageId }
        assertEquals(order.drop(3) + order.take(3), viewModel.configuration.value.groupOrder)
    }
}
