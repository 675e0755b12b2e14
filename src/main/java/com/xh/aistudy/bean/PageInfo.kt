package com.xh.aistudy.bean

/**
 * 单页信息
 */
data class PageInfo(
    val page_index: Int,
    val page_image_url: String,
    val width: Int,
    val height: Int
)
