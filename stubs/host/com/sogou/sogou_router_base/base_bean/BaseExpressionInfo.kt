/*
 * Stand-in for the target input method's emoji info class, for the tests and the start only (the
 * target app can't be had here): just the fields DualSkinPopupHook reads.
 */
package com.sogou.sogou_router_base.base_bean

class BaseExpressionInfo(
    var hasSelectedColor: Boolean,
    var unified: String?,
    var currentColor: Int,
)
