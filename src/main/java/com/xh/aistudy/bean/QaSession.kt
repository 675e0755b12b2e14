package com.xh.aistudy.bean

import com.google.gson.annotations.SerializedName

/**
 * AI 答疑会话模型
 */
data class QaSession(
    /** 会话 ID */
    val id: Int,
    /** 用户 ID */
    @SerializedName("user_id") val userId: Int,
    /** 教材 ID */
    @SerializedName("textbook_id") val textbookId: Int,
    /** 章节 ID */
    @SerializedName("chapter_id") val chapterId: Int,
    /** 页面 ID */
    @SerializedName("page_id") val pageId: Int,
    /** 块 ID（可为 null） */
    @SerializedName("block_id") val blockId: Int?,
    /** 会话标题 */
    val title: String,
    /** 创建时间 */
    @SerializedName("created_at") val createdAt: String?,
    /** 更新时间 */
    @SerializedName("updated_at") val updatedAt: String?
)
