/*
 * Loads page details for the given pages one at a time, from MockData after a 300 ms delay or over
 * HTTP, where requestPageDetail suspends until VisiblePageDetailCallback resumes it with an
 * ApiResult. Each success caches the page's blocks through cacheBlocks and posts the page to
 * _pageDetailLiveData, while failures and exceptions post a message to _errorLiveData.
 */
package com.xh.aistudy.viewmodel

import com.xh.aistudy.bean.PageDetailRes
import com.xh.aistudy.mock.MockData
import com.xh.common.base.ApiResult
import com.xh.xhcore.common.http.strategy.xh.request.XHRequestProxy
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * 依次加载指定页面的详情，缓存 blocks 并发布到 _pageDetailLiveData
 */
internal suspend fun StudyAgentViewModel.fetchPageDetails(
    pageIndices: List<Int>,
    textbookId: Int
) {
    // Pages are requested sequentially, so a slow page delays every later one in the list.
    for (pageIndex in pageIndices) {
        try {
            val result = if (useMockData) {
                delay(300)
                mockPageDetailResult(pageIndex)
            } else {
                requestPageDetail("${baseUrl}/api/v1/textbooks/$textbookId/pages/$pageIndex")
            }

            // Error results are not cached but reported, and an exception skips only this page
            // while the loop goes on; cancellation ends the loop.
            if (result is ApiResult.Success) {
                result.data.data?.let { pageDetail ->
                    cacheBlocks(pageDetail.pageIndex, pageDetail.blocks ?: emptyList())
                }
                // This is posted even when data is null, so observers can receive null.
                _pageDetailLiveData.postValue(result.data.data)
            } else if (result is ApiResult.Error) {
                _errorLiveData.postValue("请求失败: ${result.code} - ${result.message}")
            }
        } catch (e: CancellationException) {
            // CancellationException is an Exception, so it must be rethrown before the general
            // catch, or cancelling would be swallowed and the loop would continue.
            throw e
        } catch (e: Exception) {
            _errorLiveData.postValue("网络请求异常: ${e.message}")
        }
    }
}

private suspend fun requestPageDetail(url: String): ApiResult<PageDetailRes> {
    // The suspended caller gets whatever ApiResult the callback resumes with.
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

/**
 * A page missing from MockData becomes Error(404), which the loop reports like a server error.
 */
private fun mockPageDetailResult(pageIndex: Int): ApiResult<PageDetailRes> {
    val mockData = MockData.getMockPageDetail(pageIndex)
    return if (mockData != null) {
        ApiResult.Success(mockData)
    } else {
        ApiResult.Error(404, "Page not found")
    }
}
