/*
 * Chapter in a textbook outline: parentId is nullable, and children nests further Chapters,
 * defaulting to an empty list when constructed in Kotlin.
 */
package com.xh.aistudy.bean

import com.google.gson.annotations.SerializedName

data class Chapter(
    val id: Int,
    @SerializedName("textbook_id") val textbookId: Int,
    @SerializedName("parent_id") val parentId: Int?,
    val title: String,
    @SerializedName("sort_order") val sortOrder: Int,
    @SerializedName("start_page_index") val startPageIndex: Int,
    val children: List<Chapter>? = emptyList()
)
