/*
 * Represents a saved study note whose nullable source IDs decide how it is shown: a null
 * qaSessionId marks a page reading note, otherwise it came from a Q&A turn. Set textbookName
 * before calling initDisplayContent, which builds displayContent from it or from the question
 * snapshot.
 */
package com.xh.aistudy.bean

data class SavedNote(
    /**
     * 笔记ID
     */
    val id: Int,
    /**
     * 用户ID
     */
    val userId: Int,
    /**
     * 教材ID
     */
    val textbookId: Int,
    /**
     * 章节ID
     */
    val chapterId: Int?,
    /**
     * 页码ID
     */
    val pageId: Int?,
    /**
     * 页面内容区块ID
     */
    val blockId: Int?,
    /**
     * 问答会话ID
     */
    val qaSessionId: Int?,
    /**
     * 问答轮次ID
     */
    val qaTurnId: Int?,
    /**
     * 笔记内容（用户编辑）
     */
    val content: String,
    /**
     * 提问快照
     */
    val questionSnapshot: String?,
    /**
     * 回答快照
     */
    val answerSnapshot: String?,
    /**
     * 创建时间
     */
    val createdAt: String,
    /**
     * 更新时间
     */
    val updatedAt: String
) {
    /**
     * 所属教材名称
     */
    var textbookName = ""
    /**
     * 需要显示的笔记内容
     */
    var displayContent = ""
    /**
     * 已下载的内容
     */
    var downloadedContent = ""

    fun initDisplayContent(){
        // qaSessionId为空说明不是来源于问答，因此加上 “第 XX 页的阅读笔记” 的模版字样
        displayContent = if (qaSessionId == null) {
            "《${textbookName}》第 ${pageId} 页的阅读笔记"
        } else {
            // A Q&A note with no question snapshot gets an empty display string.
            questionSnapshot ?: ""
        }
    }

    /**
     * 获取笔记来源标签
     */
    fun getSourceLabel(): String {
        val sb = StringBuilder()
        sb.append("来源：")
        // Q&A takes priority over a page, so a note with both a qaSessionId and pageId 12 is
        // labelled AI答疑.
        sb.append(if (qaSessionId != null) {
            "AI答疑"
        } else if (pageId != null) {
            "教材第${pageId}页"
        } else {
            "其他"
        })
        return sb.toString()
    }

    /**
     * 获取笔记日期
     */
    fun getDisplayDate(): String {
        return try {
            // Keeps the text before the first space; a value with no space comes back whole,
            // because split then yields one element.
            createdAt.split(" ")[0]
        } catch (e: Exception) {
            createdAt
        }
    }
}
