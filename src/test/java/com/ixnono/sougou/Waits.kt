/*
 * Polls the condition every 10 ms and idles the Robolectric main looper between checks. It fails
 * with the given name once the timeout passes.
 */
package com.ixnono.sougou

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [condition] holds; work on other threads posts back to it. */
internal fun waitFor(what: String, timeoutMillis: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}
