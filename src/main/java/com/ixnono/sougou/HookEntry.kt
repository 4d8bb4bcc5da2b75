/*
 * Installs the module's hooks in the target package's main process only. onModuleLoaded stores the
 * process name that onPackageReady later checks. onPackageReady installs DualSkinPopupHook and
 * hooks Application.attach so that RuntimeBridge attaches after the app's own attach.
 */
package com.ixnono.sougou

import android.app.Application
import android.content.Context

import com.ixnono.sougou.patch.PatchProtocol

import io.github.libxposed.api.XposedInterface
import io.github.libxposed.api.XposedModule
import io.github.libxposed.api.XposedModuleInterface

class HookEntry : XposedModule() {
    /**
     * Stays null until onModuleLoaded runs, and then the process check below fails.
     */
    private var processName: String? = null

    override fun onModuleLoaded(param: XposedModuleInterface.ModuleLoadedParam) {
        processName = param.processName
    }

    override fun onPackageReady(param: XposedModuleInterface.PackageReadyParam) {
        // Skips other packages, the target's other processes and any later package in a shared
        // process.
        if (param.packageName != PatchProtocol.TARGET_PACKAGE ||
            processName != PatchProtocol.TARGET_PACKAGE ||
            !param.isFirstPackage
        ) {
            return
        }

        // A null error logs at INFO; otherwise it logs at ERROR with the throwable.
        val log: (String, Throwable?) -> Unit = { message, error ->
            if (error == null) {
                log(android.util.Log.INFO, TAG, message)
            } else {
                log(android.util.Log.ERROR, TAG, message, error)
            }
        }

        DualSkinPopupHook.install(this, param.classLoader, log)
        hook(Application::class.java.getDeclaredMethod("attach", Context::class.java))
            .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
            .intercept { chain ->
                val context = chain.getArg(0) as Context
                // The original attach runs first so the context is set up before RuntimeBridge
                // uses it; its result is returned unchanged.
                val result = chain.proceed()
                RuntimeBridge.attach(context, log)
                result
            }
        log("Waiting for Sogou Application.attach", null)
    }

    private companion object {
        const val TAG = "SogouEmojiMvp"
    }
}
