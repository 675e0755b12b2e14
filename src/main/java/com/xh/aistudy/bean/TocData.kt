/*
 * Holds a textbook id and chapters; with no SerializedName, the JSON key must read textbookId.
 */
package com.xh.aistudy.bean

data class TocData(
    val textbookId: Int,
    val chapters: List<Chapter>
)
