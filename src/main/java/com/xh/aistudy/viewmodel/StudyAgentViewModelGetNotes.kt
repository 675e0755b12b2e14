/*
 * Loads one page of saved notes in one of two modes. With a pageSize, the page is posted as
 * NoteData and the pagination is updated. Without one, each note's detail is fetched, contents are
 * downloaded and the next page is requested. Errors go to _errorLiveData.
 */
package com.xh.aistudy.viewmodel

import com.xh.aistudy.bean.NoteData
import com.xh.common.base.ApiResult

/** 笔记 API */
internal suspend fun StudyAgentViewModel.fetchNotes(pageSize: Int?, textbookId: Int, savedType: Int, page: Int) {
    try {
        // 未指定 pageSize 时逐条拉取详情, 下载内容并自动请求后续页
        val isLocalStorage = pageSize == null
        // Local-storage mode pages by 100.
        val actualPageSize = pageSize ?: 100

        when (val result = requestSavedItems(textbookId, savedType, page, actualPageSize)) {
            is ApiResult.Success -> {
                val savedItems = result.data
                val dataPage = savedItems.data
                val noteItems = dataPage?.items ?: emptyList()
                val rawNotes = if (isLocalStorage) {
                    noteItems.map { noteItem ->
                        val detail = fetchNoteDetail(textbookId, noteItem.id)
                        // Uses the list item when the detail request returns null.
                        detail?.toSavedNote() ?: noteItem.toSavedNote()
                    }
                } else {
                    noteItems.map { it.toSavedNote() }
                }
                rawNotes.forEach { savedNote ->
                    savedNote.textbookName = textbookName
                    savedNote.initDisplayContent()
                }
                // Missing paging fields fall back to 0 and the requested page and size.
                val total = dataPage?.total ?: 0
                val currentPage = dataPage?.page ?: page
                val responsePageSize = dataPage?.pageSize ?: actualPageSize
                if (isLocalStorage) {
                    downloadNoteContents(rawNotes)
                    // For example, page 2 with size 100 and total 250 gives 200 < 250, so page 3
                    // is requested; page 3 gives 300, so paging stops.
                    if (page * actualPageSize < total) {
                        getNotes(textbookId, savedType, page + 1, null)
                    }
                } else {
                    updateNotePagination(total, currentPage, responsePageSize)
                    _noteLiveData.postValue(NoteData(rawNotes, total, currentPage, responsePageSize))
                }
            }
            is ApiResult.Error -> {
                _errorLiveData.postValue("获取笔记失败: ${result.code} - ${result.message}")
            }
        }
    } catch (e: Exception) {
        _errorLiveData.postValue("笔记请求异常: ${e.message}")
    }
}
