package com.xh.aistudy.bean

import com.google.gson.annotations.SerializedName

/**
 * 数据区域
 */
data class PageDetailData(
    /**
     * 标题
     */
    val title: String?,
    /**
     * 页码
     */
    @SerializedName("page_index")
    val pageIndex: Int,
    /**
     * 章节开始页码
     */
    @SerializedName("chapters_start_page_index")
    val chaptersStartPageIndex: Int? = 0,
    /**
    * 章节结束页码
    */
    @SerializedName("chapters_end_page_index")
    val chaptersEndPageIndex: Int? = 0,
    /**
     * 一共页码
     */
    @SerializedName("total_page_count")
    val totalPageCount: Int? = 0,
    /**
     * 页面内容[PageContent]
     */
    val page: PageContent?,
    /**
     * 块内容
     */
    val blocks: List<Block>?,
    /**
     * 已收藏的块，未下发时为 null
     */
    @SerializedName("saved_items")
    val savedItems: List<SavedItem>? = null,
)
