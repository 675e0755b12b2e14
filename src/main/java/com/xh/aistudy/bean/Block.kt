/*
 * Gson model of one content block: its ordering key, text, image URL and a bounding box held as an
 * integer list.
 */
package com.xh.aistudy.bean

import com.google.gson.annotations.SerializedName

data class Block(
    val id: Int,
    @SerializedName("sort_order") val sortOrder: Int,
    val content: String,
    @SerializedName("image_url") val imageUrl: String,
    @SerializedName("bbox_json") val bboxJson: List<Int>
)
