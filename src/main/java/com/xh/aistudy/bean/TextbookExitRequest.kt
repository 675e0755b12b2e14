/*
 * Builds the exit request body: a page index, plus a session id that defaults to null.
 */
package com.xh.aistudy.bean

import com.google.gson.annotations.SerializedName

data class TextbookExitRequest(
    @SerializedName("page_index")
    val pageIndex: Int,

    @SerializedName("qa_session_id")
    val qaSessionId: Int? = null
)
