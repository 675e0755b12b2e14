/*
 * Preloads blocks for the visible pages in order, skipping any page already in blocksCache. Each
 * page comes either from MockData after a 300 ms delay or over HTTP through
 * requestVisiblePageDetail. Results only fill the cache via cacheBlocks and are logged, and
 * nothing is posted to LiveData, so failures are not shown to the UI.
 */
package com.xh.aistudy.viewmodel

import android.util.Log
import com.xh.aistudy.bean.PageDetailRes
import com.xh.aistudy.mock.MockData
import com.xh.common.base.ApiResult
import com.xh.xhcore.common.http.strategy.xh.request.XHRequestProxy
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * 异步加载可视区域的页面内容，已缓存的页面跳过
 */
internal suspend fun StudyAgentViewModel.fetchVisiblePagesDetail(
    visiblePageIndices: List<Int>,
    textbookId: Int
) {
    for (index in visiblePageIndices) {
        // Repeated calls only fetch what is missing: for [3, 4, 5] with page 4 cached, only pages
        // 3 and 5 are requested.
        if (blocksCache.containsKey(index)) {
            continue
        }
        try {
            val result = if (useMockData) {
                delay(300)
                mockVisiblePageDetailResult(index)
            } else {
                // Unlike fetchPageDetails, this URL also sends mUserId as external_user_id.
                requestVisiblePageDetail("${baseUrl}/api/v1/textbooks/$textbookId/pages/$index?external_user_id=$mUserId")
            }

            if (result is ApiResult.Success) {
                // When data is null nothing is cached, so this page is requested again on the next
                // call.
                val pageDetail = result.data.data
                if (pageDetail != null) {
                    // The cache key comes from the response's pageIndex, not the loop's index.
                    cacheBlocks(pageDetail.pageIndex, pageDetail.blocks ?: emptyList())
                    Log.d("StudyAgentViewModel", "预加载页面 $index 的blocks成功，数量: ${pageDetail.blocks?.size ?: 0}")
                }
            } else if (result is ApiResult.Error) {
                Log.e("StudyAgentViewModel", "预加载页面 $index 的blocks失败: ${result.code} - ${result.message}")
            }
        } catch (e: Exception) {
            Log.e("StudyAgentViewModel", "预加载页面 $index 异常: ${e.message}")
        }
    }
}

/**
 * The request setup matches requestPageDetail, and only the URL passed in differs.
 */
private suspend fun requestVisiblePageDetail(url: String): ApiResult<PageDetailRes> {
    return suspendCancellableCoroutine { continuation ->
        val type = VisiblePageDetailType().getType()
        val requestProxy = XHRequestProxy.createOkHttp()
        requestProxy.setServerType("")
        requestProxy.setUrl(url)
        requestProxy.setMethod("GET")
        requestProxy.setExchangeToMainThread(false)

        val callback = VisiblePageDetailCallback(type, continuation)
        requestProxy.setCallback(callback)
        requestProxy.request()
    }
}

private fun mockVisiblePageDetailResult(index: Int): ApiResult<PageDetailRes> {
    val mockData = MockData.getMockPageDetail(index)
    return if (mockData != null) {
        ApiResult.Success(mockData)
    } else {
        ApiResult.Error(404, "Page not found")
    }
}
