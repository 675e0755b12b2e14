/*
 * Describes one page with a default for every field, so it can be built with no arguments; only
 * the stroke and note fields are mutable.
 */
package com.xh.aistudy.bean

data class Page(
    val id: Int = 0,
    val textbookId: Int = 0,
    val chapterId: Int? = null,
    val pageIndex: Int = 0,
    val printedPageNo: Int = 0,
    val rawText: String = "",
    val pageImageUrl: String = "",
    val width: Int = 0,
    val height: Int = 0,
    var strokeData: String? = null,
    var noteId: Int? = null,
    var rawStroke: String? = null
)
