package com.xh.aistudy.bean

/**
 * 查询笔记 data 字段
 */
data class NoteData(
    /** 笔记列表 */
    val notes: List<SavedNote>,
    /** 总记录数 */
    val total: Int = 0,
    /** 当前页码 */
    val page: Int = 1,
    /** 每页条数 */
    val pageSize: Int = 10
)
