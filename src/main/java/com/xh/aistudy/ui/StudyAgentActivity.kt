/*
 * Shows a textbook as a vertical list of page images with handwriting on each page. A drawer
 * switches between a flattened table of contents and a paged list of saved notes. A crop mode
 * turns a selected region into either an AI question, shown in an embedded web panel, or a
 * simulation dialog. initView wires the views and listeners and then starts the page and
 * table-of-contents requests, and observeViewModel moves each LiveData result into its adapter.
 * Leaving compares each page's current ink with its rawStroke baseline, syncs only the pages that
 * differ, asks the web page for its session id, reports the exit page and then finishes.
 */
package com.xh.aistudy.ui

import android.app.ProgressDialog
import android.graphics.RectF
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.xh.aistudy.BuildConfig
import com.xh.aistudy.R
import com.xh.aistudy.bean.Block
import com.xh.aistudy.bean.Chapter
import com.xh.aistudy.bean.Page
import com.xh.aistudy.bean.SavedNote
import com.xh.aistudy.bean.TocItem
import com.xh.aistudy.ui.adapter.NoteAdapter
import com.xh.aistudy.ui.adapter.StudyImageAdapter
import com.xh.aistudy.ui.adapter.TocAdapter
import com.xh.aistudy.ui.dialog.SimulationDialog
import com.xh.aistudy.ui.helper.CropSelectionHelper
import com.xh.aistudy.ui.pop.CropResultPopup
import com.xh.aistudy.ui.view.CropOverlayView
import com.xh.aistudy.utils.GlideLoadUtil
import com.xh.aistudy.viewmodel.StudyAgentViewModel
import com.xh.aistudy.web.JsWebInterface
import com.xh.common.app.AppConfig
import com.xh.common.base.ApiResult
import com.xh.common.base.BaseVmActivity
import com.xh.handwritingtool.weiget.HandWritingToolView
import com.zhitongyunle.xh_handwriting.HandWritingView
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 教材学习页：逐页阅读、目录与笔记抽屉、手写笔记、框选问AI与仿真动画
 */
class StudyAgentActivity : BaseVmActivity<StudyAgentViewModel>() {

    /**
     * Picks which list the single drawer shows; switchDrawerMode changes only the title and the
     * visibility of the two lists, while opening and closing are done separately.
     */
    enum class DrawerMode { TOC, NOTE }

    /**
     * Replaced from the intent in initView, then passed to every ViewModel request and put into
     * the AI page URL.
     */
    var mTextbookId: Int = DEFAULT_TEXTBOOK_ID
    val mAdapter = StudyImageAdapter()
    val mNoteAdapter = NoteAdapter()
    val mTocAdapter = TocAdapter()
    /**
     * exitCropMode returns at once while this is false, so openAiPage can call it even when crop
     * mode has already ended.
     */
    var isCropMode = false
    /**
     * Set in initView when the ViewModel reports the textbook as complete; the mark-read button is
     * then hidden and the read badge shown instead.
     */
    var mHadRead = false
    /**
     * The page to return to after a note jump, shown on tvBackPage; -1 means there is none, and
     * the hide runnable restores -1.
     */
    var mPageBeforeNoteJump = -1
    /**
     * A main-thread handler, so the delayed runnable may change views; onDestroy removes the
     * pending post so it cannot run after the activity is gone.
     */
    val mBackPageHandler = Handler(Looper.getMainLooper())
    /**
     * Runs BACK_PAGE_SHOW_MILLIS (5000 ms) after the latest note jump, hiding the back-to-page
     * button and forgetting the saved page together.
     */
    val mBackPageHideRunnable = Runnable {
        tvBackPage.visibility = View.GONE
        mPageBeforeNoteJump = -1
    }
    /**
     * Set on the first back press, so a second one during the sync and exit report does not start
     * another coroutine.
     */
    private var mIsLeaving = false
    private val mCropHelper = CropSelectionHelper()
    /**
     * Created on first access; onDestroy and exitCropMode both dismiss it, and that access creates
     * it if it was never shown.
     */
    private val mCropResultPopup by lazy { CropResultPopup(this) }

    val ivCrop by lazy { findViewById<ImageView>(R.id.ivCrop) }
    val cropOverlay by lazy { findViewById<CropOverlayView>(R.id.cropOverlay) }
    val tvMarkRead by lazy { findViewById<TextView>(R.id.tvMarkRead) }
    val ivHadRead by lazy { findViewById<ImageView>(R.id.ivHadRead) }
    val tvBackPage by lazy { findViewById<TextView>(R.id.tvBackPage) }
    val rvPages by lazy { findViewById<RecyclerView>(R.id.rvPages) }
    val aiWebView by lazy { findViewById<WebView>(R.id.aiWebView) }
    private val drawerLayout by lazy { findViewById<DrawerLayout>(R.id.drawerLayout) }
    private val llDrawer by lazy { findViewById<View>(R.id.llDrawer) }
    private val tvDrawerTitle by lazy { findViewById<TextView>(R.id.tvDrawerTitle) }
    private val rvToc by lazy { findViewById<RecyclerView>(R.id.rvToc) }
    private val rvNotes by lazy { findViewById<RecyclerView>(R.id.rvNotes) }
    private val handWritingToolView by lazy { findViewById<HandWritingToolView>(R.id.handWritingToolView) }
    /**
     * exitCropMode re-enables these three buttons through setOtherButtonsEnabled(true).
     */
    private val otherButtons by lazy {
        listOf<View>(findViewById(R.id.tvToc), findViewById(R.id.tvNote), tvMarkRead)
    }

    override fun getLayoutResId(): Int = R.layout.activity_study_agent

    override fun initView() {
        // Falls back to DEFAULT_TEXTBOOK_ID (1) when the intent carries no textbookId.
        mTextbookId = intent.getIntExtra("textbookId", DEFAULT_TEXTBOOK_ID)
        val textbookName = intent.getStringExtra("textbookName") ?: ""
        findViewById<TextView>(R.id.tvTitle).text = textbookName
        // Name and cache directory go to the ViewModel before the requests at the end of this
        // method are started.
        mViewModel.textbookName = textbookName
        mViewModel.cacheDir = cacheDir
        GlideLoadUtil.init(this)

        rvPages.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        // 离开屏幕的页面立即回收，笔迹经 onViewRecycled 存入 Page.strokeData，不会停留在缓存视图中
        rvPages.setItemViewCacheSize(0)
        // 页面图片加载完成后原位重绑，不换新视图，已写的笔迹留在原视图上
        rvPages.itemAnimator = null
        // Block debugging is enabled only in debug builds.
        mAdapter.isBlockDebugEnabled = BuildConfig.DEBUG
        // The adapter asks the ViewModel cache for a page's blocks by page index whenever it needs
        // them.
        mAdapter.onGetBlocksForPage = { pageIndex -> mViewModel.getCachedBlocks(pageIndex) }
        mAdapter.setToolView(handWritingToolView)
        rvPages.adapter = mAdapter

        rvToc.layoutManager = LinearLayoutManager(this)
        rvToc.adapter = mTocAdapter
        // Scrolls to the chapter's first page and highlights the entry; the drawer is left open.
        mTocAdapter.setOnItemClickListener { _, _, position ->
            scrollToPage(mTocAdapter.data[position].chapter.startPageIndex)
            mTocAdapter.selectedPosition = position
        }

        rvNotes.layoutManager = LinearLayoutManager(this)
        rvNotes.adapter = mNoteAdapter
        mNoteAdapter.setOnItemClickListener { _, _, position -> jumpToNote(position) }
        // Requests the next note page only while the ViewModel reports more; otherwise the footer
        // is marked as ended so it stops asking.
        mNoteAdapter.loadMoreModule.setOnLoadMoreListener {
            if (mViewModel.hasMoreNotes()) {
                mViewModel.loadMoreNotes(mTextbookId)
            } else {
                mNoteAdapter.loadMoreModule.loadMoreEnd()
            }
        }

        findViewById<View>(R.id.tvBack).setOnClickListener(BackClickListener(CLICK_DELAY, this))
        findViewById<View>(R.id.tvToc).setOnClickListener(TocClickListener(CLICK_DELAY, this))
        findViewById<View>(R.id.tvNote).setOnClickListener(NoteClickListener(CLICK_DELAY, this))
        findViewById<View>(R.id.tvCloseDrawer).setOnClickListener(CloseDrawerClickListener(CLICK_DELAY, this))
        findViewById<View>(R.id.tvCropOrUpload).setOnClickListener(CropOrUploadClickListener(CLICK_DELAY, this))
        ivCrop.setOnClickListener(CropToggleClickListener(CLICK_DELAY, this))
        tvMarkRead.setOnClickListener(MarkReadClickListener(CLICK_DELAY, this))
        tvBackPage.setOnClickListener(BackPageClickListener(CLICK_DELAY, this))
        // The overlay reports the box twice: the first rect is matched against the pages, the
        // second positions the result popup.
        cropOverlay.onSelectionComplete = { viewRect, rawRect -> onCropSelected(viewRect, rawRect) }

        // A completed textbook starts with the read badge in place of the mark-read button.
        if (mViewModel.isTextbookComplete(mTextbookId)) {
            mHadRead = true
            tvMarkRead.visibility = View.GONE
            ivHadRead.visibility = View.VISIBLE
        }
        // The JavaScript bridge is registered here, before any AI page is loaded into the web
        // view.
        initAiWebView()
        observeViewModel()

        mViewModel.getAllPages(mTextbookId)
        mViewModel.getToc(mTextbookId)
    }

    private fun observeViewModel() {
        // Collected in viewModelScope, so the collection lasts as long as the ViewModel rather
        // than following the activity's lifecycle.
        mViewModel.viewModelScope.launch {
            mViewModel.noteUpdatedFlow.collect(StudyNoteCollector(this@StudyAgentActivity))
        }
        // Each server page becomes a Page carrying the textbook id, page index, image URL and
        // size.
        mViewModel.allPagesLiveData.observe(this) { pages ->
            mAdapter.setList(pages?.map {
                Page(textbookId = mTextbookId, pageIndex = it.page_index, pageImageUrl = it.page_image_url,
                    width = it.width, height = it.height)
            })
            // 页面列表到达后不分页拉取全部笔记，下载笔迹文件并恢复到对应页面
            if (pages != null) mViewModel.getNotes(mTextbookId)
        }
        // A one-shot entry page: after scrolling it is cleared, so observing again does not jump a
        // second time.
        mViewModel.enterTextbookPageIndexLiveData.observe(this) { pageIndex ->
            if (pageIndex != null) {
                scrollToPage(pageIndex)
                mViewModel.clearEnterTextbookPageIndex()
            }
        }
        // The nested chapter tree is shown flat, with top-level chapters at level 1; a null toc
        // gives an empty list.
        mViewModel.tocLiveData.observe(this) { toc ->
            mTocAdapter.setList(flattenChapters(toc?.chapters ?: emptyList(), 1))
        }
        mViewModel.noteLiveData.observe(this) { noteData ->
            if (noteData == null) return@observe
            // Page 1 or lower replaces the list and later pages append; the footer state then
            // follows hasMoreNotes.
            if (noteData.page <= 1) mNoteAdapter.setList(noteData.notes) else mNoteAdapter.addData(noteData.notes)
            if (mViewModel.hasMoreNotes()) {
                mNoteAdapter.loadMoreModule.loadMoreComplete()
            } else {
                mNoteAdapter.loadMoreModule.loadMoreEnd()
            }
        }
        // Each error is toasted once and then cleared, so it is not shown again when observed
        // again.
        mViewModel.errorLiveData.observe(this) { error ->
            if (error != null) {
                Toast.makeText(this, error, Toast.LENGTH_SHORT).show()
                mViewModel.clearError()
            }
        }
    }

    /** 目录树按深度优先展开，层级从 1 开始 */
    private fun flattenChapters(chapters: List<Chapter>, level: Int): List<TocItem> =
        chapters.flatMap { listOf(TocItem(it, level)) + flattenChapters(it.children ?: emptyList(), level + 1) }

    private fun initAiWebView() {
        // Needed for the page's script to call the bridge, which is exposed to it as
        // window.webView.
        aiWebView.settings.javaScriptEnabled = true
        // Bridge methods are called off the main thread, so the callbacks that change views go
        // through runOnUiThread; fullScreen and webFullScreen both expand the panel and
        // webRecoverScreen restores it.
        val jsInterface = JsWebInterface(
            this,
            onLocatePage = { page -> runOnUiThread { scrollToPage(page) } },
            getCurrentPage = { getCurrentPageIndex() },
            fullScreen = { runOnUiThread { setAiPanelFullScreen(true) } },
            webFullScreen = { runOnUiThread { setAiPanelFullScreen(true) } },
            webRecoverScreen = { runOnUiThread { setAiPanelFullScreen(false) } }
        )
        aiWebView.addJavascriptInterface(jsInterface, "webView")
    }

    private fun setAiPanelFullScreen(fullScreen: Boolean) {
        // Hiding the top bar and the page list's container leaves the space to the web panel; the
        // immersion action is posted so it runs after these changes.
        findViewById<View>(R.id.llTopBar).visibility = if (fullScreen) View.GONE else View.VISIBLE
        (rvPages.parent as View).visibility = if (fullScreen) View.GONE else View.VISIBLE
        aiWebView.post(ApplyImmersionBarAction(this))
    }

    fun getCurrentPageIndex(): Int {
        // Maps the first visible position to its page index, e.g. position 0 holding page 3
        // returns 3; with nothing visible or a position outside the data it returns 1.
        val position = (rvPages.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
        return if (position in mAdapter.data.indices) mAdapter.data[position].pageIndex else 1
    }

    fun scrollToPage(pageIndex: Int) {
        // Searches by page index rather than position; an unknown index leaves the list where it
        // is, and offset 0 puts the page's top at the list's top.
        val position = mAdapter.data.indexOfFirst { it.pageIndex == pageIndex }
        if (position >= 0) {
            (rvPages.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(position, 0)
        }
    }

    fun toggleDrawer() {
        // Closing goes through closeDrawer, so both paths close the same view.
        if (drawerLayout.isDrawerOpen(llDrawer)) closeDrawer() else drawerLayout.openDrawer(llDrawer)
    }

    fun closeDrawer() {
        drawerLayout.closeDrawer(llDrawer)
    }

    fun switchDrawerMode(mode: DrawerMode) {
        tvDrawerTitle.text = if (mode == DrawerMode.TOC) "目录" else "笔记"
        rvToc.visibility = if (mode == DrawerMode.TOC) View.VISIBLE else View.GONE
        rvNotes.visibility = if (mode == DrawerMode.NOTE) View.VISIBLE else View.GONE
    }

    /** 笔记抽屉从第一页开始分页加载 */
    fun getPageNote() {
        // Leaves delete mode and resets paging before asking for page 1, so the note observer
        // replaces the list instead of appending to it.
        mNoteAdapter.isDeleteMode = false
        mViewModel.resetNotePagination()
        mViewModel.getNotes(mTextbookId, 0, 1, mViewModel.getNotePageSize())
    }

    private fun jumpToNote(position: Int) {
        // Notes without a page id are ignored, and the current page is saved before scrolling so
        // the back-to-page button can return to it.
        val pageId = mNoteAdapter.data[position].pageId ?: return
        mNoteAdapter.selectedPosition = position
        mPageBeforeNoteJump = getCurrentPageIndex()
        scrollToPage(pageId)
        closeDrawer()
        tvBackPage.text = "返回第 $mPageBeforeNoteJump 页"
        tvBackPage.visibility = View.VISIBLE
        // Removing the pending hide first restarts the 5 s window when notes are jumped to one
        // after another.
        mBackPageHandler.removeCallbacks(mBackPageHideRunnable)
        mBackPageHandler.postDelayed(mBackPageHideRunnable, BACK_PAGE_SHOW_MILLIS)
    }

    override fun onMsgEvent(action: String, obj: Any?) {
        // Only note-delete events that carry a SavedNote are handled.
        if (action != NoteAdapter.ACTION_DELETE_NOTE || obj !is SavedNote) return
        mViewModel.viewModelScope.launch {
            when (val result = mViewModel.deleteNote(mTextbookId, obj.id)) {
                is ApiResult.Success -> {
                    mNoteAdapter.remove(obj)
                    // Pages bound to the deleted note lose their note id and their rawStroke
                    // baseline, so any ink still on them differs from the empty baseline and
                    // counts as changed when leaving.
                    mAdapter.data.filter { it.noteId == obj.id }.forEach { it.noteId = null; it.rawStroke = null }
                }
                is ApiResult.Error -> Toast.makeText(this@StudyAgentActivity, "删除笔记失败: ${result.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /** 页面当前笔迹：已绑定视图取视图中的笔迹，否则取回收时保存的数据 */
    fun getPageStrokeData(page: Page): String {
        // A page that is absent from the data or not bound yields no holder, so the saved
        // strokeData is used, or empty text when that is null too.
        val holder = rvPages.findViewHolderForAdapterPosition(mAdapter.data.indexOf(page)) as? BaseViewHolder
        return holder?.getView<HandWritingView>(R.id.hand_write_view)?.strokes ?: page.strokeData ?: ""
    }

    fun uploadCurrentVisibleNote() {
        val layoutManager = rvPages.layoutManager as LinearLayoutManager
        val first = layoutManager.findFirstVisibleItemPosition()
        // Nothing is saved and no dialog appears when no page is visible.
        if (first < 0) return
        val progressDialog = ProgressDialog.show(this, null, "正在保存笔记…")
        mViewModel.viewModelScope.launch {
            // The dialog goes to saveVisibleNotes together with the first and last visible
            // positions.
            saveVisibleNotes(first, layoutManager.findLastVisibleItemPosition(), progressDialog)
        }
    }

    fun markTextbookComplete() {
        mViewModel.viewModelScope.launch {
            val result = mViewModel.completeTextbook(mTextbookId)
            // Only a failure is reported here; success produces no message from this method.
            if (result is ApiResult.Error) {
                Toast.makeText(this@StudyAgentActivity, "标记已读失败: ${result.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    fun setOtherButtonsEnabled(enabled: Boolean) {
        otherButtons.forEach { it.isEnabled = enabled }
    }

    fun exitCropMode() {
        // Returning early makes repeated calls do nothing once crop mode is off.
        if (!isCropMode) return
        isCropMode = false
        ivCrop.setImageResource(R.mipmap.ic_crop)
        ivCrop.background = null
        cropOverlay.setCropMode(false)
        cropOverlay.visibility = View.GONE
        setOtherButtonsEnabled(true)
        mCropResultPopup.dismiss()
    }

    /** 预加载可见页面的 blocks，用于框选匹配 */
    fun loadVisiblePagesDetail() {
        val layoutManager = rvPages.layoutManager as LinearLayoutManager
        val first = layoutManager.findFirstVisibleItemPosition()
        if (first < 0) return
        // Visible positions become page indices, dropping any outside the data; e.g. positions
        // 2..4 holding pages 3..5 request blocks for [3, 4, 5].
        val indices = (first..layoutManager.findLastVisibleItemPosition()).mapNotNull { mAdapter.data.getOrNull(it)?.pageIndex }
        mViewModel.loadVisiblePagesDetail(mTextbookId, indices)
    }

    private fun onCropSelected(viewRect: RectF, rawRect: RectF) {
        // The helper gets a copy of the rect; a result of -1 or a page without a bound holder
        // means the box was not drawn on a page.
        val position = mCropHelper.findPageForSelection(RectF(viewRect), rvPages, mAdapter)
        val itemView = rvPages.findViewHolderForAdapterPosition(position)?.itemView
        if (position < 0 || itemView == null) {
            Toast.makeText(this, "请在页面上框选", Toast.LENGTH_SHORT).show()
            return
        }
        val page = mAdapter.data[position]
        val ivPageImage = itemView.findViewById<ImageView>(R.id.ivPageImage)
        // Moves the box from list coordinates into the item and then into the page image; e.g. a
        // top-left of (100, 900) in an item at top 800 with its image 20 px down becomes (100,
        // 100), then (100, 80).
        val itemRect = RectF(viewRect).apply { offset(-itemView.left.toFloat(), -itemView.top.toFloat()) }
        val imageRect = RectF(itemRect).apply { offset(-ivPageImage.left.toFloat(), -ivPageImage.top.toFloat()) }
        val pageRect = mCropHelper.convertToPageCoordinates(imageRect, ivPageImage, page)
        // Blocks are matched in page coordinates against the cached blocks of that page only.
        val blocks = mCropHelper.matchBlocks(pageRect, mViewModel.getCachedBlocks(page.pageIndex))
        // Both callbacks capture this selection and are replaced by the next one; the popup is
        // told whether any block matched.
        mCropResultPopup.onAskAiClick = { askAi(itemView, itemRect, page, blocks) }
        mCropResultPopup.onSimulateAnimationClick = { showSimulation(page, blocks) }
        mCropResultPopup.showNearSelection(cropOverlay, rawRect, blocks.isNotEmpty())
    }

    private fun askAi(itemView: View, itemRect: RectF, page: Page, blocks: List<Block>) {
        // The crop uses item coordinates, because it is cut from the item view; a null bitmap ends
        // the request without a message.
        val bitmap = mCropHelper.cropViewFromItemView(itemView, itemRect) ?: return
        mViewModel.viewModelScope.launch {
            when (val result = mViewModel.uploadCroppedImage(bitmap)) {
                is ApiResult.Success -> openAiPage(result.data, page.pageIndex, blocks)
                is ApiResult.Error -> Toast.makeText(this@StudyAgentActivity, result.message, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /** AI 答疑页：截图地址、页码与匹配的 block 以查询参数交给网页 */
    private fun openAiPage(imageUrl: String, pageIndex: Int, blocks: List<Block>) {
        // Only the first value of each extracted id pair is sent, joined by commas, e.g. 12,15.
        val blockIds = mViewModel.extractBlockIds(blocks).joinToString(",") { it.first.toString() }
        // The image URL is percent-encoded because it sits inside the query string.
        val url = "${AppConfig.getAIContestBaseUrl()}/#/qa?textbook_id=$mTextbookId&page_index=$pageIndex" +
            "&block_ids=$blockIds&image_url=${Uri.encode(imageUrl)}"
        aiWebView.visibility = View.VISIBLE
        aiWebView.loadUrl(url)
        // Crop mode ends only after the web panel has been shown and its load started.
        exitCropMode()
    }

    private fun showSimulation(page: Page, blocks: List<Block>) {
        mViewModel.viewModelScope.launch {
            // Assets are looked up by the ids of the matched blocks; without a local file path the
            // error message is toasted instead.
            val result = mViewModel.getBlockAssets(mTextbookId, page.pageIndex, blocks.map { it.id })
            val localFile = result.localFilePath
            if (localFile != null) {
                SimulationDialog().apply { setLocalFile(localFile) }.show(supportFragmentManager)
            } else {
                Toast.makeText(this@StudyAgentActivity, result.errorMsg, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /** 离开前同步改动的笔记，取 AI 页的会话ID，上报退出页码后关闭 */
    fun handleBackPress() {
        if (mIsLeaving) return
        mIsLeaving = true
        val pageIndex = getCurrentPageIndex()
        mViewModel.viewModelScope.launch {
            // A page counts as changed when its current ink differs from rawStroke, with null read
            // as empty, so a page never drawn on and without a note compares empty with empty and
            // is skipped.
            val changed = mAdapter.data.filter { getPageStrokeData(it) != (it.rawStroke ?: "") }
            if (changed.isNotEmpty()) {
                // Syncing is started before the session id is requested.
                syncAllNotes(changed, ProgressDialog.show(this@StudyAgentActivity, null, "正在同步笔记…"))
            }
            // If the page has not answered within QA_SESSION_TIMEOUT_MILLIS (1 s), the id is null
            // and leaving continues anyway.
            val qaSessionId = withTimeoutOrNull(QA_SESSION_TIMEOUT_MILLIS) {
                suspendCancellableCoroutine<String?> { continuation ->
                    aiWebView.evaluateJavascript(QA_SESSION_SCRIPT, QaSessionIdCallback(continuation))
                }
            }
            // A missing session id, or one that is not an integer, is reported as null.
            mViewModel.exitTextbook(mTextbookId, pageIndex, qaSessionId?.toIntOrNull())
            // Called last inside the coroutine, so the activity stays open until the steps above
            // have run.
            finish()
        }
    }

    override fun onBackPressed() {
        // Back goes through handleBackPress, which finishes the activity itself, so the default
        // handling is not called.
        handleBackPress()
    }

    override fun onDestroy() {
        // Removes the pending hide and closes the popup, so neither outlives the window.
        mBackPageHandler.removeCallbacks(mBackPageHideRunnable)
        mCropResultPopup.dismiss()
        super.onDestroy()
    }

    companion object {
        const val DEFAULT_TEXTBOOK_ID = 1
        private const val CLICK_DELAY = 500L
        private const val BACK_PAGE_SHOW_MILLIS = 5000L
        private const val QA_SESSION_TIMEOUT_MILLIS = 1000L
        /**
         * Evaluates to null when the page defines no getQaSessionId, for example while no AI page
         * has been loaded.
         */
        private const val QA_SESSION_SCRIPT = "window.getQaSessionId ? window.getQaSessionId() : null"
    }
}
