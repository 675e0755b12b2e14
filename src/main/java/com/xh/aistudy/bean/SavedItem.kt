/*
 * Holds one saved entry that Gson reads from snake_case JSON keys, and turns it into a SavedNote.
 * Fields that the entry does not carry, such as user, textbook, chapter, block and page, are
 * filled with zero or null.
 */
package com.xh.aistudy.bean

import com.google.gson.annotations.SerializedName

/**
 * 暂存条目
 */
data class SavedItem(
    val id: Int,
    @SerializedName("saved_type") val savedType: Int,
    @SerializedName("saved_type_name") val savedTypeName: String,
    @SerializedName("save_page_url") val savePageUrl: String? = null,
    @SerializedName("note_content") val noteContent: String? = null,
    @SerializedName("question_snapshot") val questionSnapshot: String?,
    @SerializedName("answer_snapshot") val answerSnapshot: String? = null,
    @SerializedName("created_at") val createdAt: String?
) {
    /**
     * 转为 SavedNote
     */
    fun toSavedNote(): SavedNote {
        // 问答类型（savedType == 2）以自身 id 作为会话 ID
        val isQa = savedType == 2
        // The content uses the question snapshot, then the note content, then an empty string. For
        // example, savedType 2 with id 7 gives qaSessionId 7, while any other type gives null.
        // Both timestamps reuse createdAt.
        return SavedNote(
            id = id,
            userId = 0,
            textbookId = 0,
            chapterId = null,
            blockId = null,
            pageId = null,
            qaSessionId = if (isQa) id else null,
            qaTurnId = null,
            content = questionSnapshot ?: noteContent ?: "",
            questionSnapshot = questionSnapshot,
            answerSnapshot = answerSnapshot,
            createdAt = createdAt ?: "",
            updatedAt = createdAt ?: ""
        )
    }
}
