package com.xh.aistudy.bean

/**
 * 保存笔记请求体
 */
data class SaveNoteRequest(
    val chapterId: Int?,
    val pageId: Int?,
    val blockId: Int?,
    val qaSessionId: Int?,    // 所属会话ID
    val qaTurnId: Int?,       // 所属轮次ID
    val content: String,
    val questionSnapshot: String?,
    val answerSnapshot: String?
)
