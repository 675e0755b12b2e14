/*
 * Shows a focusable popup next to a screen-space selection rectangle. It offers an ask-AI action,
 * and a simulate-animation action only when matched blocks exist. showNearSelection first
 * dismisses any previous popup, then inflates and measures the content to get its natural size. It
 * asks calculateBestPosition for absolute coordinates from a fixed order of candidate spots, then
 * shows the window there. Each button dismisses the popup before invoking its callback, so
 * onDismiss runs before onAskAiClick or onSimulateAnimationClick. The callback properties must be
 * set before showNearSelection is called.
 */
package com.xh.aistudy.ui.pop

import android.content.Context
import android.graphics.RectF
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.xh.aistudy.R

/**
 * 裁切结果弹窗 - 显示 AI 答疑和问讲功能
 */
class CropResultPopup(
    private val context: Context
) {

    /**
     * Holds the one live window, or null when none is shown; dismiss resets it so a new call never
     * stacks a second popup.
     */
    private var popupWindow: PopupWindow? = null
    
    // 点击回调
    var onAskAiClick: (() -> Unit)? = null
    /**
     * Only reachable when showNearSelection was called with hasMatchedBlocks true, because
     * otherwise the button is hidden and gets no listener.
     */
    var onSimulateAnimationClick: (() -> Unit)? = null
    var onShow: (() -> Unit)? = null
    /**
     * Wired to the window's dismiss listener, so it fires for outside touches, button clicks, and
     * the dismiss() that starts every re-show.
     */
    var onDismiss: (() -> Unit)? = null

    /**
     * 显示弹窗（智能定位在选区附近）
     * @param parent 父视图
     * @param selectionRect 选区的屏幕坐标
     * @param hasMatchedBlocks 是否有匹配的 blocks
     */
    fun showNearSelection(
        parent: View,
        selectionRect: RectF,
        hasMatchedBlocks: Boolean
    ) {
        // 关闭已有弹窗
        dismiss()

        // Measuring with UNSPECIFIED specs yields the layout's natural size, which the positioning
        // math needs before the window exists.
        val contentView = LayoutInflater.from(context).inflate(R.layout.popup_crop_result, null)

        // 测量弹窗实际尺寸
        contentView.measure(
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        val popupWidth = contentView.measuredWidth
        val popupHeight = contentView.measuredHeight

        // 获取屏幕尺寸
        val displayMetrics = context.resources.displayMetrics
        // These bounds are compared against selectionRect directly, so the selection must be in
        // the same screen pixel space.
        val screenWidth = displayMetrics.widthPixels
        val screenHeight = displayMetrics.heightPixels

        Log.d("PopupDebug", "========== 弹窗定位调试 ==========")
        Log.d("PopupDebug", "传入selectionRect(应该是屏幕坐标): left=${selectionRect.left}, top=${selectionRect.top}, right=${selectionRect.right}, bottom=${selectionRect.bottom}")
        Log.d("PopupDebug", "弹窗尺寸: ${popupWidth}x${popupHeight}")
        Log.d("PopupDebug", "屏幕尺寸: ${screenWidth}x${screenHeight}")

        // 智能计算弹窗位置: 右上方 -> 右下方 -> 右侧 -> 左侧 -> 兜底右下方
        val (popupX, popupY) = calculateBestPosition(
            selectionRect, popupWidth, popupHeight, screenWidth, screenHeight
        )

        Log.d("PopupDebug", "最终弹窗坐标: x=$popupX, y=$popupY")
        Log.d("PopupDebug", "===========================")

        popupWindow = PopupWindow(
            contentView,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            true
        ).apply {
            setBackgroundDrawable(ContextCompat.getDrawable(context, R.drawable.bg_popup_crop_result))
            isFocusable = true
            isOutsideTouchable = true
            setOnDismissListener {
                onDismiss?.invoke()
            }
        }

        // 设置按钮点击
        contentView.findViewById<TextView>(R.id.tvAskAi).setOnClickListener {
            // Dismissing first means popupWindow is already null when the callback runs, so the
            // callback can safely open a new popup.
            dismiss()
            onAskAiClick?.invoke()
        }

        contentView.findViewById<TextView>(R.id.tvSimulateAnimation).apply {
            if (hasMatchedBlocks) {
                visibility = View.VISIBLE
                setOnClickListener {
                    dismiss()
                    onSimulateAnimationClick?.invoke()
                }
            } else {
                visibility = View.GONE
            }
        }

        // 使用绝对坐标显示弹窗
        popupWindow?.showAtLocation(parent, Gravity.NO_GRAVITY, popupX, popupY)
        // Runs right after showAtLocation, so it fires only once the window has been requested on
        // screen.
        onShow?.invoke()
    }

    /**
     * 计算弹窗最佳位置
     * 优先级: 右上方(利用空白) -> 右下方 -> 右侧 -> 左侧 -> 兜底右下方
     * @param selectionRect 选区的屏幕坐标
     */
    private fun calculateBestPosition(
        selectionRect: RectF,
        popupWidth: Int,
        popupHeight: Int,
        screenWidth: Int,
        screenHeight: Int
    ): Pair<Int, Int> {
        // The margin is in raw pixels, not dp. Example: with selection right=800, top=500 and a
        // 300x120 popup, the top-right candidate is x=800-300-16=484, y=500-120-16=364, and it is
        // chosen.
        val margin = 16f

        Log.d("PopupDebug", "  [候选1-右上方] topRightX=${(selectionRect.right - popupWidth - margin).toInt()}, topRightY=${(selectionRect.top - popupHeight - margin).toInt()}")

        // 位置1: 选区右上方 - 利用屏幕上方空白区域 (最优)
        val topRightX = (selectionRect.right - popupWidth - margin).toInt()
        // Places the popup's right edge one margin inside the selection's right edge, above its
        // top. Its x never exceeds the selection's right, so only x ≥ 0 and y ≥ 0 are checked.
        val topRightY = (selectionRect.top - popupHeight - margin).toInt()
        if (topRightY >= 0 && topRightX >= 0) {
            Log.d("PopupDebug", "  → 选择右上方")
            return Pair(topRightX, maxOf(topRightY, 0))
        }
        Log.d("PopupDebug", "  → 右上方不可用: y=$topRightY < 0 或 x=$topRightX < 0")

        Log.d("PopupDebug", "  [候选2-右下方] x=${(selectionRect.right - popupWidth - margin).toInt()}, y=${(selectionRect.bottom + margin).toInt()}")

        // 位置2: 选区右下方 (次优)
        val bottomRightX = (selectionRect.right - popupWidth - margin).toInt()
        val bottomRightY = (selectionRect.bottom + margin).toInt()
        // Same x as the top-right candidate, placed below the selection. The check is that the
        // popup's bottom stays on screen and its left edge is not negative.
        if (bottomRightY + popupHeight <= screenHeight && bottomRightX >= 0) {
            Log.d("PopupDebug", "  → 选择右下方")
            return Pair(bottomRightX, bottomRightY)
        }
        Log.d("PopupDebug", "  → 右下方不可用: y+height=${bottomRightY + popupHeight} > screenH=$screenHeight 或 x < 0")

        Log.d("PopupDebug", "  [候选3-右侧] x=${(selectionRect.right + margin).toInt()}, y=${selectionRect.top.toInt() + 16}")

        // 位置3: 选区右侧
        val rightX = (selectionRect.right + margin).toInt()
        // The literal 16 is an integer pixel offset that drops the popup slightly below the
        // selection top.
        val rightY = selectionRect.top.toInt() + 16
        // Unlike the first two candidates, this one checks the right screen edge, because the
        // popup starts past the selection's right side.
        if (rightX + popupWidth <= screenWidth && rightY + popupHeight <= screenHeight) {
            Log.d("PopupDebug", "  → 选择右侧")
            return Pair(rightX, rightY)
        }
        Log.d("PopupDebug", "  → 右侧不可用: x+width=${rightX + popupWidth} > screenW=$screenWidth")

        Log.d("PopupDebug", "  [候选4-左侧] x=${(selectionRect.left - popupWidth - margin).toInt()}, y=${selectionRect.top.toInt() + 16}")

        // 位置4: 选区左侧
        val leftX = (selectionRect.left - popupWidth - margin).toInt()
        val leftY = selectionRect.top.toInt() + 16
        // Fits only if the popup, ending one margin left of the selection, still starts at x ≥ 0
        // and its bottom stays on screen.
        if (leftX >= 0 && leftY + popupHeight <= screenHeight) {
            Log.d("PopupDebug", "  → 选择左侧")
            return Pair(maxOf(leftX, 0), leftY)
        }
        Log.d("PopupDebug", "  → 左侧不可用")

        // The fallback reuses the bottom-right coordinates without any further bounds check, so x
        // can be negative or the popup can run past the screen bottom.
        Log.d("PopupDebug", "  → 兜底：右下方")
        // 兜底: 显示在右下方
        return Pair(bottomRightX, bottomRightY)
    }

    /**
     * 关闭弹窗
     */
    fun dismiss() {
        // PopupWindow.dismiss triggers the dismiss listener, so onDismiss also runs when dismiss()
        // is called from code.
        popupWindow?.dismiss()
        popupWindow = null
    }

    /**
     * 是否正在显示
     */
    fun isShowing(): Boolean = popupWindow?.isShowing == true
}
