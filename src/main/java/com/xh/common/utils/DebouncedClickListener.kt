/*
 * Forwards a click to the wrapped lambda only when ClickUtils.canClick accepts this view and
 * delay.
 */
package com.xh.common.utils

import android.view.View

/**
 * 防抖点击监听器
 */
class DebouncedClickListener(
    private val delay: Long,
    private val listener: (View) -> Unit
) : View.OnClickListener {

    override fun onClick(view: View) {
        if (ClickUtils.canClick(view, delay)) {
            listener(view)
        }
    }
}
