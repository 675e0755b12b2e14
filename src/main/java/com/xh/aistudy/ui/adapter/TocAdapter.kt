/*
 * Renders table-of-contents rows whose title size, colour, weight and left indent depend on the
 * item's level, alongside the chapter's start page index. One row can be shown as selected. The
 * selectedPosition setter rebinds the old and new rows, and convert compares each holder's layout
 * position with that value. The last row also gets its bottom margin adjusted.
 */
package com.xh.aistudy.ui.adapter

import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xh.aistudy.R
import com.xh.aistudy.bean.TocItem

class TocAdapter : BaseQuickAdapter<TocItem, BaseViewHolder>(R.layout.item_toc) {

    /**
     * NO_POSITION means nothing is selected. The setter refreshes both the old and new rows so only one
     * shows as selected.
     */
    var selectedPosition: Int = RecyclerView.NO_POSITION
        set(value) {
            val old = field
            field = value
            // NO_POSITION is -1, so these checks skip the refresh when nothing was or will be
            // selected.
            if (old >= 0) {
                notifyItemChanged(old)
            }
            if (value >= 0) {
                notifyItemChanged(value)
            }
        }

    override fun convert(holder: BaseViewHolder, item: TocItem) {
        val tvTitle = holder.getView<TextView>(R.id.tvTocTitle)
        val tvPage = holder.getView<TextView>(R.id.tvTocPage)
        val ctx = holder.itemView.context

        // Indents are 12dp for level 1, 24dp for level 2, and 32dp for any other level, including
        // 0 or negative values. Every branch sets all four styles, so a reused view does not keep
        // another level's look.
        when (item.level) {
            1 -> {
                tvTitle.textSize = 18f
                tvTitle.setTextColor(ctx.getColor(R.color.color_e5000000))
                tvTitle.setTypeface(null, Typeface.BOLD)
                holder.itemView.setPadding(
                    dpToPx(12), dpToPx(12), dpToPx(12), dpToPx(12)
                )
            }

            2 -> {
                tvTitle.textSize = 16f
                tvTitle.setTextColor(ctx.getColor(R.color.color_e5000000))
                tvTitle.setTypeface(null, Typeface.NORMAL)
                holder.itemView.setPadding(
                    dpToPx(24), dpToPx(12), dpToPx(12), dpToPx(12)
                )
            }

            else -> {
                tvTitle.textSize = 14f
                tvTitle.setTextColor(ctx.getColor(R.color.color_b2000000))
                tvTitle.setTypeface(null, Typeface.NORMAL)
                holder.itemView.setPadding(
                    dpToPx(32), dpToPx(12), dpToPx(12), dpToPx(12)
                )
            }
        }

        tvTitle.text = item.chapter.title

        tvPage.visibility = View.VISIBLE
        // The stored index is shown unchanged, so an index of 0 displays as "0".
        tvPage.text = item.chapter.startPageIndex.toString()

        holder.itemView.isSelected = holder.layoutPosition == selectedPosition

        // 最后一项底部增加额外边距，复用到其他项的视图去掉它
        holder.itemView.layoutParams = (holder.itemView.layoutParams as? ViewGroup.MarginLayoutParams)?.apply {
            // The margin is only changed when the layout params are MarginLayoutParams; otherwise
            // null is assigned.
            bottomMargin = if (holder.layoutPosition == data.size - 1) ctx.resources.getDimension(R.dimen.dp_30).toInt() else 0
        }
    }

    /**
     * The result is truncated toward zero. At density 2.75, 12dp gives 33px and 32dp gives 88px.
     */
    private fun dpToPx(dp: Int): Int =
        (dp * context.resources.displayMetrics.density).toInt()
}
