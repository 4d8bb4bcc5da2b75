/*
 * Stand-in for the Xposed framework's API (io.github.libxposed.api), which no registry here
 * serves: only the members this module calls. On a phone the framework supplies these classes;
 * here they keep the hooks they are given, and run a call of a hooked method through its
 * interceptor, so the framework's part can be played under Robolectric.
 */
package io.github.libxposed.api

import java.lang.reflect.Method

interface XposedInterface {
    enum class ExceptionMode {
        /** An interceptor that throws is logged, and the call goes on to the original method. */
        PROTECTIVE,
    }

    /** One call of a hooked method, as its interceptor sees it. */
    interface Chain {
        val thisObject: Any?
        fun getArg(index: Int): Any?
        fun proceed(): Any?
        fun proceed(args: Array<out Any?>): Any?
    }

    fun interface Hooker {
        fun intercept(chain: Chain): Any?
    }

    interface HookBuilder {
        fun setExceptionMode(mode: ExceptionMode): HookBuilder
        fun intercept(hooker: Hooker): Hook
    }

    class Hook(val method: Method, val hooker: Hooker)

    fun hook(method: Method): HookBuilder

    fun log(priority: Int, tag: String, message: String)

    fun log(priority: Int, tag: String, message: String, throwable: Throwable)
}
