package com.xh.aistudy.viewmodel

import android.graphics.Bitmap
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.tencent.mmkv.MMKV
import com.xh.aistudy.bean.AssetItem
import com.xh.aistudy.bean.Block
import com.xh.aistudy.bean.BlockAssetItem
import com.xh.aistudy.bean.BlockAssetsData
import com.xh.aistudy.bean.BlockAssetsRequest
import com.xh.aistudy.bean.BlockAssetsRes
import com.xh.aistudy.bean.DeleteData
import com.xh.aistudy.bean.DeleteRes
import com.xh.aistudy.bean.FavoriteRes
import com.xh.aistudy.bean.NoteData
import com.xh.aistudy.bean.NoteDetailData
import com.xh.aistudy.bean.NoteDetailRes
import com.xh.aistudy.bean.PageContent
import com.xh.aistudy.bean.PageDetailData
import com.xh.aistudy.bean.PageDetailRes
import com.xh.aistudy.bean.PageInfo
import com.xh.aistudy.bean.PageRes
import com.xh.aistudy.bean.SaveFavoriteRequest
import com.xh.aistudy.bean.SaveFavoriteResponse
import com.xh.aistudy.bean.SavedItemsRes
import com.xh.aistudy.bean.SavedNote
import com.xh.aistudy.bean.SimulationResult
import com.xh.aistudy.bean.TextbookCompleteData
import com.xh.aistudy.bean.TextbookCompleteRes
import com.xh.aistudy.bean.TextbookEnterData
import com.xh.aistudy.bean.TextbookEnterRes
import com.xh.aistudy.bean.TextbookExitData
import com.xh.aistudy.bean.TextbookExitRequest
import com.xh.aistudy.bean.TextbookExitRes
import com.xh.aistudy.bean.TocData
import com.xh.aistudy.bean.TocDataRes
import com.xh.aistudy.mock.MockData
import com.xh.common.app.AppConfig
import com.xh.common.base.ApiResult
import com.xh.common.base.BaseVM
import com.xh.common.manager.UserManager
import com.xh.common.utils.Urltrans
import java.io.File
import java.io.FileOutputStream
import kotlin.coroutines.resume
import kotlin.random.Random
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

class StudyAgentViewModel : BaseVM() {

    /**
     * Every request method checks this flag. When it is true, the response is built in place after
     * a 300–500 ms delay and no request is sent. It is internal so that other code in the module
     * can switch it.
     */
    internal var useMockData : Boolean = false

    /**
     * The backing fields marked internal rather than private can be posted to by code elsewhere in
     * this module, not only by the methods below.
     */
    internal val _pageDetailLiveData = MutableLiveData<PageDetailData?>()
    val pageDetailLiveData: LiveData<PageDetailData?> = _pageDetailLiveData

    internal val _errorLiveData = MutableLiveData<String?>()
    val errorLiveData: LiveData<String?> = _errorLiveData

    private val _tocLiveData = MutableLiveData<TocData?>()
    val tocLiveData: LiveData<TocData?> = _tocLiveData

    internal val _noteLiveData = MutableLiveData<NoteData?>()
    val noteLiveData: LiveData<NoteData?> = _noteLiveData

    /**
     * This flow is created with no replay and no buffer. A note emitted while nothing is
     * collecting is dropped, and emit suspends until every active collector has taken the value.
     */
    internal val _noteUpdatedFlow = MutableSharedFlow<SavedNote>()
    val noteUpdatedFlow: SharedFlow<SavedNote> = _noteUpdatedFlow.asSharedFlow()

    private val _noteDetailLiveData = MutableLiveData<NoteDetailData?>()
    val noteDetailLiveData: LiveData<NoteDetailData?> = _noteDetailLiveData

    var textbookName: String = ""

    /**
     * Note pagination state. It is changed only by resetNotePagination, loadMoreNotes and
     * updateNotePagination, and it is read through the getters below.
     */
    private var mNoteTotal = 0

    /**
     * This counter starts at 1. loadMoreNotes advances it before sending the request, so it always
     * holds the last page that was requested.
     */
    private var mNoteCurrentPage: Int = 1

    private val mNotePageSize: Int = 10

    private var mNoteHasMore: Boolean = true

    private val _allPagesLiveData = MutableLiveData<List<PageInfo>?>()
    val allPagesLiveData: LiveData<List<PageInfo>?> = _allPagesLiveData

    private val _enterTextbookPageIndexLiveData = MutableLiveData<Int?>()
    val enterTextbookPageIndexLiveData: LiveData<Int?> = _enterTextbookPageIndexLiveData

    /**
     * Observers receive a copy of blocksCache made with toMap, so later changes to the cache do
     * not alter a map they already received.
     */
    private val _blocksCacheLiveData = MutableLiveData<Map<Int, List<Block>>>()
    val blocksCacheLiveData: LiveData<Map<Int, List<Block>>> = _blocksCacheLiveData

    /**
     * The cache is keyed by page index. getPageDetail, enterTextbook and any module code that
     * calls cacheBlocks all fill it.
     */
    internal val blocksCache = mutableMapOf<Int, List<Block>>()
    /**
     * Posting null lets the observer treat the resume index as a one-time event and clear it after
     * it has navigated.
     */
    fun clearEnterTextbookPageIndex() {
        _enterTextbookPageIndexLiveData.postValue(null)
    }
    /**
     * Fetches one page in its own coroutine. It fills the block cache and then posts the page to
     * pageDetailLiveData. When useMockData is set and the page is unknown, the result is a local
     * 404 error.
     */
    fun getPageDetail(textbookId: Int, pageIndex: Int) {
        viewModelScope.launch {
            try {
                val result = if (useMockData) {
                    delay(500)
                    val mockResponse = MockData.getMockPageDetail(pageIndex)
                    if (mockResponse != null) {
                        ApiResult.Success(mockResponse)
                    } else {
                        ApiResult.Error(404, "Page not found")
                    }
                } else {
                    get<PageDetailRes>("$baseUrl/api/v1/textbooks/${textbookId}/pages/${pageIndex}")
                }
                if (result is ApiResult.Success) {
                    // The cache key is the pageIndex from the response, not the requested index. A
                    // missing block list is stored as an empty list, so the page still counts as
                    // cached.
                    result.data.data?.let { cacheBlocks(it.pageIndex, it.blocks ?: emptyList()) }
                    // A successful response whose data is null still posts null to observers.
                    _pageDetailLiveData.postValue(result.data.data)
                } else if (result is ApiResult.Error) {
                    // For example, a locally built 404 is shown as "请求失败: 404 - Page not found".
                    _errorLiveData.postValue("请求失败: ${result.code} - ${result.message}")
                }
            } catch (e: Exception) {
                _errorLiveData.postValue("网络请求异常: ${e.message}")
            }
        }
    }

    /**
     * This writes straight into the shared map and then posts a snapshot. postValue can be called
     * from any thread, but when several posts happen before the main thread runs, observers
     * receive only the latest snapshot.
     */
    fun cacheBlocks(pageId: Int, blocks: List<Block>) {
        blocksCache[pageId] = blocks
        _blocksCacheLiveData.postValue(blocksCache.toMap())
    }

    /**
     * An unknown page and a page cached with no blocks both return an empty list, so callers
     * cannot tell them apart.
     */
    fun getCachedBlocks(pageId: Int): List<Block> {
        return blocksCache[pageId] ?: emptyList()
    }

    /**
     * This empties the map in place and posts a fresh empty map, so observers stop seeing blocks
     * from earlier pages.
     */
    fun clearBlocksCache() {
        blocksCache.clear()
        _blocksCacheLiveData.postValue(emptyMap())
    }

    /**
     * Launches the visible-page loader in viewModelScope, so the work is cancelled when the
     * ViewModel is cleared.
     */
    fun loadVisiblePagesDetail(textbookId: Int, visiblePageIndices: List<Int>) {
        viewModelScope.launch {
            fetchVisiblePagesDetail(visiblePageIndices, textbookId)
        }
    }

    /**
     * The owner must assign this before uploads or simulation downloads. When it is null, uploads
     * and downloadSimulationFile return the error "缓存目录未设置", getSimulationCachePath returns null,
     * and downloadNoteContents does nothing.
     */
    var cacheDir: File? = null

    /**
     * 上传截图：保存为本地PNG文件 -> 上传文件 -> 返回网络图片地址
     *
     * @param bitmap 截图Bitmap
     * @return 网络图片地址
     */
    suspend fun uploadCroppedImage(bitmap: Bitmap): ApiResult<String> {
        return try {
            // The early return inside the try leaves the method with an Error before any file is
            // written.
            val dir = cacheDir ?: return ApiResult.Error(-1, "缓存目录未设置")
            val tmpDir = File(dir, "crop_images")
            if (!tmpDir.exists()) tmpDir.mkdirs()
            // The file name uses the current time in milliseconds, so each capture gets its own
            // name within crop_images.
            val tmpFile = File(tmpDir, "crop_${System.currentTimeMillis()}.png")
            // use closes the stream even if compress throws. For PNG, which is lossless, the
            // quality argument of 100 has no effect.
            FileOutputStream(tmpFile).use { out ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
                out.flush()
            }
            Log.d("StudyAgentViewModel", "截图已保存到: ${tmpFile.absolutePath}")

            // The local PNG is uploaded through uploadNoteFile, so useMockData also controls
            // whether a real upload happens.
            when (val result = uploadNoteFile(tmpFile)) {
                is ApiResult.Success -> {
                    val networkUrl = result.data
                    Log.d("StudyAgentViewModel", "截图上传成功，网络地址: $networkUrl")
                    ApiResult.Success(networkUrl)
                }
                is ApiResult.Error -> {
                    Log.e("StudyAgentViewModel", "截图上传失败: ${result.message}")
                    // The server's error code is kept and only the message gets a prefix.
                    ApiResult.Error(result.code, "截图上传失败: ${result.message}")
                }
            }
        } catch (e: Exception) {
            Log.e("StudyAgentViewModel", "上传截图异常: ${e.message}", e)
            ApiResult.Error(-1, "上传截图异常: ${e.message}")
        }
    }

    /**
     * 提取 block 的 id 与内容
     */
    fun extractBlockIds(matchedBlocks: List<Block>): List<Pair<Int, String>> {
        // The pairs keep the order of the input list. An empty input gives an empty list.
        return matchedBlocks.map { it.id to it.content }
    }

    /**
     * 批量获取指定页面的详细信息
     * @param textbookId 教材ID
     * @param pageIndices 要获取详情的页码列表
     */
    fun getPageDetails(textbookId: Int, pageIndices: List<Int>) {
        // Runs the batch fetch in viewModelScope. Nothing is returned here, so any results have to
        // reach observers through the shared state.
        viewModelScope.launch {
            fetchPageDetails(pageIndices, textbookId)
        }
    }

    val totalPage: Int = 200

    fun loadFirst60Pages(textbookId: Int = 1) {
        // The range 1..60 is inclusive, so all sixty page indices are requested in one call.
        getPageDetails(textbookId, (1..60).toList())
    }

    /**
     * Loads the page list, and only after it succeeds calls enterTextbook. The resume position is
     * therefore requested only once the list is available.
     */
    fun getAllPages(textbookId: Int) {
        viewModelScope.launch {
            try {
                val result = if (useMockData) {
                    delay(500)
                    // Builds entries for pages 1 to 60. Each image name is zero-padded to three
                    // digits, so page 7 becomes p007.png.
                    val pages = (1..60).map { pageIndex ->
                        PageInfo(
                            page_index = pageIndex,
                            page_image_url = "/textbook-assets/modern_euclidean_geometry/pages/p${String.format("%03d", pageIndex)}.png",
                            width = 595,
                            height = 842
                        )
                    }
                    val mockResponse = PageRes(pages)
                    ApiResult.Success(mockResponse)
                } else {
                    get<PageRes>("$baseUrl/api/v1/textbooks/${textbookId}/pages", null)
                }
                if (result is ApiResult.Success) {
                    _allPagesLiveData.postValue(result.data.data)
                    // enterTextbook launches its own coroutine, so this coroutine finishes without
                    // waiting for the enter call to complete.
                    enterTextbook(textbookId)
                } else if (result is ApiResult.Error) {
                    _errorLiveData.postValue("获取页面列表失败: ${result.code} - ${result.message}")
                }
            } catch (e: Exception) {
                _errorLiveData.postValue("获取页面列表异常: ${e.message}")
                Log.d("StudyAgentViewModel", "获取页面列表异常: ${e.message}")
            }
        }
    }

    /**
     * The user id is read once, when the ViewModel is constructed. Every user-scoped URL below
     * uses this value even if the signed-in user changes later.
     */
    internal val mUserId: Int = UserManager.getInstance().getUserId().toInt()
    /**
     * The base URL is also captured at construction. Changes to AppConfig after that are not seen
     * by this instance.
     */
    internal val baseUrl = AppConfig.getApiBaseUrl()

    /**
     * Asks the server which page to resume on. It caches that page's blocks and posts the index to
     * enterTextbookPageIndexLiveData so the reader can jump there.
     */
    fun enterTextbook(textbookId: Int) {
        viewModelScope.launch {
            try {
                val result = if (useMockData) {
                    delay(500)
                    val mockData = TextbookEnterData(
                        "近代欧氏几何学",
                        19,
                        19,
                        30,
                        312,
                        PageContent(
                            rawText = "第1章 引论\n§1 预备知识 ...",
                            pageImageUrl = "/textbook-assets/modern_euclidean_geometry/pages/p019.png",
                            width = 595,
                            height = 842
                        ),
                        emptyList(),
                        emptyList(),
                        null,
                        emptyList()
                    )
                    ApiResult.Success(TextbookEnterRes(data = mockData))
                } else {
                    // POST with no body. The user id and textbook id are carried only in the path.
                    post<TextbookEnterRes>("$baseUrl/api/v1/users/$mUserId/textbooks/$textbookId/enter")
                }
                if (result is ApiResult.Success) {
                    val enterData = result.data.data
                    // A successful response with no data posts nothing, not even an error, so
                    // observers are left waiting.
                    if (enterData != null) {
                        cacheBlocks(enterData.pageIndex, enterData.blocks ?: emptyList())
                        _enterTextbookPageIndexLiveData.postValue(enterData.pageIndex)
                        Log.d("StudyAgentViewModel", "进入教材成功，定位到页码: ${enterData.pageIndex}")
                    }
                } else if (result is ApiResult.Error) {
                    _errorLiveData.postValue("进入教材失败: ${result.code} - ${result.message}")
                }
            } catch (e: Exception) {
                _errorLiveData.postValue("进入教材异常: ${e.message}")
                Log.e("StudyAgentViewModel", "进入教材异常: ${e.message}", e)
            }
        }
    }

    /**
     * Posting null tells observers that the current error has been handled.
     */
    fun clearError() {
        _errorLiveData.postValue(null)
    }

    /**
     * Call this before loading page 1 again. Otherwise loadMoreNotes keeps counting from the old
     * page, and hasMoreNotes may stay false from the previous list.
     */
    fun resetNotePagination() {
        mNoteCurrentPage = 1
        mNoteHasMore = true
        mNoteTotal = 0
    }

    fun getNoteCurrentPage(): Int = mNoteCurrentPage

    fun getNotePageSize(): Int = mNotePageSize

    fun hasMoreNotes(): Boolean = mNoteHasMore

    /**
     * Does nothing once hasMore is false. The counter is advanced before the request, so it stays
     * advanced even if the request fails. Two quick calls each request a different next page.
     */
    fun loadMoreNotes(textbookId: Int, savedType: Int = 0) {
        if (!mNoteHasMore) return
        // With the prefix ++, a counter of 1 sends page 2 to getNotes.
        getNotes(textbookId, savedType, ++mNoteCurrentPage, mNotePageSize)
    }

    /**
     * hasMore is true while the items covered so far are fewer than the total. With total 25 and
     * page size 10, page 2 covers 20 (more pages remain) and page 3 covers 30 (none remain). A
     * total of 0 sets it to false.
     */
    internal fun updateNotePagination(total: Int, currentPage: Int, pageSize: Int) {
        mNoteTotal = total
        mNoteHasMore = (currentPage * pageSize) < total
    }

    /**
     * Fetches the table of contents and posts it to tocLiveData. Failures go to errorLiveData in
     * the same way as the other loaders.
     */
    fun getToc(textbookId: Int) {
        viewModelScope.launch {
            try {
                val result = if (useMockData) {
                    delay(300)
                    val mockResponse = MockData.getMockToc(textbookId)
                    ApiResult.Success(mockResponse)
                } else {
                    get<TocDataRes>("$baseUrl/api/v1/textbooks/${textbookId}/toc")
                }
                if (result is ApiResult.Success) {
                    _tocLiveData.postValue(result.data.data)
                } else if (result is ApiResult.Error) {
                    _errorLiveData.postValue("获取目录失败: ${result.code} - ${result.message}")
                }
            } catch (e: Exception) {
                _errorLiveData.postValue("目录请求异常: ${e.message}")
            }
        }
    }

    /**
     * pageSize may be null and is passed through to fetchNotes unchanged. The page counter is not
     * updated here; only loadMoreNotes advances it.
     */
    fun getNotes(textbookId: Int, savedType: Int = 0, page: Int = 1, pageSize: Int? = null) {
        viewModelScope.launch {
            fetchNotes(pageSize, textbookId, savedType, page)
        }
    }

    /**
     * Returns the raw result without a try/catch, so exceptions from the request reach the caller.
     * Note pagination state is not touched here.
     */
    internal suspend fun requestSavedItems(
        textbookId: Int,
        savedType: Int,
        page: Int,
        pageSize: Int
    ): ApiResult<SavedItemsRes> {
        return if (useMockData) {
            delay(300)
            val mockResponse = MockData.getMockSavedItems(
                userId = mUserId.toString(),
                textbookId = textbookId,
                savedType = savedType,
                page = page,
                pageSize = pageSize
            )
            ApiResult.Success(mockResponse)
        } else {
            // Filters are sent as query parameters, for example saved_type=0&page=2&page_size=10.
            val url =
                "$baseUrl/api/v1/users/$mUserId/textbooks/$textbookId/saved-items?saved_type=$savedType&page=$page&page_size=$pageSize"
            get(url)
        }
    }

    /**
     * Keeps only notes whose content starts with "http", which covers "https" as well. It returns
     * without launching anything when no note matches or when cacheDir is null. The matching notes
     * and the directory are then handed to the two-argument overload.
     */
    internal fun downloadNoteContents(notes: List<SavedNote>) {
        val urlNotes = notes.filter { it.content.startsWith("http") }
        if (urlNotes.isEmpty()) return
        val dir = cacheDir ?: return

        viewModelScope.launch {
            downloadNoteContents(urlNotes, dir)
        }
    }

    /**
     * The real branch uploads by absolute path and returns the URL string that uploadFile
     * produces. The local branch builds a URL from the file name without reading the file.
     */
    suspend fun uploadNoteFile(localFile: File): ApiResult<String> {
        return if (useMockData) {
            delay(500)
            val mockUrl = "http://10.0.2.2:9001/notes/${localFile.name}"
            ApiResult.Success(mockUrl)
        } else {
            uploadFile(localPath = localFile.absolutePath)
        }
    }

    /**
     * Sends a PUT to the page's favorite endpoint and unwraps FavoriteRes.data. A null payload
     * becomes Error(-1). The locally built id comes from Random.nextInt(1000, 9999), which
     * excludes the upper bound, so it lies between 1000 and 9998.
     */
    suspend fun saveNoteSuspend(textbookId: Int, pageIndex: Int, pageBase64: String): ApiResult<SaveFavoriteResponse> {
        return try {
            val requestBody = SaveFavoriteRequest(pageBase64)
            if (useMockData) {
                delay(300)
                val mockResponse = SaveFavoriteResponse(
                    id = Random.nextInt(1000, 9999),
                    saved = true
                )
                ApiResult.Success(mockResponse)
            } else {
                val result = put<FavoriteRes>(
                    "$baseUrl/api/v1/users/$mUserId/textbooks/$textbookId/pages/$pageIndex/favorite",
                    requestBody
                )
                // Error results are rebuilt with the same code and message, so they carry the
                // response type SaveFavoriteResponse.
                when (result) {
                    is ApiResult.Success -> {
                        val data = result.data.data
                        if (data != null) {
                            ApiResult.Success(data)
                        } else {
                            ApiResult.Error(-1, "保存笔记失败：响应数据为空")
                        }
                    }
                    is ApiResult.Error -> ApiResult.Error(result.code, result.message)
                }
            }
        } catch (e: Exception) {
            ApiResult.Error(-1, "保存笔记异常: ${e.message}")
        }
    }

    /**
     * 上传页面笔记：将笔迹内容写入本地文件 -> 上传文件 -> 以文件网络地址保存笔记
     *
     * @param localStroke 笔迹内容
     * @return 保存笔记的响应结果
     */
    suspend fun uploadPageNoteSuspend(
        textbookId: Int,
        pageIndex: Int,
        localStroke: String
    ): ApiResult<SaveFavoriteResponse> {
        return try {
            val dir = cacheDir ?: return ApiResult.Error(-1, "缓存目录未设置")
            val tmpDir = File(dir, "note_upload")
            if (!tmpDir.exists()) tmpDir.mkdirs()
            // For example, textbook 3 and page 12 give note_3_12_<millis>.txt.
            val tmpFile = File(tmpDir, "note_${textbookId}_${pageIndex}_${System.currentTimeMillis()}.txt")
            tmpFile.writeText(localStroke, Charsets.UTF_8)

            // 上传到网络
            when (val uploadResult = uploadNoteFile(tmpFile)) {
                is ApiResult.Success -> {
                    val networkUrl = uploadResult.data
                    // 保存笔记
                    return saveNoteSuspend(textbookId, pageIndex, networkUrl)
                }
                is ApiResult.Error -> {
                    return ApiResult.Error(uploadResult.code, "文件上传失败: ${uploadResult.message}")
                }
            }
        } catch (e: Exception) {
            Log.e("StudyAgentViewModel", "上传笔记失败: ${e.message}", e)
            ApiResult.Error(-1, "上传笔记失败: ${e.message}")
        }
    }

    /**
     * Returns null on an error result, on a thrown exception or when the payload is empty, so
     * callers cannot tell these cases apart. Failures are only logged and are never posted to
     * errorLiveData.
     */
    internal suspend fun fetchNoteDetail(textbookId: Int, noteId: Int): NoteDetailData? {
        return try {
            if (useMockData) {
                delay(300)
                NoteDetailData(
                    id = noteId,
                    userId = 1,
                    textbookId = textbookId,
                    pageIndex = 1,
                    pageId = 1001,
                    blockId = 19,
                    chapterId = 1001,
                    savedType = 2,
                    qaSessionId = null,
                    qaTurnId = null,
                    savedTypeName = "问答笔记",
                    noteContent = "",
                    questionSnapshot = "这一步为什么这样变形？",
                    answerSnapshot = "这里的关键是……",
                    createdAt = "2026-06-25T10:00:00",
                    updatedAt = "2026-06-25T10:01:00"
                )
            } else {
                // The result is scoped by the stored mUserId, so the note must belong to that
                // user.
                val result = get<NoteDetailRes>("$baseUrl/api/v1/users/$mUserId/textbooks/$textbookId/notes/$noteId")
                when (result) {
                    is ApiResult.Success -> result.data.data
                    is ApiResult.Error -> {
                        Log.e("StudyAgentViewModel", "获取笔记详情失败: ${result.code} - ${result.message}")
                        null
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("StudyAgentViewModel", "获取笔记详情异常: ${e.message}", e)
            null
        }
    }

    /**
     * Server results are returned as they are. Only a thrown exception is turned into Error(-1)
     * here.
     */
    suspend fun deleteNote(textbookId: Int, savedItemId: Int): ApiResult<DeleteRes> {
        return try {
            val result = if (useMockData) {
                delay(300)
                ApiResult.Success(DeleteRes(DeleteData(id = savedItemId, deleted = true)))
            } else {
                delete<DeleteRes>("$baseUrl/api/v1/users/$mUserId/textbooks/$textbookId/saved-items/$savedItemId")
            }
            result
        } catch (e: Exception) {
            Log.e("StudyAgentViewModel", "删除笔记异常: ${e.message}", e)
            ApiResult.Error(-1, "删除笔记异常: ${e.message}")
        }
    }

    /**
     * 获取仿真文件缓存路径，检查是否已存在
     * @param h5Url 仿真资源的h5_url，用于生成缓存key
     * @return 缓存文件路径，不存在则返回null
     */
    private fun getSimulationCachePath(h5Url: String): String? {
        val dir = cacheDir ?: return null
        // Unlike the download path, a missing folder is not created here; it simply means nothing
        // is cached yet.
        val simulationDir = File(dir, "simulation_cache")
        if (!simulationDir.exists()) return null

        // This name must match the one built in downloadSimulationFile, or cached files would
        // never be found. String.hashCode can be negative, and then the hex text starts with a
        // minus sign, such as sim_-1f.html.
        val fileName = "sim_" + h5Url.hashCode().toString(16) + ".html"
        val cachedFile = File(simulationDir, fileName)
        return if (cachedFile.exists()) cachedFile.absolutePath else null
    }

    /**
     * 下载仿真文件到用户缓存目录
     * @param h5Url 仿真资源的h5_url，用于生成缓存key
     * @param fileUrl 下载仿真文件的url，可以从secureExchangeTempUrl()的结果中获取
     * @return 成功返回本地文件路径，失败返回错误信息
     */
    suspend fun downloadSimulationFile(h5Url: String, fileUrl: String): ApiResult<String> {
        // The cache is keyed by h5Url only. fileUrl is used only when no cached file exists, and
        // an existing file is returned without being downloaded again.
        return try {
            val dir = cacheDir ?: return ApiResult.Error(-1, "缓存目录未设置")
            val simulationDir = File(dir, "simulation_cache")
            if (!simulationDir.exists()) simulationDir.mkdirs()

            // 用 h5_url 的 hash 作为缓存key，避免重复下载
            val fileName = "sim_" + h5Url.hashCode().toString(16) + ".html"
            val localFile = File(simulationDir, fileName)
            if (localFile.exists()) {
                Log.d("StudyAgentViewModel", "仿真文件已缓存: ${localFile.absolutePath}")
                return ApiResult.Success(localFile.absolutePath)
            }

            // The success payload of downloadFile is ignored. The caller gets the local path that
            // the file was written to.
            when (val dlResult = downloadFile(fileUrl, localFile.absolutePath)) {
                is ApiResult.Success -> {
                    Log.d("StudyAgentViewModel", "仿真文件下载成功: ${localFile.absolutePath}")
                    ApiResult.Success(localFile.absolutePath)
                }
                is ApiResult.Error -> {
                    Log.e("StudyAgentViewModel", "仿真文件下载失败: ${dlResult.message}")
                    ApiResult.Error(dlResult.code, "下载仿真文件失败: ${dlResult.message}")
                }
            }
        } catch (e: Exception) {
            Log.e("StudyAgentViewModel", "下载仿真文件异常: ${e.message}", e)
            ApiResult.Error(-1, "下载仿真文件异常: ${e.message}")
        }
    }

    /**
     * 退出教材，上报最后所在的页码
     * @param textbookId 教材ID
     * @param pageIndex 最后所在的页码
     * @param qaSessionId 最后的QA会话ID（可选）
     * @return API返回结果
     */
    suspend fun exitTextbook(
        textbookId: Int,
        pageIndex: Int,
        qaSessionId: Int? = null
    ): ApiResult<TextbookExitRes> {
        return try {
            if (useMockData) {
                delay(300)
                val mockData = TextbookExitData(
                    textbookId = textbookId,
                    lastPageIndex = pageIndex,
                    studyDurationSeconds = 600
                )
                ApiResult.Success(TextbookExitRes(mockData))
            } else {
                val request = TextbookExitRequest(
                    pageIndex = pageIndex,
                    qaSessionId = qaSessionId
                )
                patch<TextbookExitRes>("$baseUrl/api/v1/users/$mUserId/textbooks/$textbookId/exit", request)
            }
        } catch (e: Exception) {
            Log.e("StudyAgentViewModel", "退出教材异常: ${e.message}", e)
            ApiResult.Error(-1, "退出教材异常: ${e.message}")
        }
    }

    /**
     * Created on first use, so MMKV must already be initialized by the app before any method that
     * reads or writes completion state is called.
     */
    private val mmkv: MMKV by lazy { MMKV.defaultMMKV() }
    /**
     * For example, user 5 and textbook 3 give "textbook_complete_5_3". The status and progress
     * keys add the suffixes _status and _progress.
     */
    private fun completeKey(textbookId: Int) = "textbook_complete_${mUserId}_${textbookId}"

    /**
     * 标记教材已读完，成功后把读完状态持久化到本地MMKV
     */
    suspend fun completeTextbook(textbookId: Int): ApiResult<TextbookCompleteRes> {
        // MMKV is written only when the PATCH succeeds. The result, successful or not, is returned
        // to the caller unchanged.
        return try {
            val result = if (useMockData) {
                delay(300)
                val mockData = TextbookCompleteData(
                    textbookId = textbookId,
                    learningStatus = 2,       // 已完成
                    learningStatusLabel = "学习完成",
                    lastPageIndex = 31,
                    maxReadPageIndex = 312,
                    progressPercent = 100
                )
                ApiResult.Success(TextbookCompleteRes(mockData))
            } else {
                patch<TextbookCompleteRes>("$baseUrl/api/v1/users/$mUserId/textbooks/$textbookId/complete")
            }
            // 成功后写入本地MMKV，持久化读完状态
            if (result is ApiResult.Success) {
                saveTextbookComplete(textbookId, result.data.data)
            }
            result
        } catch (e: Exception) {
            Log.e("StudyAgentViewModel", "标记读完异常: ${e.message}", e)
            ApiResult.Error(-1, "标记读完异常: ${e.message}")
        }
    }

    /** 将教材读完状态写入MMKV（key区分 userId + textbookId） */
    fun saveTextbookComplete(textbookId: Int, data: TextbookCompleteData?) {
        try {
            mmkv.encode(completeKey(textbookId), true)
            data?.let {
                mmkv.encode("${completeKey(textbookId)}_status", it.learningStatus)
                mmkv.encode("${completeKey(textbookId)}_progress", it.progressPercent)
            }
            Log.d("StudyAgentViewModel", "教材读完状态已记录到MMKV: textbookId=$textbookId")
        } catch (e: Exception) {
            Log.e("StudyAgentViewModel", "记录教材读完状态异常: ${e.message}", e)
        }
    }

    /** 从MMKV查询教材是否已读完 */
    fun isTextbookComplete(textbookId: Int): Boolean {
        return mmkv.decodeBool(completeKey(textbookId), false)
    }

    /**
     * 获取 Block Assets（模拟动画）
     * 1. 调用 POST /api/v1/textbooks/{textbook_id}/pages/{page_index}/block-assets 获取模拟动画
     * 2. 提取 h5_url 并调用 Urltrans.secureExchangeTempUrl() 获取临时地址
     * 3. 下载仿真文件到用户缓存目录（已缓存则直接使用）
     *
     * @param textbookId 教材ID
     * @param pageIndex 页码
     * @param blockIds 块ID列表
     * @return 结果对象 (tempUrl, localFilePath, errorMsg)
     */
    suspend fun getBlockAssets(
        textbookId: Int,
        pageIndex: Int,
        blockIds: List<Int>
    ): SimulationResult {
        // The method never throws. Every failure becomes a SimulationResult with null paths and a
        // message, and a cache hit returns a null tempUrl together with the local path.
        return try {
            val blockAssetsResult = if (useMockData) {
                delay(300)
                val mockResponse = BlockAssetsRes(
                    data = BlockAssetsData(
                        listOf(
                            BlockAssetItem(
                                blockIds.firstOrNull() ?: 0,
                                listOf(
                                    AssetItem(
                                        37,
                                        3,
                                        "仿真",
                                        "https://oss.example/textbook/modern_euclidean_geometry/simulation_assets/sim_001.html"
                                    )
                                )
                            )
                        )
                    )
                )
                // status and message are set on the built response after construction, the same
                // way a server reply carries them.
                mockResponse.status = 200
                mockResponse.message = "ok"
                ApiResult.Success(mockResponse)
            } else {
                val url = "$baseUrl/api/v1/textbooks/$textbookId/pages/$pageIndex/block-assets"
                val requestBody = BlockAssetsRequest(blockIds)
                post<BlockAssetsRes>(url, requestBody)
            }

            // 从返回的数据中提取 h5_url
            val blockAssetsRes = when (blockAssetsResult) {
                is ApiResult.Error -> {
                    // This return leaves getBlockAssets directly from inside the when, so
                    // blockAssetsRes is only bound on success.
                    return SimulationResult(null, null, "获取模拟动画失败: ${blockAssetsResult.message}")
                }
                is ApiResult.Success -> blockAssetsResult.data
            }

            // A null body, null data, or an empty blockAssets list all lead to the same "no
            // simulation found" result.
            val blockAssets = blockAssetsRes?.data?.blockAssets
            if (blockAssets.isNullOrEmpty()) {
                return SimulationResult(null, null, "没有找到可用的模拟动画")
            }

            // Takes the first asset whose assetTypeName is "仿真", looking through blocks in order.
            // The inner break ends the asset loop, and the check after it ends the block loop.
            var h5Url: String? = null
            for (blockAsset in blockAssets) {
                val assets = blockAsset.assets
                if (!assets.isNullOrEmpty()) {
                    for (asset in assets) {
                        if (asset.assetTypeName == "仿真") {
                            h5Url = asset.h5Url
                            break
                        }
                    }
                    if (h5Url != null) break
                }
            }

            if (h5Url == null) {
                return SimulationResult(null, null, "没有找到仿真类型的资源")
            }

            Log.d("StudyAgentViewModel", "h5Url: $h5Url")

            // 第一步：检查 H5 缓存，已存在则直接使用
            val cachePath = getSimulationCachePath(h5Url)
            if (cachePath != null && File(cachePath).exists()) {
                Log.d("StudyAgentViewModel", "仿真文件已缓存，直接使用: $cachePath")
                return SimulationResult(null, cachePath, null)
            }

            // 第二步：调用 Urltrans 拿临时地址
            val tempUrl = suspendCancellableCoroutine<String?> { cont ->
                Urltrans().secureExchangeTempUrl(h5Url, { if (cont.isActive) cont.resume(null) }) { url ->
                    if (cont.isActive) cont.resume(url)
                }
            }

            // A null or empty exchanged URL ends the method here, before any download is
            // attempted.
            if (tempUrl.isNullOrEmpty()) {
                return SimulationResult(null, null, "获取临时地址失败")
            }

            Log.d("StudyAgentViewModel", "临时地址: $tempUrl")

            // 第三步：下载仿真文件到用户缓存目录
            val downloadResult = downloadSimulationFile(h5Url, tempUrl)
            val localFilePath = if (downloadResult is ApiResult.Success) downloadResult.data else null
            if (localFilePath.isNullOrEmpty()) {
                return SimulationResult(null, null, "下载仿真文件失败")
            }
            // On success both the exchanged URL and the local file path are returned, and the
            // error is null.
            SimulationResult(tempUrl, localFilePath, null)
        } catch (e: Exception) {
            Log.e("StudyAgentViewModel", "获取Block Assets异常: ${e.message}", e)
            SimulationResult(null, null, "获取模拟动画异常: ${e.message}")
        }
    }
}
