/*
 * Checks where CropResultPopup.showNearSelection puts its window on a 1280x800 screen, reading x
 * and y from the latest popup window's layout params. The expected positions use the popup
 * layout's natural size, measured here with unspecified specs, and a 16-pixel margin.
 */
package com.xh.aistudy.ui.pop

import android.app.Activity
import android.graphics.RectF
import android.view.LayoutInflater
import android.view.WindowManager
import com.xh.aistudy.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class CropResultPopupTest {

    @Test
    fun popupTriesAboveRightBelowRightRightThenLeftOfTheSelection() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val content = LayoutInflater.from(activity).inflate(R.layout.popup_crop_result, null).apply { measure(0, 0) }
        val w = content.measuredWidth
        val h = content.measuredHeight
        val popup = CropResultPopup(activity)
        fun at(l: Int, t: Int, r: Int, b: Int): Pair<Int, Int> {
            popup.showNearSelection(activity.window.decorView, RectF(l.toFloat(), t.toFloat(), r.toFloat(), b.toFloat()), true)
            val window = shadowOf(activity.application).latestPopupWindow
            val params = window.contentView.rootView.layoutParams as WindowManager.LayoutParams
            return params.x to params.y
        }
        // The screen is 1280x800; the margin is 16 pixels.
        assertEquals(900 - w - 16 to 600 - h - 16, at(500, 600, 900, 700))
        // A top of 10 leaves no room above, so the popup sits 16 pixels below the bottom at 100.
        assertEquals(900 - w - 16 to 116, at(500, 10, 900, 100))
        // A narrow selection at the left edge puts the popup to its right, at x 50 + 16 and y 10 +
        // 16.
        assertEquals(66 to 26, at(0, 10, 50, 100))
        // A selection reaching the right and bottom edges puts the popup to its left, ending 16
        // pixels before its left edge.
        assertEquals(600 - w - 16 to 26, at(600, 10, 1270, 790))
        // When no side fits, x is right-aligned and y is 16 below the selection's bottom at 790,
        // past the 800-pixel screen.
        assertEquals(1275 - w - 16 to 806, at(5, 10, 1275, 790))
    }
}
