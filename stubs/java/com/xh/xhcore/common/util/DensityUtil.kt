// Stand-in for the maker's xhcore library (not available here): dp-to-pixel conversion with the application's display metrics.
package com.xh.xhcore.common.util

import android.content.res.Resources
import com.xh.xhcore.common.base.XhBaseApplication

/**
 * Callers disagree on the result type: Kotlin code (CropOverlayView) needs a Float, Java code
 * (CommonWebView) an int. Kotlin sees dp2px(Float): Float; Java sees the static
 * int dp2px(float) (dp2pxInt under its JVM name), the Float one being hidden from Java.
 */
object DensityUtil {

    @JvmSynthetic
    fun dp2px(dp: Float): Float = dp * density()

    @JvmStatic
    @JvmName("dp2px")
    fun dp2pxInt(dp: Float): Int = (dp2px(dp) + 0.5f).toInt()

    private fun density(): Float =
        (XhBaseApplication.getXhBaseApplication()?.resources ?: Resources.getSystem()).displayMetrics.density
}
