/*
 * Pushes local handwriting changes to the server page by page. A non-empty stroke that differs
 * from the page's last known server copy is uploaded. A page emptied locally whose server copy was
 * non-empty has its note deleted by id. Other pages are skipped. syncAllNotes walks a given page
 * list, while saveVisibleNotes walks an adapter position range and also writes the saved id and
 * stroke back onto the page. Both dismiss the caller's progress dialog and toast a result on the
 * UI thread; an exception stops the loop and shows an error toast instead.
 */
package com.xh.aistudy.ui

import android.app.ProgressDialog
import android.util.Log
import android.widget.Toast

import com.xh.aistudy.bean.Page
import com.xh.common.base.ApiResult

/**
 * 同步所有有变化的页面笔记（带进度对话框）
 */
internal suspend fun StudyAgentActivity.syncAllNotes(
    pages: List<Page>,
    progressDialog: ProgressDialog
) {
    // The dialog is dismissed on both the normal path and the exception path, so the caller only
    // has to show it before calling.
    try {
        var successCount = 0
        var failCount = 0
        for (page in pages) {
            val currentStroke = getPageStrokeData(page)
            // A null rawStroke is treated as empty. A never-synced page with strokes is therefore
            // uploaded, and one with no strokes is left alone.
            val rawStroke = page.rawStroke ?: ""
            if (currentStroke.isNotEmpty() && currentStroke != rawStroke) {
                val result = mViewModel.uploadPageNoteSuspend(mTextbookId, page.pageIndex, currentStroke)
                if (result is ApiResult.Success) {
                    successCount++
                } else {
                    failCount++
                    Log.e("StudyAgentActivity", "上传笔记失败: ${(result as? ApiResult.Error)?.message}")
                }
            } else if (currentStroke.isEmpty() && rawStroke.isNotEmpty()) {
                // Deletion needs the server note id. A page without one is only logged and is
                // counted neither as a success nor as a failure.
                val noteId = page.noteId
                if (noteId != null) {
                    val result = mViewModel.deleteNote(mTextbookId, noteId)
                    if (result is ApiResult.Success) {
                        // The deleted note is also dropped from the note adapter's data, so the
                        // note list no longer holds it.
                        mNoteAdapter.data.removeAll { it.id == noteId }
                        successCount++
                        Log.i("StudyAgentActivity", "已删除第 ${page.pageIndex} 页的笔记")
                    } else {
                        failCount++
                        Log.e("StudyAgentActivity", "删除笔记失败: ${(result as? ApiResult.Error)?.message}")
                    }
                } else {
                    Log.w("StudyAgentActivity", "待处理：第 ${page.pageIndex} 页无法获取笔记ID")
                }
            }
        }
        // Dialog and toast work is posted with runOnUiThread, so it runs on the main thread
        // whichever thread resumes this coroutine.
        runOnUiThread {
            progressDialog.dismiss()
            val message = buildString {
                append("同步完成")
                if (successCount > 0) append("，已上传 $successCount 页笔记")
                // Upload and delete failures both add to failCount. For example, 2 successes and 1
                // failure give 同步完成，已上传 2 页笔记，1 页待处理（本地为空）.
                if (failCount > 0) append("，$failCount 页待处理（本地为空）")
                // The no-update text appears only when every page was skipped or only lacked a
                // note id.
                if (successCount == 0 && failCount == 0) append("，无更新")
            }
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        }
    } catch (e: Exception) {
        // An exception ends the loop early, and the counts gathered so far are not shown.
        runOnUiThread {
            progressDialog.dismiss()
            Toast.makeText(this, "同步失败: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
}

/**
 * 保存当前可见页面的笔记（一次性保存所有页面）
 * @param firstVisible 第一个可见页面的位置
 * @param lastVisible 最后一个可见页面的位置
 * @param progressDialog 进度对话框
 */
internal suspend fun StudyAgentActivity.saveVisibleNotes(firstVisible: Int, lastVisible: Int, progressDialog: ProgressDialog) {
    try {
        var successCount = 0
        var failCount = 0
        val failMessages = StringBuilder()
        // The range includes both ends, and positions past the adapter data stop the loop. For
        // example, 3..5 with 5 pages handles positions 3 and 4, then breaks.
        for (position in firstVisible..lastVisible) {
            if (position >= mAdapter.data.size) break
            val page = mAdapter.data[position]
            val currentStroke = getPageStrokeData(page)
            val rawStroke = page.rawStroke ?: ""
            if (currentStroke.isNotEmpty() && currentStroke != rawStroke) {
                val result = mViewModel.uploadPageNoteSuspend(mTextbookId, page.pageIndex, currentStroke)
                if (result is ApiResult.Success) {
                    val saved = result.data
                    // The page takes the returned id and new stroke as its server copy only when
                    // the server returns the saved note, so the next save sees it as unchanged. A
                    // null payload still counts as a success.
                    if (saved != null) {
                        page.noteId = saved.id
                        page.rawStroke = currentStroke
                    }
                    successCount++
                    Log.i("StudyAgentActivity", "上传第 ${page.pageIndex} 页笔记成功")
                } else {
                    failCount++
                    failMessages.append("第 ${page.pageIndex} 页保存失败")
                    Log.e("StudyAgentActivity", "上传笔记失败: ${(result as? ApiResult.Error)?.message}")
                }
            } else if (currentStroke.isEmpty() && rawStroke.isNotEmpty()) {
                val noteId = page.noteId
                if (noteId != null) {
                    val result = mViewModel.deleteNote(mTextbookId, noteId)
                    if (result is ApiResult.Success) {
                        mNoteAdapter.data.removeAll { it.id == noteId }
                        successCount++
                        Log.i("StudyAgentActivity", "已删除第 ${page.pageIndex} 页的笔记")
                    } else {
                        failCount++
                        failMessages.append("第 ${page.pageIndex} 页处理失败 ")
                        Log.e("StudyAgentActivity", "删除笔记失败: ${(result as? ApiResult.Error)?.message}")
                    }
                } else {
                    // Unlike in syncAllNotes, a missing note id here counts as a failure and adds
                    // a line to the message.
                    failCount++
                    failMessages.append("第 ${page.pageIndex} 页无法获取笔记ID ")
                    Log.w("StudyAgentActivity", "待处理：第 ${page.pageIndex} 页无法获取笔记ID")
                }
            } else {
                // An unchanged page adds a line to failMessages but is not counted.
                failMessages.append("第 ${page.pageIndex} 页无更新")
            }
        }
        runOnUiThread {
            progressDialog.dismiss()
            val resultMessage = buildString {
                if (successCount > 0) append("已保存当前页面至笔记")
                // failMessages is shown only when nothing succeeded, so a single success hides
                // every failure and no-update line.
                if (isEmpty()) {
                    append(failMessages)
                }
            }
            Toast.makeText(this, resultMessage, Toast.LENGTH_LONG).show()
        }
    } catch (e: Exception) {
        runOnUiThread {
            progressDialog.dismiss()
            Toast.makeText(this, "保存失败: ${e.message}", Toast.LENGTH_SHORT).show()
        }
        // The log line is written from the coroutine itself, after the UI work has been posted.
        Log.e("StudyAgentActivity", "上传可见页笔记异常: ${e.message}")
    }
}
