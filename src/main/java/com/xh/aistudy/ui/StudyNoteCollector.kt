/*
 * Applies each note emitted by the view model flow to the matching page in the reader adapter. A
 * note with a page id and non-empty downloaded content is matched to a page by pageIndex. Its
 * content becomes both the drawn strokes and the server baseline, and only that item is redrawn.
 * Null notes, notes without a page id and empty content are ignored, and a missing page is only
 * logged as an error.
 */
package com.xh.aistudy.ui

import android.util.Log

import com.xh.aistudy.bean.SavedNote

import kotlinx.coroutines.flow.FlowCollector

/**
 * ViewModel数据收集 - 学习笔记
 */
internal class StudyNoteCollector(
    private val activity: StudyAgentActivity
) : FlowCollector<SavedNote?> {
    override suspend fun emit(note: SavedNote?) {
        if (note != null) {
            val pageId = note.pageId
            if (pageId != null) {
                val downloadedContent = note.downloadedContent
                if (downloadedContent.isNotEmpty()) {
                    Log.d("NoteDebug", "收到笔记更新: note.id=${note.id}, pageId=$pageId, downloaded长度=${downloadedContent.length}")
                    // pageId is matched against pageIndex, not list position. For example, pageId
                    // 7 stored at position 2 updates position 2, and -1 means no loaded page has
                    // that index.
                    val targetPosition = activity.mAdapter.data.indexOfFirst { it.pageIndex == pageId }
                    Log.d("NoteDebug", "查找pageIndex结果: pageIndex=$targetPosition, mAdapter.data大小=${activity.mAdapter.data.size}")
                    if (targetPosition >= 0) {
                        // 设置下载的笔迹数据和服务器原始数据
                        activity.mAdapter.data[targetPosition].strokeData = downloadedContent
                        // Setting rawStroke to the same content makes the note sync code treat
                        // this page as unchanged until the user draws.
                        activity.mAdapter.data[targetPosition].rawStroke = downloadedContent
                        activity.mAdapter.data[targetPosition].noteId = note.id
                        Log.d("NoteDebug", "设置笔迹数据: position=$targetPosition, strokeData长度=${downloadedContent.length}")
                        // The "stroke_update" payload is handed to the adapter's bind for this
                        // item, so it can refresh only part of the item instead of rebinding all
                        // of it.
                        activity.mAdapter.notifyItemChanged(targetPosition, "stroke_update")
                    } else {
                        Log.e("NoteDebug", "未找到对应页面: pageId=$pageId")
                    }
                }
            }
        }
    }
}
