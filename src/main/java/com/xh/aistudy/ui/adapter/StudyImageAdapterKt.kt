@file:JvmName("StudyImageAdapterKt")

package com.xh.aistudy.ui.adapter

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xh.aistudy.R

/**
 * 扩展属性：BaseViewHolder 标记视图渲染层数据是否绑定完毕
 */
var BaseViewHolder.isRenderBound: Boolean
    get() = itemView.getTag(R.id.tag_holder_bound_flag) as? Boolean ?: false
    set(value) {
        // Kept as a tag on itemView, so the flag travels with the holder; an unset tag reads as
        // false.
        itemView.setTag(R.id.tag_holder_bound_flag, value)
    }
