/*
 * Binds SavedNote items into note rows and keeps two pieces of UI state shared by all rows. One is
 * a delete mode, toggled by long-pressing any row, that shows or hides every row's delete icon.
 * The other is a single selected position that marks one row as selected. Tapping a delete icon
 * sends that item with ACTION_DELETE_NOTE through ContextManager.instance.sendMsg.
 */
package com.xh.aistudy.ui.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.company.orderfood.manager.ContextManager
import com.xh.aistudy.R
import com.xh.aistudy.bean.SavedNote

class NoteAdapter : BaseQuickAdapter<SavedNote, BaseViewHolder>(R.layout.item_note), LoadMoreModule {
    var isDeleteMode = false
        set(value) {
            field = value
            // A full refresh is needed because every row's delete-icon visibility changes at once.
            notifyDataSetChanged()
        }
    var selectedPosition = RecyclerView.NO_POSITION
    set(value) {
        // Only the old and new rows are redrawn, and negative positions such as NO_POSITION are
        // skipped; moving from 2 to 5 redraws rows 2 and 5.
        val previousPosition = field
        field = value
        if (previousPosition >= 0) {
            notifyItemChanged(previousPosition)
        }
        if (value >= 0) {
            notifyItemChanged(value)
        }
    }

    override fun convert(holder: BaseViewHolder, item: SavedNote) {
        holder.getView<TextView>(R.id.tvNoteContent).text = item.displayContent
        holder.getView<TextView>(R.id.tvNoteSource).text = item.getSourceLabel()
        holder.getView<TextView>(R.id.tvNoteDate).text = item.getDisplayDate()
        holder.itemView.isSelected = holder.layoutPosition == selectedPosition
        val ivDelete = holder.getView<ImageView>(R.id.iv_delete)
        ivDelete.visibility = if (isDeleteMode) View.VISIBLE else View.GONE
        // The listener is set again on each bind, and returning true consumes the long press.
        holder.itemView.setOnLongClickListener {
            isDeleteMode = !isDeleteMode
            true
        }
        ivDelete.setOnClickListener { ContextManager.instance.sendMsg(ACTION_DELETE_NOTE,item) }
    }

    companion object {
        const val ACTION_DELETE_NOTE = "action_delete_note"
    }
}
