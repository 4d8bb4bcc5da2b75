/*
 * Stand-in for what the phone has before the app starts, for the tests and the start only:
 * Robolectric's package manager knows no icon until one is set, so the app's own icon is set, and
 * the target input method's emoji package folders (files/sogou/emojipackage), each
 * "<groupId>_<orderValue>" with an info.xml of <exp .../> entries, are laid out.
 */
package com.ixnono.sougou.host

import android.app.Application
import android.content.Context
import java.io.File
import org.robolectric.Shadows.shadowOf

object PhoneHost {
    fun showAppIcon(application: Application) {
        shadowOf(application.packageManager).setApplicationIcon(
            application.packageName,
            application.getDrawable(application.applicationInfo.icon),
        )
    }

    /** Writes one package folder a group, in [order] (first gets the largest value). */
    fun writeEmojiPackages(context: Context, order: List<Int>, entries: (Int) -> Int): File {
        val root = File(context.filesDir, "sogou/emojipackage").apply { mkdirs() }
        order.forEachIndexed { index, groupId ->
            val directory = File(root, "${groupId}_${(order.size - index) * 1000}").apply { mkdirs() }
            val exps = (1..entries(groupId)).joinToString("\n") { "    <exp name=\"$groupId$it\" />" }
            File(directory, "info.xml").writeText("<expList>\n  <exppkg id=\"$groupId\">\n$exps\n  </exppkg>\n</expList>\n")
        }
        return root
    }
}
