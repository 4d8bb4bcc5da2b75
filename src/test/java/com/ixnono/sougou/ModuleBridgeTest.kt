/*
 * Exercises the broadcast protocol between the app and the module loaded into the target process.
 * A ping must be answered once, only from the target's main process, with the session id echoed
 * and with group counts and order read from the package folders. The controller must go from a
 * missing target to a ready hook. Applying an order must rename the folders and reach the view
 * model. A missing group folder must stop the rename without touching the other folders. Replies
 * are read from the broadcasts Robolectric records on the application.
 */
package com.ixnono.sougou

import android.app.Application
import android.content.Intent
import android.os.Process
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ixnono.sougou.host.PhoneHost
import com.ixnono.sougou.host.XposedFrameworkExample
import com.ixnono.sougou.patch.EmojiCatalog
import com.ixnono.sougou.patch.PatchController
import com.ixnono.sougou.patch.PatchPhase
import com.ixnono.sougou.patch.PatchProtocol
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess

@RunWith(AndroidJUnit4::class)
class ModuleBridgeTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val framework = XposedFrameworkExample(app)
    private val defaultOrder = EmojiCatalog.orderGroups.map { it.packageId }

    /**
     * Every status reply sent so far, in the order sent, picked out of all recorded broadcasts.
     */
    private fun statuses() = shadowOf(app).broadcastIntents.filter { it.action == PatchProtocol.ACTION_STATUS }

    @Test
    fun pingAnswersWithCountsAndOrderOnlyInTheTargetsMainProcess() {
        // Packages are written in reversed order, and the lambda returns each package's own id, so
        // the reported entry counts must equal the ids.
        val root = PhoneHost.writeEmojiPackages(app, defaultOrder.reversed()) { it }
        framework.startTarget(framework.loadModule())
        app.sendBroadcast(
            Intent(PatchProtocol.ACTION_COMMAND)
                .setPackage(PatchProtocol.TARGET_PACKAGE)
                .putExtra(PatchProtocol.EXTRA_COMMAND, PatchProtocol.COMMAND_PING)
                .putExtra(PatchProtocol.EXTRA_SESSION_ID, "s1"),
        )
        waitFor("status") { statuses().isNotEmpty() }
        // single() fails if the ping brought more than one status reply.
        val status = statuses().single()
        assertEquals(PatchProtocol.MODULE_PACKAGE, status.`package`)
        assertEquals("s1", status.getStringExtra(PatchProtocol.EXTRA_SESSION_ID))
        assertEquals(PatchPhase.READY.name, status.getStringExtra(PatchProtocol.EXTRA_PHASE))
        // The counts come back in EmojiCatalog.groups order, while the order extra follows the
        // reversed layout written to disk.
        assertArrayEquals(
            EmojiCatalog.groups.map { it.packageId }.toIntArray(),
            status.getIntArrayExtra(PatchProtocol.EXTRA_GROUP_ENTRY_COUNTS),
        )
        assertArrayEquals(defaultOrder.reversed().toIntArray(), status.getIntArrayExtra(PatchProtocol.EXTRA_GROUP_ORDER))
        assertTrue(root.isDirectory)

        val target = XposedFrameworkExample.TARGET_PACKAGE
        // Each load changes one condition: another package, the ":remote" process, or not being
        // the first package. None of them may register hooks.
        assertTrue(framework.loadModule(packageName = "com.other.app").hooks.isEmpty())
        assertTrue(framework.loadModule(processName = "$target:remote").hooks.isEmpty())
        assertTrue(framework.loadModule(isFirstPackage = false).hooks.isEmpty())
    }

    @Test
    fun controllerReportsAMissingTargetThenAHookReadyOne() {
        // With no target started, the controller reports the target as not installed and is
        // already in ERROR when start returns, with no wait.
        val missing = PatchController(app)
        missing.start()
        assertFalse(missing.state.value.targetInstalled)
        assertEquals(PatchPhase.ERROR, missing.state.value.phase)
        missing.close()

        framework.startTarget(framework.loadModule())
        val controller = PatchController(app)
        controller.start()
        waitFor("hook ready") { controller.state.value.hookReady }
        assertTrue(controller.state.value.canInstall)
        assertEquals(PatchPhase.READY, controller.state.value.phase)
        controller.close()
    }

    @Test
    fun applyingAnOrderRenamesThePackagesAndTheViewModelAdoptsIt() {
        val root = PhoneHost.writeEmojiPackages(app, defaultOrder) { 1 }
        framework.startTarget(framework.loadModule())
        val viewModel = PatchViewModel(app)
        viewModel.start()
        waitFor("hook ready") { viewModel.state.value.canInstall }

        // Moves ids 12 and 2 to the front and keeps the rest in their default order.
        val order = listOf(12, 2) + defaultOrder.filter { it != 12 && it != 2 }
        viewModel.applyOrder(order)
        // The view model must have sent the apply-order command, read from the command extra of
        // the last recorded broadcast.
        assertEquals(PatchProtocol.COMMAND_APPLY_ORDER, shadowOf(app).broadcastIntents.last().getStringExtra("command"))
        waitFor("restart") { ShadowProcess.wasKilled(Process.myPid()) }
        waitFor("complete") { viewModel.state.value.phase == PatchPhase.COMPLETE }
        assertEquals(
            order.mapIndexed { index, id -> "${id}_${(order.size - index) * 1000}" }.sorted(),
            root.list()!!.sorted(),
        )
        // After completion, both the reported current order and the stored configuration hold the
        // applied order.
        assertEquals(order, viewModel.state.value.currentOrder)
        assertEquals(order, viewModel.configuration.value.groupOrder)
        viewModel.stop()
    }

    @Test
    fun aMissingGroupFolderEndsInErrorAndLeavesEveryFolder() {
        val root = PhoneHost.writeEmojiPackages(app, defaultOrder) { 1 }
        // Group 7's folder name follows the same id_(size - index) * 1000 rule, so this removes
        // exactly that one folder.
        File(root, "7_${(defaultOrder.size - defaultOrder.indexOf(7)) * 1000}").deleteRecursively()
        val before = root.list()!!.sorted()
        framework.startTarget(framework.loadModule())
        val controller = PatchController(app)
        controller.start()
        waitFor("hook ready") { controller.state.value.canInstall }

        controller.applyOrder(com.ixnono.sougou.patch.PatchConfiguration(groupOrder = defaultOrder.reversed()))
        waitFor("error") { controller.state.value.phase == PatchPhase.ERROR }
        // The listing taken after the deletion must be unchanged, which shows that no folder was
        // renamed before the error.
        assertEquals(before, root.list()!!.sorted())
        controller.close()
    }
}
