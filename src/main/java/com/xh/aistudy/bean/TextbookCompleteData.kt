package com.xh.aistudy.bean

import com.google.gson.annotations.SerializedName

/**
 * Gson maps the snake_case JSON keys through the annotations.
 */
data class TextbookCompleteData(
    @SerializedName("textbook_id")
    val textbookId: Int,

    @SerializedName("learning_status")
    val learningStatus: Int,

    @SerializedName("learning_status_label")
    val learningStatusLabel: String,

    /** 上次阅读页 */
    @SerializedName("last_page_index")
    val lastPageIndex: Int,

    @SerializedName("max_read_page_index")
    val maxReadPageIndex: Int,

    @SerializedName("progress_percent")
    val progressPercent: Int
)
