/*
 * Maps a screen selection onto page images shown in a RecyclerView and cuts the selected pixels
 * out of an item view. findPageForSelection picks the visible item whose bounds meet the
 * selection. convertToPageCoordinates rescales the selection into page units, assuming the page
 * image is fitted with its aspect ratio kept and anchored at the top-left. matchBlocks keeps the
 * blocks whose boxes overlap that page rectangle. cropViewFromItemView renders an item view to a
 * bitmap and crops a rectangle given in that view's own coordinates. The class holds no state, so
 * its methods can be called in any order.
 */
package com.xh.aistudy.ui.helper

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.RectF
import android.util.Log
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.xh.aistudy.bean.Block
import com.xh.aistudy.bean.Page

class CropSelectionHelper {
    
    /**
     * 将屏幕坐标系的选区转换为指定页面的坐标系
     */
    fun convertToPageCoordinates(
        screenRect: RectF, 
        imageView: View,
        page: Page
    ): RectF {
        // 获取ImageView的绘制区域（考虑缩放）
        val imageDrawRect = getImageDrawRect(imageView, page)
        
        // 计算缩放比例
        val scaleX = page.width / imageDrawRect.width()
        // For a 2000x1000 page in a 1000x1000 view, the drawn image is 1000x500, so both scales
        // are 2. A selection (100,100,300,200) then maps to (200,200,600,400).
        val scaleY = page.height / imageDrawRect.height()
        
        // 转换坐标
        val pageLeft = (screenRect.left - imageDrawRect.left) * scaleX
        val pageTop = (screenRect.top - imageDrawRect.top) * scaleY
        val pageRight = (screenRect.right - imageDrawRect.left) * scaleX
        val pageBottom = (screenRect.bottom - imageDrawRect.top) * scaleY
        
        // 确保坐标在页面范围内
        return RectF(
            pageLeft.coerceIn(0f, page.width.toFloat()),
            pageTop.coerceIn(0f, page.height.toFloat()),
            pageRight.coerceIn(0f, page.width.toFloat()),
            pageBottom.coerceIn(0f, page.height.toFloat())
        )
    }

    /**
     * 获取ImageView中图片的实际绘制区域
     */
    private fun getImageDrawRect(imageView: View, page: Page): RectF {
        // Reads the view's laid-out size, so it only gives a real area after layout. The image is
        // taken to start at the view's top-left corner.
        val viewWidth = imageView.width.toFloat()
        val viewHeight = imageView.height.toFloat()
        val pageRatio = page.width.toFloat() / page.height.toFloat()
        val viewRatio = viewWidth / viewHeight
        
        // The larger ratio picks the limiting side. A 2:1 page in a 1:1 view fills the width and
        // gets height viewWidth / 2, while a 1:2 page fills the height and gets width viewHeight /
        // 2.
        return if (pageRatio > viewRatio) {
            // 页面更宽，以宽度为准
            val drawHeight = viewWidth / pageRatio
            RectF(0f, 0f, viewWidth, drawHeight)
        } else {
            // 页面更高，以高度为准
            val drawWidth = viewHeight * pageRatio
            RectF(0f, 0f, drawWidth, viewHeight)
        }
    }
    
    /**
     * 根据页面坐标查找匹配的Block
     */
    fun matchBlocks(pageRect: RectF, blocks: List<Block>): List<Block> {
        val matchedBlocks = mutableListOf<Block>()
        
        for (block in blocks) {
            // The first four bbox values are read as left, top, right, bottom in page units.
            // Blocks with shorter boxes are skipped.
            if (block.bboxJson.size >= 4) {
                val blockRect = RectF(
                    block.bboxJson[0].toFloat(),
                    block.bboxJson[1].toFloat(),
                    block.bboxJson[2].toFloat(),
                    block.bboxJson[3].toFloat()
                )
                
                // RectF.intersects needs an overlap of positive area, so a block that only touches
                // the selection's edge is not matched. Matches keep the input order.
                if (RectF.intersects(pageRect, blockRect)) {
                    matchedBlocks.add(block)
                }
            }
        }
        
        return matchedBlocks
    }
    
    /**
     * 判断选区属于哪个页面
     */
    fun findPageForSelection(
        selectionRect: RectF, 
        recyclerView: RecyclerView,
        adapter: RecyclerView.Adapter<*>
    ): Int {
        // Returns NO_POSITION at once for any other layout manager.
        val layoutManager = recyclerView.layoutManager as? LinearLayoutManager 
            ?: return RecyclerView.NO_POSITION
        
        val firstVisible = layoutManager.findFirstVisibleItemPosition()
        val lastVisible = layoutManager.findLastVisibleItemPosition()
        
        // When nothing is visible, both positions are NO_POSITION. That position has no view
        // holder, so the loop skips it and NO_POSITION is returned.
        for (i in firstVisible..lastVisible) {
            val viewHolder = recyclerView.findViewHolderForAdapterPosition(i)
            // Item bounds are relative to the RecyclerView, so selectionRect must be in its
            // coordinates. The first intersecting visible item wins, even when a later one
            // overlaps more.
            val itemView = viewHolder?.itemView ?: continue
            
            val itemRect = RectF(
                itemView.left.toFloat(),
                itemView.top.toFloat(), 
                itemView.right.toFloat(),
                itemView.bottom.toFloat()
            )
            
            if (RectF.intersects(selectionRect, itemRect)) {
                return i
            }
        }
        
        return RecyclerView.NO_POSITION
    }
    
    /**
     * 从itemView截取指定区域的图片
     */
    fun cropViewFromItemView(itemView: View, itemViewRect: RectF): Bitmap? {
        return try {
            // 创建itemView的完整截图
            val itemViewBitmap = createBitmapFromView(itemView)
            
            Log.d("CropDebug", "itemView尺寸: ${itemView.width}x${itemView.height}")
            Log.d("CropDebug", "itemViewBitmap尺寸: ${itemViewBitmap.width}x${itemViewBitmap.height}")
            Log.d("CropDebug", "itemViewRect: left=${itemViewRect.left}, top=${itemViewRect.top}, right=${itemViewRect.right}, bottom=${itemViewRect.bottom}")
            
            // 计算缩放比例（应该都是1，但保险起见）
            val scaleX = itemViewBitmap.width.toFloat() / itemView.width
            val scaleY = itemViewBitmap.height.toFloat() / itemView.height
            
            Log.d("CropDebug", "缩放比例: scaleX=$scaleX, scaleY=$scaleY")
            
            // 转换为bitmap坐标系
            val bitmapLeft = (itemViewRect.left * scaleX).toInt().coerceIn(0, itemViewBitmap.width)
            val bitmapTop = (itemViewRect.top * scaleY).toInt().coerceIn(0, itemViewBitmap.height)
            val bitmapRight = (itemViewRect.right * scaleX).toInt().coerceIn(0, itemViewBitmap.width)
            val bitmapBottom = (itemViewRect.bottom * scaleY).toInt().coerceIn(0, itemViewBitmap.height)
            
            Log.d("CropDebug", "Bitmap截取区域: left=$bitmapLeft, top=$bitmapTop, right=$bitmapRight, bottom=$bitmapBottom")
            
            // An empty or inverted area after clamping yields null, so createBitmap is never
            // called with a zero size.
            if (bitmapLeft < bitmapRight && bitmapTop < bitmapBottom) {
                Bitmap.createBitmap(
                    itemViewBitmap,
                    bitmapLeft,
                    bitmapTop,
                    bitmapRight - bitmapLeft,
                    bitmapBottom - bitmapTop
                )
            } else {
                null
            }
        } catch (e: Exception) {
            Log.e("CropSelectionHelper", "截取ItemView图片失败: ${e.message}", e)
            null
        }
    }
    
    /**
     * 从View创建Bitmap
     */
    private fun createBitmapFromView(view: View): Bitmap {
        // Full view size at four bytes per pixel, so the view must be laid out first.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        
        // 按View的滚动偏移平移canvas
        canvas.translate(-view.scrollX.toFloat(), -view.scrollY.toFloat())
        
        view.draw(canvas)
        return bitmap
    }

}
