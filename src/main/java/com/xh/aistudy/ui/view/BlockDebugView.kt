/*
 * Draws red outline boxes labelled "ID:<id>" over an image, one for each block. Each block's bbox
 * is mapped from page pixel space into the region where a page of that aspect ratio is fitted into
 * this view from the top-left corner. setBlocks stores the blocks, the page and the image view
 * size, then triggers a redraw. clearBlocks empties the list but keeps the page. onDraw does
 * nothing until blocks, a page with positive size and a positive image view size are all present.
 */
package com.xh.aistudy.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

import com.xh.aistudy.bean.Block
import com.xh.aistudy.bean.Page

/**
 * 用于在截图上绘制 block bbox 的 View
 */
class BlockDebugView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val paint = Paint().apply {
        color = Color.RED
        style = Paint.Style.STROKE
        strokeWidth = 2f
        isAntiAlias = true
    }

    private val textPaint = Paint().apply {
        color = Color.RED
        textSize = 30f
        isAntiAlias = true
    }

    private var blocks: List<Block> = emptyList()
    private var page: Page? = null
    /**
     * These sizes only gate drawing; the actual scaling uses this view's own width and height.
     */
    private var imageViewWidth: Int = 0
    private var imageViewHeight: Int = 0

    fun setBlocks(blocks: List<Block>, page: Page, imageViewWidth: Int, imageViewHeight: Int) {
        this.blocks = blocks
        this.page = page
        this.imageViewWidth = imageViewWidth
        this.imageViewHeight = imageViewHeight
        invalidate()
    }

    fun clearBlocks() {
        this.blocks = emptyList()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        if (blocks.isEmpty()) return

        val page = this.page ?: return

        val pageWidth = page.width
        val pageHeight = page.height

        // Guards against division by zero when computing the scale factors and the aspect ratio.
        if (pageWidth <= 0 || pageHeight <= 0) return
        if (imageViewWidth <= 0 || imageViewHeight <= 0) return

        // 计算图片在 ImageView 中的实际绘制区域
        val drawRect = calculateImageDrawRect()
        // Example: a 1000x2000 page in a 500x800 view gives aspect 0.5 < 0.625, so the page is
        // height-fitted to 400x800 and both scales are 0.4. A bbox of [100,200,300,400] then
        // becomes the rect (40,80)-(120,160).
        val scaleX = drawRect.width() / pageWidth.toFloat()
        val scaleY = drawRect.height() / pageHeight.toFloat()

        for (block in blocks) {
            // Blocks with fewer than four bbox values are skipped silently; any values beyond the
            // fourth are ignored.
            if (block.bboxJson.size >= 4) {
                // bbox_json 格式假设为 [x1, y1, x2, y2]
                val x1 = drawRect.left + block.bboxJson[0] * scaleX
                val y1 = drawRect.top + block.bboxJson[1] * scaleY
                val x2 = drawRect.left + block.bboxJson[2] * scaleX
                val y2 = drawRect.top + block.bboxJson[3] * scaleY

                val rect = RectF(x1, y1, x2, y2)
                canvas.drawRect(rect, paint)

                // 绘制 ID 标签
                canvas.drawText("ID:${block.id}", x1, y1 - 5, textPaint)
            }
        }
    }

    private fun calculateImageDrawRect(): RectF {
        val viewWidth = width.toFloat()
        val viewHeight = height.toFloat()

        val page = this.page ?: return RectF(0f, 0f, viewWidth, viewHeight)
        
        val pageAspect = page.width.toFloat() / page.height

        // The fitted rect is always anchored at (0,0) with no centering offset, so boxes line up
        // only with an image drawn from the top-left corner.
        return if (pageAspect > viewWidth / viewHeight) {
            // 宽适配
            val drawWidth = viewWidth
            val drawHeight = viewWidth / pageAspect
            RectF(0f, 0f, drawWidth, drawHeight)
        } else {
            // 高适配
            val drawHeight = viewHeight
            val drawWidth = viewHeight * pageAspect
            RectF(0f, 0f, drawWidth, drawHeight)
        }
    }
}
