/*
 * Binds each study page in a list by showing its page image, restoring saved handwriting into a
 * HandWritingView, and, when enabled, overlaying debug blocks. Image loading first checks a local
 * cache. On a miss it shows a placeholder sized to the page, starts a preload, and when the
 * preload finishes it asks for that position to be rebound. Positions where the user drew, or
 * where stroke data was restored, are recorded so that recycling a view first copies its strokes
 * back into the page's strokeData. Only after that is the view cleared for reuse.
 */
package com.xh.aistudy.ui.adapter

import android.util.Log
import android.util.SparseBooleanArray
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xh.aistudy.R
import com.xh.aistudy.bean.Block
import com.xh.aistudy.bean.Page
import com.xh.aistudy.ui.view.BlockDebugView
import com.xh.aistudy.utils.GlideLoadUtil
import com.xh.handwritingtool.weiget.HandWritingToolView
import com.zhitongyunle.xh_handwriting.HandWritingView

/**
 * Both position sets are keyed by adapter layout position rather than by page, and they outlast
 * individual view holders.
 */
class StudyImageAdapter : BaseQuickAdapter<Page, BaseViewHolder>(R.layout.item_study_image) {

    /** 当前 Block Debug 模式是否启用 */
    var isBlockDebugEnabled: Boolean = false

    /** 获取指定页码的 Block 列表的回调（由 Activity 设置） */
    var onGetBlocksForPage: ((pageIndex: Int) -> List<Block>)? = null

    // 记录曾经有过笔迹的位置，以position为key
    private val mEverHadStrokesPositions = SparseBooleanArray()

    // 记录正在加载的图片位置，避免重复预加载
    private val mLoadingPositions = mutableSetOf<Int>()

    fun setToolView(toolView: HandWritingToolView?) {
        this.handWritingToolView = toolView
    }

    /**
     * When set, every HandWritingView bound in convert is passed to bindHandWritingView, so it
     * should be assigned before pages bind.
     */
    var handWritingToolView: HandWritingToolView? = null

    /** 标记指定位置已经被用户书写过 */
    fun markPositionAsHadStrokes(position: Int) {
        // 标记当前位置已经有笔迹
        mEverHadStrokesPositions.put(position, true)
        Log.d("NoteDebug", "标记position有笔迹: position=$position")
    }

    override fun convert(holder: BaseViewHolder, item: Page) {
        // The pen-up and geometry callbacks below capture this value, so they mark the position
        // the holder had at bind time.
        val position = holder.layoutPosition
        val ivPageImage = holder.getView<ImageView>(R.id.ivPageImage)
        val hand = holder.getView<HandWritingView>(R.id.hand_write_view)
        handWritingToolView?.bindHandWritingView(hand)
        val blockDebugView: BlockDebugView? = holder.getView(R.id.blockDebugView)

        Log.d("StudyAgentActivity-list", "bind:${position}-${hand.hashCode()}")

        // 打印debug信息
        Log.d(
            "NoteDebug", "convert被调用: position=$position, pageIndex=${item.pageIndex}, " + "strokeData是否为空=${item.strokeData == null}, " + "strokeData长度=${item.strokeData?.length ?: 0}"
        )

        // 加载图片
        loadImageForPosition(position, item, ivPageImage)

        // 恢复笔迹数据
        restoreStrokeData(holder, item.strokeData)

        // 标记已完成渲染绑定
        holder.isRenderBound = true

        // Block Debug 绘制
        if (isBlockDebugEnabled && blockDebugView != null) {
            // The overlay shows only when debugging is enabled and the layout contains the view;
            // otherwise it is hidden.
            blockDebugView.visibility = View.VISIBLE
            // 等待布局完成后再绘制 Block
            ivPageImage.post {
                // This runs after a post so ivPageImage has been measured; during a first bind its
                // width and height could still be zero. If there is no callback or the list is
                // empty, the overlay is cleared.
                val pageBlocks = onGetBlocksForPage?.invoke(item.pageIndex) ?: emptyList()
                if (pageBlocks.isNotEmpty()) {
                    blockDebugView.setBlocks(pageBlocks, item, ivPageImage.width, ivPageImage.height)
                } else {
                    blockDebugView.clearBlocks()
                }
            }
        } else if (blockDebugView != null) {
            blockDebugView.visibility = View.GONE
        }

        // 监听抬笔事件，标记该位置有笔迹
        hand.setMotionEventCallback { event ->
            if (event.action == MotionEvent.ACTION_UP) {
                //标记该位置有笔迹
                markPositionAsHadStrokes(position)
            }
        }

        // 保存几何图形后同样标记该位置有笔迹
        hand.setGeometryViewListener(object : HandWritingView.IGeometryViewListener {
            // Cancelling a geometry shape does not mark the position as having strokes.
            override fun onCancelGeometry(handWritingView: HandWritingView) {

            }

            override fun onSaveGeometry(handWritingView: HandWritingView) {
                markPositionAsHadStrokes(position)
            }
        })
    }

    /**
     * Only payloads[0] is inspected. A "stroke_update" payload reapplies strokeData without
     * reloading the image or resetting listeners; any other payload does nothing.
     */
    override fun convert(holder: BaseViewHolder, item: Page, payloads: List<Any>) {
        if (payloads.isEmpty()) {
            // 无payload，执行完整的bind
            convert(holder, item)
        } else {
            // 有payload，执行局部刷新
            when (payloads[0]) {
                "stroke_update" -> {
                    // 仅更新笔迹数据，不重新加载图片
                    Log.d(
                        "NoteDebug", "局部刷新笔迹: position=${holder.layoutPosition}, pageIndex=${item.pageIndex}"
                    )
                    restoreStrokeData(holder, item.strokeData)
                }
            }
        }
    }

    /**
     * 恢复笔迹数据到视图
     */
    private fun restoreStrokeData(holder: BaseViewHolder, strokeData: String?) {
        val position = holder.layoutPosition
        val hand = holder.getView<HandWritingView>(R.id.hand_write_view)

        // Null means nothing is restored or marked. An empty string draws nothing but still marks
        // the position, so recycling will copy the view's strokes back.
        if (strokeData != null) {
            if (strokeData.isNotEmpty()) {
                Log.d("NoteDebug", "恢复笔迹: position=$position, strokeData长度=${strokeData.length}")
                hand.restoreToImage(strokeData)
            }
            mEverHadStrokesPositions.put(position, true)
        }
    }

    /**
     * 加载指定位置的图片（优先使用缓存）
     */
    private fun loadImageForPosition(position: Int, page: Page, imageView: ImageView) {
        val imageUrl = page.pageImageUrl

        // 使用 imageView 的 tag 来跟踪当前绑定的 position
        imageView.setTag(R.id.tag_image_url, imageUrl)
        // These tags record what this view should show now. The preload callback compares them,
        // because the view may have been rebound to another page before the load finishes.
        imageView.setTag(R.id.tag_position, position)

        // 先检查缓存
        val isCached = GlideLoadUtil.checkCacheExists(imageUrl)

        if (isCached) {
            // 有缓存，使用标准加载（显示缓存图片）
            Log.d("NoteDebug", "加载缓存图片: position=$position, url=$imageUrl")
            // This loads the cached file path with Glide's own disk cache skipped. The placeholder
            // keeps the page's width-to-height ratio while decoding.
            Glide.with(context)
                .load(getCacheFileForUrl(imageUrl))
                .placeholder(ColorDrawableWithRatio(page.width, page.height))
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(imageView)
        } else {
            // 无缓存，先显示占位图
            Glide.with(context)
                .load(ColorDrawableWithRatio(page.width, page.height))
                .placeholder(ColorDrawableWithRatio(page.width, page.height))
                .into(imageView)

            // 检查是否正在加载中
            if (mLoadingPositions.contains(position)) {
                // A preload already running for this position will request the rebind itself, so a
                // second one is not started.
                Log.d("NoteDebug", "正在加载中，跳过: position=$position")
                return
            }

            // 标记为正在加载
            mLoadingPositions.add(position)

            Log.d("NoteDebug", "开始预加载: position=$position, url=$imageUrl")

            // 开始预加载
            GlideLoadUtil.preloadImage(context, imageUrl) { success, _ ->
                // 移除加载标记
                mLoadingPositions.remove(position)

                // 检查 imageView 的当前绑定是否还是同一个 position
                val currentPosition = imageView.getTag(R.id.tag_position) as? Int
                val currentUrl = imageView.getTag(R.id.tag_image_url) as? String

                // If the view has since been rebound to another position or URL, the result is
                // dropped and the new binding handles its own image.
                if (currentPosition != position || currentUrl != imageUrl) {
                    Log.d("NoteDebug", "预加载完成，但position已变化: position=$position, currentPosition=$currentPosition")
                    return@preloadImage
                }

                Log.d("NoteDebug", "预加载完成，通知刷新: position=$position, success=$success")
                // 通知 adapter 刷新当前位置
                imageView.post {
                    // The rebind runs through convert again, which rechecks the cache and takes
                    // the cached branch once the file is present.
                    notifyItemChanged(position)
                }
            }
        }
    }

    /**
     * 获取指定URL的缓存文件路径
     */
    private fun getCacheFileForUrl(url: String): String? {
        return GlideLoadUtil.getCacheFilePath(url)
    }

    override fun onViewRecycled(holder: BaseViewHolder) {
        super.onViewRecycled(holder)

        val position = holder.layoutPosition
        // layoutPosition can be -1 or beyond the list after items change; in that case nothing is
        // saved or cleared.
        if (position < 0 || position >= data.size) {
            return
        }

        val hand = holder.getView<HandWritingView>(R.id.hand_write_view)

        // 如果当前位置曾经有过笔迹，需要保存数据
        if (mEverHadStrokesPositions.get(position)) {
            // Only marked positions copy hand.strokes into the page, so a later convert can
            // restore them; unmarked pages keep their existing strokeData.
            data[position].strokeData = hand.strokes
            Log.d("NoteDebug", "回收不保存: position=$position, 从未渲染过笔迹")
        }

        // The same HandWritingView will be reused for another page, so its strokes must not carry
        // over.
        hand.clear()
        holder.isRenderBound = false

        // 清除该位置的加载标记（如果正在加载中）
        mLoadingPositions.remove(position)
    }
}

/**
 * 扩展属性：BaseViewHolder 标记视图渲染层数据是否绑定完毕
 */
var BaseViewHolder.isRenderBound: Boolean
    get() = itemView.getTag(R.id.tag_holder_bound_flag) as? Boolean ?: false
    set(value) {
        // The flag is stored as a tag on itemView so it travels with the recycled view; an unset
        // tag reads as false.
        itemView.setTag(R.id.tag_holder_bound_flag, value)
    }
