package com.xh.aistudy.bean

/**
 * 扁平化后的目录项（用于展示）
 */
data class TocItem(
    val chapter: Chapter,     // 原始 Chapter
    val level: Int,           // 层级
    val isExpanded: Boolean = true  // 是否展开
)
