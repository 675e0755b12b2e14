package com.xh.aistudy.bean

/**
 * 删除操作 data 字段
 */
data class DeleteData(
    /** 被删除的记录 ID */
    val id: Int,
    /** 是否删除成功 */
    val deleted: Boolean
)
