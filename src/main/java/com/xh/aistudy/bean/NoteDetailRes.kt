package com.xh.aistudy.bean

/**
 * 获取单条笔记详情顶层响应
 */
class NoteDetailRes(
    val data: NoteDetailData?
) : BaseResponse()
