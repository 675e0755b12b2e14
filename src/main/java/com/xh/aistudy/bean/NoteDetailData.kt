package com.xh.aistudy.bean

import com.google.gson.annotations.SerializedName

/**
 * 单条笔记详情 data 字段
 */
data class NoteDetailData(
    val id: Int,
    @SerializedName("user_id")
    val userId: Int,
    @SerializedName("textbook_id")
    val textbookId: Int,
    @SerializedName("chapter_id")
    val chapterId: Int?,
    @SerializedName("page_id")
    val pageId: Int?,
    @SerializedName("page_index")
    val pageIndex: Int?,
    @SerializedName("block_id")
    val blockId: Int?,
    @SerializedName("qa_session_id")
    val qaSessionId: Int?,
    @SerializedName("qa_turn_id")
    val qaTurnId: Int?,
    @SerializedName("saved_type")
    val savedType: Int,
    @SerializedName("saved_type_name")
    val savedTypeName: String,
    @SerializedName("note_content")
    val noteContent: String,
    @SerializedName("question_snapshot")
    val questionSnapshot: String?,
    @SerializedName("answer_snapshot")
    val answerSnapshot: String?,
    @SerializedName("created_at")
    val createdAt: String,
    @SerializedName("updated_at")
    val updatedAt: String
) {
    /** 转换为 SavedNote（不含 pageId、savedType、savedTypeName） */
    fun toSavedNote(): SavedNote = SavedNote(
        id = id,
        userId = userId,
        textbookId = textbookId,
        chapterId = chapterId,
        pageId = pageIndex,
        blockId = blockId,
        qaSessionId = qaSessionId,
        qaTurnId = qaTurnId,
        content = noteContent,
        questionSnapshot = questionSnapshot,
        answerSnapshot = answerSnapshot,
        createdAt = createdAt,
        updatedAt = updatedAt
    )
}
