/*
 * Holds a textbook id, the last page index and the study time in seconds, each under a snake_case
 * JSON key.
 */
package com.xh.aistudy.bean

import com.google.gson.annotations.SerializedName

data class TextbookExitData(
    @SerializedName("textbook_id")
    val textbookId: Int,
    @SerializedName("last_page_index")
    val lastPageIndex: Int,
    @SerializedName("study_duration_seconds")
    val studyDurationSeconds: Int
)
