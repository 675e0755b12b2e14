/*
 * Resolves each note's content URL to text, calling downloadFile only when no cached file exists.
 * It then stores the text on the note and emits the note on the view model's update flow.
 */
package com.xh.aistudy.viewmodel

import android.util.Log
import com.xh.aistudy.bean.SavedNote
import com.xh.common.base.ApiResult
import java.io.File

// 下载笔记内容的辅助方法
suspend fun StudyAgentViewModel.downloadNoteContents(httpNotes: List<SavedNote>, cacheDir: File) {
    val cacheDirNote = File(cacheDir, "note_content_cache")  // 内容缓存目录
    
    // 遍历每个笔记
    // Notes are handled one at a time. A failure on one note is logged, and the loop goes on to
    // the next.
    httpNotes.forEach { note ->
        try {
            val contentUrl = note.content
            if (!cacheDirNote.exists()) {
                cacheDirNote.mkdirs()
            }
            
            // 生成缓存文件名
            val contentHash = contentUrl.hashCode().toString(16)
            val cacheFile = File(cacheDirNote, "${contentHash}.txt")
            
            // 下载内容到缓存
            val fileContent: String
            if (cacheFile.exists()) {
                fileContent = cacheFile.readText()
            } else {
                val downloadResult = downloadFile(contentUrl, cacheFile.absolutePath)
                if (downloadResult is ApiResult.Success) {
                    // The downloaded text is read back from the cache file, not taken from the
                    // result.
                    fileContent = cacheFile.readText()
                } else {
                    Log.e("StudyAgentViewModel", "下载笔记内容失败: ${note.content}, ${(downloadResult as ApiResult.Error).message}")
                    // This ends only this note's iteration. Later notes are still processed, and
                    // nothing is emitted for this one.
                    return@forEach
                }
            }
            
            note.downloadedContent = fileContent
            Log.d("NoteDebug", "下载完成: note.id=${note.id}, pageId=${note.pageId}, 准备通知UI")
            
            // 发射笔记更新事件
            _noteUpdatedFlow.emit(note)
        } catch (e: Exception) {
            Log.e("StudyAgentViewModel", "处理笔记内容失败: ${note.content}", e)
        }
    }
}
