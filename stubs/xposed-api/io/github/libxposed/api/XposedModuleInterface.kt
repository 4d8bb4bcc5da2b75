/* Stand-in for the Xposed framework's API: see XposedInterface.kt. */
package io.github.libxposed.api

interface XposedModuleInterface {
    class ModuleLoadedParam(val processName: String)

    class PackageReadyParam(
        val packageName: String,
        val classLoader: ClassLoader,
        val isFirstPackage: Boolean,
    )

    fun onModuleLoaded(param: ModuleLoadedParam) {}

    fun onPackageReady(param: PackageReadyParam) {}
}
