/*
 * Holds a page's text, image URL and size from snake_case JSON; each field is null when its key is
 * absent.
 */
package com.xh.aistudy.bean

import com.google.gson.annotations.SerializedName

data class PageContent(
    @SerializedName("raw_text")
    val rawText: String?,
    @SerializedName("page_image_url")
    val pageImageUrl: String?,
    val width: Int?,
    val height: Int?
)
