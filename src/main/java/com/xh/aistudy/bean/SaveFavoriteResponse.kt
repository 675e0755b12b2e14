package com.xh.aistudy.bean

/**
 * 收藏响应 data。
 */
data class SaveFavoriteResponse(
    /** 收藏记录 ID */
    val id: Int,
    /** true=已收藏，false=已取消收藏 */
    val saved: Boolean
)
