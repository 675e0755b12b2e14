/*
 * Maps a saved-note JSON record onto Kotlin fields through Gson SerializedName keys, and converts
 * it into a SavedNote.
 */
package com.xh.aistudy.bean

import com.google.gson.annotations.SerializedName

data class NoteItem(
    val id: Int,
    @SerializedName("textbook_title")
    val textbookTitle: String?,
    @SerializedName("page_index")
    val pageIndex: Int?,
    @SerializedName("qa_session_id")
    val qaSessionId: Int?,
    @SerializedName("qa_turn_id")
    val qaTurnId: Int?,
    @SerializedName("saved_type")
    val savedType: Int,
    @SerializedName("saved_type_name")
    val savedTypeName: String,
    @SerializedName("question_snapshot")
    val questionSnapshot: String?,
    @SerializedName("created_at")
    val createdAt: String?
) {
    /**
     * Arguments are positional, so their order must match SavedNote's constructor. Title,
     * savedType and savedTypeName are not passed, and fixed zeros and nulls fill the other slots.
     * A null snapshot or createdAt becomes an empty string, while the snapshot is also passed once
     * as-is.
     */
    fun toSavedNote() = SavedNote(
        id,
        0,
        0,
        null,
        pageIndex,
        null,
        qaSessionId,
        qaTurnId,
        questionSnapshot ?: "",
        questionSnapshot,
        null,
        createdAt ?: "",
        createdAt ?: ""
    )
}
