/*
 * A white color drawable that reports the given size as its intrinsic size, turning zero or
 * negative values into -1, meaning no intrinsic size; (0, 300) gives width -1 and height 300.
 */
package com.xh.aistudy.ui.adapter

import android.graphics.Color
import android.graphics.drawable.ColorDrawable

class ColorDrawableWithRatio(
    private val intrinsicWidth: Int,
    private val intrinsicHeight: Int
) : ColorDrawable(Color.WHITE) {

    override fun getIntrinsicWidth(): Int {
        return if (intrinsicWidth <= 0) -1 else intrinsicWidth
    }

    override fun getIntrinsicHeight(): Int {
        return if (intrinsicHeight <= 0) -1 else intrinsicHeight
    }
}
