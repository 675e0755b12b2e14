/*
 * Runs the wrapped lambda only when ClickUtils.canClick accepts the press; a suppressed press
 * returns false, leaving it unconsumed.
 */
package com.xh.common.utils

import android.view.View

/**
 * 防抖长按监听器
 */
class DebouncedLongClickListener(
    private val delay: Long,
    private val listener: (View) -> Boolean
) : View.OnLongClickListener {

    override fun onLongClick(view: View): Boolean {
        return if (ClickUtils.canClick(view, delay)) {
            listener(view)
        } else {
            false
        }
    }
}
