/*
 * Carries one page position with optional chapter bounds and page count, the page content, blocks,
 * saved items and question-answer session data; Gson maps each snake_case JSON key to its
 * camelCase field.
 */
package com.xh.aistudy.bean

import com.google.gson.annotations.SerializedName

/**
 * Since qaTurns is typed List<Any>, Gson yields its elements as generic maps, lists or primitives,
 * so callers must cast them.
 */
data class TextbookEnterData(
    val title: String?,
    @SerializedName("page_index")
    val pageIndex: Int,
    @SerializedName("chapters_start_page_index")
    val chaptersStartPageIndex: Int? = null,
    @SerializedName("chapters_end_page_index")
    val chaptersEndPageIndex: Int? = null,
    @SerializedName("total_page_count")
    val totalPageCount: Int? = null,
    val page: PageContent?,
    val blocks: List<Block>?,
    @SerializedName("saved_items")
    val savedItems: List<SavedItem>? = null,
    @SerializedName("qa_session")
    val qaSession: QaSession? = null,
    @SerializedName("qa_turns")
    val qaTurns: List<Any>? = null
)
