/*
 * Lets the user drag out a rectangle while crop mode is on, and draws it as a translucent green
 * fill with an outline and four corner dots. Each drag records points twice. View-local
 * coordinates (event.x/y) rebuild selectionRect for drawing on every move. Raw screen coordinates
 * are reported through the callback. On release, a selection more than 10 px in both directions
 * goes to onSelectionComplete with both rects; a smaller one is cleared. Turning crop mode off
 * clears the selection, and setSelectionRect lets callers draw a rect directly.
 */
package com.xh.aistudy.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import com.xh.xhcore.common.util.DensityUtil

/**
 * 裁切遮罩层 - 覆盖在图片上方，用于绘制选区
 */
class CropOverlayView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    // 样式
    private val strokeColor = Color.parseColor("#00bc7d")
    private val fillColor = Color.parseColor("#1a00bc7d") // 10% 透明度
    private val cornerColor = Color.parseColor("#00bc7d")
    private val strokePaint = Paint().apply {
        color = strokeColor
        style = Paint.Style.STROKE
        strokeWidth = DensityUtil.dp2px(1f)
        isAntiAlias = true
    }
    private val fillPaint = Paint().apply {
        color = fillColor
        style = Paint.Style.FILL
        isAntiAlias = true
    }
    private val cornerPaint = Paint().apply {
        color = cornerColor
        style = Paint.Style.FILL
        isAntiAlias = true
    }

    // 当前选区（View 坐标）
    private var selectionRect: RectF? = null
    
    // 矩形绘制状态
    private var isCropMode = false
    /**
     * View-local drag points, used for drawing and for the minimum-size check.
     */
    private var selectionStartX = 0f
    private var selectionStartY = 0f
    private var selectionEndX = 0f
    private var selectionEndY = 0f
    
    // 矩形选区原始坐标（屏幕坐标，不受 View 限制）
    private var selectionRawStartX = 0f
    /**
     * Screen-space copies of the same drag points; they become the raw rect handed to
     * onSelectionComplete.
     */
    private var selectionRawStartY = 0f
    private var selectionRawEndX = 0f
    private var selectionRawEndY = 0f
    
    // 角点半径
    private val cornerRadius = DensityUtil.dp2px(5f)

    // 回调 - 同时传递 View 坐标和原始屏幕坐标
    var onSelectionComplete: ((viewRect: RectF, rawRect: RectF) -> Unit)? = null

    /**
     * 设置是否进入裁切模式
     */
    fun setCropMode(enabled: Boolean) {
        isCropMode = enabled
        if (!enabled) {
            // Leaving crop mode also removes any drawn selection, so no stale rectangle remains on
            // screen.
            clearSelection()
        }
    }

    /**
     * 设置选区位置（由外部更新）
     */
    fun setSelectionRect(rect: RectF?) {
        selectionRect = rect
        invalidate()
    }

    /**
     * 清除选区
     */
    fun clearSelection() {
        selectionRect = null
        invalidate()
    }

    // ========== 裁切模式下的触摸事件处理 ==========

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning false outside crop mode lets touches pass through to the views underneath.
        if (!isCropMode) return false

        when (event.action) {
            // Start and end are set to the same point, so a tap with no movement yields zero size
            // and is rejected on release. Returning true is needed to receive the following MOVE
            // and UP events.
            MotionEvent.ACTION_DOWN -> {
                selectionStartX = event.x
                selectionStartY = event.y
                selectionEndX = event.x
                selectionEndY = event.y
                selectionRawStartX = event.rawX
                selectionRawStartY = event.rawY
                selectionRawEndX = event.rawX
                selectionRawEndY = event.rawY
                return true
            }
            
            MotionEvent.ACTION_MOVE -> {
                selectionEndX = event.x
                selectionEndY = event.y
                selectionRawEndX = event.rawX
                selectionRawEndY = event.rawY
                // Only MOVE events rebuild selectionRect; the UP event's own position is never
                // recorded, so the reported rect ends at the last move.
                updateSelectionRect()
                return true
            }
            
            MotionEvent.ACTION_UP -> {
                // A valid selection needs an end point that differs from the start, which only a
                // MOVE can set, so selectionRect is non-null when the callback below dereferences
                // it.
                if (isValidSelection()) {
                    // min/max make the rect well-formed whatever the drag direction, e.g. a drag
                    // from (300,400) to (100,200) gives (100,200)-(300,400).
                    val rawRect = RectF(
                        minOf(selectionRawStartX, selectionRawEndX),
                        minOf(selectionRawStartY, selectionRawEndY),
                        maxOf(selectionRawStartX, selectionRawEndX),
                        maxOf(selectionRawStartY, selectionRawEndY)
                    )
                    // 同时传递 View 坐标和原始屏幕坐标
                    onSelectionComplete?.invoke(selectionRect!!, rawRect)
                } else {
                    // Too-small drags are erased and no callback fires.
                    clearSelection()
                }
                return true
            }
        }
        
        // Other actions, such as ACTION_CANCEL, go to the default handling and leave the selection
        // drawn so far on screen.
        return super.onTouchEvent(event)
    }

    private fun updateSelectionRect() {
        val left = minOf(selectionStartX, selectionEndX)
        val top = minOf(selectionStartY, selectionEndY)
        val right = maxOf(selectionStartX, selectionEndX)
        val bottom = maxOf(selectionStartY, selectionEndY)
        
        selectionRect = RectF(left, top, right, bottom)
        invalidate()
    }

    private fun isValidSelection(): Boolean {
        val width = Math.abs(selectionEndX - selectionStartX)
        val height = Math.abs(selectionEndY - selectionStartY)
        // The threshold is 10 raw pixels, not dp, and both sides must strictly exceed it.
        return width > 10 && height > 10
    }

    // ========== 绘制 ==========

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Fill is drawn before the stroke so the outline stays on top. The corner dots are centred
        // on the corners, so half of each dot lies outside the rect.
        selectionRect?.let { rect ->
            // 1. 绘制填充（10% 透明度）
            canvas.drawRect(rect, fillPaint)

            // 2. 绘制边框
            canvas.drawRect(rect, strokePaint)

            // 3. 绘制四个角点的小圆点
            canvas.drawCircle(rect.left, rect.top, cornerRadius, cornerPaint)
            canvas.drawCircle(rect.right, rect.top, cornerRadius, cornerPaint)
            canvas.drawCircle(rect.left, rect.bottom, cornerRadius, cornerPaint)
            canvas.drawCircle(rect.right, rect.bottom, cornerRadius, cornerPaint)
        }
    }
}
