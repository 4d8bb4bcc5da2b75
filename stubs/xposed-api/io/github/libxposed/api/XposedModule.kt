/* Stand-in for the Xposed framework's API: see XposedInterface.kt. */
package io.github.libxposed.api

import android.util.Log
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method

abstract class XposedModule : XposedInterface, XposedModuleInterface {
    private val installedHooks = mutableListOf<XposedInterface.Hook>()

    /** The hooks this module has given the framework, in the order it gave them. */
    val hooks: List<XposedInterface.Hook> get() = installedHooks.toList()

    override fun hook(method: Method): XposedInterface.HookBuilder =
        object : XposedInterface.HookBuilder {
            // PROTECTIVE, the one mode there is, is how call() runs every hook.
            override fun setExceptionMode(mode: XposedInterface.ExceptionMode) = this

            override fun intercept(hooker: XposedInterface.Hooker) =
                XposedInterface.Hook(method, hooker).also { installedHooks += it }
        }

    /** Calls [method] as the hooked process would: through its interceptor, if one was given. */
    fun call(method: Method, receiver: Any?, vararg args: Any?): Any? {
        // Only the hook given last for this method runs, and its proceed calls the original
        // directly. The framework would run every hook placed on a method, one after another
        // through the chain.
        val hook = installedHooks.lastOrNull { it.method == method }
            ?: return invokeOriginal(method, receiver, args)
        var proceeded = false
        var originalResult: Any? = null
        val chain = object : XposedInterface.Chain {
            override val thisObject: Any? = receiver
            override fun getArg(index: Int): Any? = args[index]
            override fun proceed(): Any? = proceed(args)
            override fun proceed(args: Array<out Any?>): Any? =
                invokeOriginal(method, receiver, args).also {
                    proceeded = true
                    originalResult = it
                }
        }
        return try {
            hook.hooker.intercept(chain)
        } catch (error: Throwable) {
            log(Log.ERROR, "XposedStandIn", "Interceptor of ${method.name} threw", error)
            if (proceeded) originalResult else invokeOriginal(method, receiver, args)
        }
    }

    override fun log(priority: Int, tag: String, message: String) {
        Log.println(priority, tag, message)
    }

    override fun log(priority: Int, tag: String, message: String, throwable: Throwable) {
        Log.println(priority, tag, message + "\n" + Log.getStackTraceString(throwable))
    }

    private fun invokeOriginal(method: Method, thisObject: Any?, args: Array<out Any?>): Any? =
        try {
            method.isAccessible = true
            method.invoke(thisObject, *args)
        } catch (error: InvocationTargetException) {
            throw error.targetException
        }
}
