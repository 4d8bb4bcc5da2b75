/*
 * Stand-in for the Xposed framework's part, for the tests and the start only: the framework and
 * the target input method can't be had here. It loads the module as the framework does, from
 * META-INF/xposed/java_init.list, into a class loader of its own (so each load is a fresh module,
 * as in a new process), gives it the target's process and package, and plays the target app's
 * start by running the hooked Application.attach through the module's interceptor. Robolectric
 * delivers broadcasts whatever their package, so the application's own context stands for the
 * target's process.
 */
package com.ixnono.sougou.host

import android.app.Application
import android.content.Context
import android.content.pm.PackageInfo
import io.github.libxposed.api.XposedModule
import io.github.libxposed.api.XposedModuleInterface
import org.robolectric.Shadows.shadowOf

class XposedFrameworkExample(private val application: Application) {

    fun loadModule(
        processName: String = TARGET_PACKAGE,
        packageName: String = TARGET_PACKAGE,
        isFirstPackage: Boolean = true,
        targetClassLoader: ClassLoader = javaClass.classLoader!!,
    ): XposedModule {
        val moduleLoader = ModuleClassLoader(javaClass.classLoader!!)
        val entryClass = moduleLoader.getResourceAsStream("META-INF/xposed/java_init.list")!!
            .bufferedReader()
            .useLines { lines -> lines.map(String::trim).first { it.isNotEmpty() } }
        val module = moduleLoader.loadClass(entryClass).getDeclaredConstructor().newInstance() as XposedModule
        module.onModuleLoaded(XposedModuleInterface.ModuleLoadedParam(processName))
        module.onPackageReady(
            XposedModuleInterface.PackageReadyParam(packageName, targetClassLoader, isFirstPackage),
        )
        return module
    }

    /** Installs the target app and starts it: its Application.attach runs through the hooks. */
    fun startTarget(module: XposedModule) {
        shadowOf(application.packageManager).installPackage(
            PackageInfo().apply { packageName = TARGET_PACKAGE },
        )
        val attach = Application::class.java.getDeclaredMethod("attach", Context::class.java)
        module.call(attach, Application(), application)
    }

    /** Loads the module's own classes anew; the framework's API and Android come from the parent. */
    private class ModuleClassLoader(parent: ClassLoader) : ClassLoader(parent) {
        override fun loadClass(name: String, resolve: Boolean): Class<*> = synchronized(getClassLoadingLock(name)) {
            if (!name.startsWith(MODULE_PACKAGE) || name.startsWith(HOST_PACKAGE)) {
                return super.loadClass(name, resolve)
            }
            findLoadedClass(name) ?: run {
                val bytes = parent.getResourceAsStream(name.replace('.', '/') + ".class")
                    ?.use { it.readBytes() }
                    ?: throw ClassNotFoundException(name)
                defineClass(name, bytes, 0, bytes.size)
            }
        }
    }

    companion object {
        const val TARGET_PACKAGE = "com.sohu.inputmethod.sogou.xiaomi"
        private const val MODULE_PACKAGE = "com.ixnono.sougou."
        private const val HOST_PACKAGE = "com.ixnono.sougou.host."
    }
}
