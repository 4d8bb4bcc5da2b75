/*
 * Shared names for the broadcast protocol between this app and the hook in the target package. One
 * action carries commands out and two carry status and logs back, so the actions, extra keys and
 * command values must match on both sides. Group order and entry counts travel as int arrays,
 * matched to groups by position.
 */
package com.ixnono.sougou.patch

object PatchProtocol {
    const val MODULE_PACKAGE = "com.ixnono.sougou"
    const val TARGET_PACKAGE = "com.sohu.inputmethod.sogou.xiaomi"
    const val ACTION_COMMAND = "com.ixnono.sougou.action.EMOJI_PATCH_COMMAND"
    const val ACTION_STATUS = "com.ixnono.sougou.action.EMOJI_PATCH_STATUS"
    const val ACTION_LOG = "com.ixnono.sougou.action.EMOJI_PATCH_LOG"

    const val EXTRA_SESSION_ID = "session_id"
    const val EXTRA_COMMAND = "command"
    const val EXTRA_PHASE = "phase"
    const val EXTRA_CURRENT = "current"
    const val EXTRA_TOTAL = "total"
    const val EXTRA_MESSAGE = "message"
    const val EXTRA_LOG_TIME = "log_time"
    const val EXTRA_LOG_LEVEL = "log_level"
    const val EXTRA_NOTO_SOURCE = "noto_source"
    const val EXTRA_UNICODE_FOLDER = "unicode_folder"
    const val EXTRA_EMOJI_VERSION = "emoji_version"
    const val EXTRA_INCLUDE_NON_FULLY_QUALIFIED = "include_non_fully_qualified"
    const val EXTRA_INCLUDE_UNSUPPORTED_SYSTEM_EMOJI = "include_unsupported_system_emoji"
    const val EXTRA_GROUP_ORDER = "group_order"
    const val EXTRA_GROUP_ENTRY_COUNTS = "group_entry_counts"

    /**
     * Values sent under EXTRA_COMMAND; every command also carries EXTRA_SESSION_ID.
     */
    const val COMMAND_PING = "ping"
    const val COMMAND_INSTALL = "install"
    const val COMMAND_APPLY_ORDER = "apply_order"
}
