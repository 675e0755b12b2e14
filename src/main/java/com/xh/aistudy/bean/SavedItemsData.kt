/*
 * One page of note items, with total count, page number and size.
 */
package com.xh.aistudy.bean

import com.google.gson.annotations.SerializedName

data class SavedItemsData(
    val items: List<NoteItem>,
    val total: Int,
    val page: Int,
    @SerializedName("page_size") val pageSize: Int
)
