/*
 * MockData builds fixed responses that stand in for a backend: page details for pages 1 to 60, a
 * table of contents tree, a list of saved notes and a filtered, paged list of saved items. Each
 * public getter builds new response objects on every call, sets status 200, message "ok" and a
 * null error through apply, and returns them. A page detail comes from createPageDetail, which
 * reads the pixel size from pageImageInfo, works out the chapter id and title from the page
 * number, and passes them to createBlocksForPage. Nothing changes between calls, and the only data
 * the methods share is the read-only pageImageInfo map.
 */
package com.xh.aistudy.mock

import com.xh.aistudy.bean.Block
import com.xh.aistudy.bean.Chapter
import com.xh.aistudy.bean.NoteData
import com.xh.aistudy.bean.NoteItem
import com.xh.aistudy.bean.NoteRes
import com.xh.aistudy.bean.PageContent
import com.xh.aistudy.bean.PageDetailData
import com.xh.aistudy.bean.PageDetailRes
import com.xh.aistudy.bean.SavedItemsData
import com.xh.aistudy.bean.SavedItemsRes
import com.xh.aistudy.bean.SavedNote
import com.xh.aistudy.bean.TocData
import com.xh.aistudy.bean.TocDataRes

/**
 * Mock 数据提供者 —— 所有后端相关的 Mock 数据统一管理
 *
 * 页面图片真实尺寸（px）：图片位于 /sdcard/zzz/
 * 命名格式：xiguan_{pageIndex:03d}_0001_{width}x{height}.png
 */
object MockData {

    /** 页码 → 图片像素尺寸（width, height） */
    private val pageImageInfo: Map<Int, Pair<Int, Int>> = mapOf(
        1 to (256 to 228), 2 to (256 to 228), 3 to (147 to 205),
        4 to (200 to 250), 5 to (200 to 250),
        6 to (1611 to 2154), 7 to (1555 to 1988), 8 to (1626 to 2242),
        9 to (1538 to 2228), 10 to (1586 to 2017), 11 to (1626 to 2016),
        12 to (1459 to 2241), 13 to (1490 to 2028), 14 to (1626 to 2221),
        15 to (1419 to 2247), 16 to (1514 to 2065), 17 to (1602 to 2223),
        18 to (1594 to 2112), 19 to (1594 to 2227), 20 to (1626 to 2247),
        21 to (1626 to 2245), 22 to (1626 to 2240), 23 to (1618 to 2087),
        24 to (1578 to 2160), 25 to (1570 to 2246), 26 to (1626 to 2206),
        27 to (1419 to 2253), 28 to (1570 to 1976), 29 to (1419 to 2254),
        30 to (1562 to 2254), 31 to (1610 to 2247), 32 to (1562 to 2220),
        33 to (1482 to 2027), 34 to (1411 to 2137), 35 to (1522 to 2082),
        36 to (1411 to 2110), 37 to (1578 to 2107), 38 to (1411 to 2082),
        39 to (1482 to 2085), 40 to (1602 to 2083), 41 to (1466 to 2087),
        42 to (1626 to 2120), 43 to (1522 to 2183), 44 to (1594 to 2144),
        45 to (1626 to 2079), 46 to (1626 to 2080), 47 to (1626 to 2023),
        48 to (1562 to 2076), 49 to (1387 to 2125), 50 to (1427 to 2014),
        51 to (1570 to 2017), 52 to (1626 to 2173), 53 to (1626 to 2185),
        54 to (1626 to 2151), 55 to (1626 to 1982), 56 to (1594 to 2174),
        57 to (1626 to 2024), 58 to (1594 to 1986), 59 to (1626 to 2174),
        60 to (1459 to 2110)
    )

    /** 获取全部 Mock 页面详情（60 页） */
    fun getMockPageDetails(): List<PageDetailRes> {
        // Maps 1..60 through createPageDetail, so list position i holds page i + 1. Each call
        // rebuilds all 60 pages and their block lists.
        return (1..60).map { pageIndex ->
            createPageDetail(pageIndex)
        }
    }

    /**
     * Builds one page response and never fails for any Int. An index with no size entry or title
     * still produces a page, with a fallback size, chapter 1 and a generated title.
     */
    private fun createPageDetail(pageIndex: Int): PageDetailRes {
        // pageImageInfo has keys 1 to 60, and both public callers pass only 1 to 60. The 1600x2200
        // fallback is therefore reached only by other indices.
        val (width, height) = pageImageInfo[pageIndex] ?: (1600 to 2200)
        // Groups pages in fives, which is the same as (idx - 1) / 5 + 1 for 1..60. For example,
        // page 23 falls in 21..25 and gets chapter 5. Any index outside 1..60 gets chapter 1.
        val chapterIdFor = { idx: Int ->
            when(idx) {
                in 1..5 -> 1
                in 6..10 -> 2
                in 11..15 -> 3
                in 16..20 -> 4
                in 21..25 -> 5
                in 26..30 -> 6
                in 31..35 -> 7
                in 36..40 -> 8
                in 41..45 -> 9
                in 46..50 -> 10
                in 51..55 -> 11
                in 56..60 -> 12
                else -> 1
            }
        }
        // chapterId goes only to createBlocksForPage.
        val chapterId = chapterIdFor(pageIndex)

        // 每页的标题
        val title = when (pageIndex) {
            // Pages that start a chapter (1, 6, 11, ... 56) carry the "第N章" heading. The heading
            // number matches chapterIdFor.
            1 -> "第1章 引论"
            // Pages between chapter starts carry a section title. For pages above 8, that title
            // also becomes the content of the page's single block.
            2 -> "§1 预备知识"
            3 -> "基本概念"
            4 -> "向量与角度"
            5 -> "基本记号"
            6 -> "第2章 三角形的巧合点"
            7 -> "重心"
            8 -> "外心"
            9 -> "内心"
            10 -> "垂心"
            11 -> "第3章 圆幂定理"
            12 -> "圆幂的定义"
            13 -> "圆幂定理的证明"
            14 -> "圆幂定理的应用"
            15 -> "圆幂定理的推广"
            16 -> "第4章 相似形"
            17 -> "相似形的性质"
            18 -> "相似三角形的判定"
            19 -> "相似三角形的性质"
            20 -> "相似形的应用"
            21 -> "第5章 勾股定理"
            22 -> "勾股定理的发现"
            23 -> "勾股定理的证明"
            24 -> "勾股定理的应用"
            25 -> "勾股定理的推广"
            26 -> "第6章 三角函数"
            27 -> "正弦函数的定义"
            28 -> "余弦函数的定义"
            29 -> "正切函数的定义"
            30 -> "三角函数的性质"
            31 -> "第7章 解析几何初步"
            32 -> "坐标系的概念"
            33 -> "直线的方程"
            34 -> "圆的方程"
            35 -> "直线与圆的位置关系"
            36 -> "第8章 向量代数"
            37 -> "向量的运算"
            38 -> "向量的数量积"
            39 -> "向量的向量积"
            40 -> "向量的应用"
            41 -> "第9章 立体几何"
            42 -> "空间中的直线"
            43 -> "空间中的平面"
            44 -> "直线与平面"
            45 -> "平面与平面"
            46 -> "第10章 概率初步"
            47 -> "随机事件"
            48 -> "概率的定义"
            49 -> "条件概率"
            50 -> "独立事件"
            51 -> "第11章 统计初步"
            52 -> "数据的收集"
            53 -> "数据的整理"
            54 -> "数据的分析"
            55 -> "统计图表"
            56 -> "第12章 数学建模"
            57 -> "模型的概念"
            58 -> "模型的建立"
            59 -> "模型的分析"
            // Indices outside 1 to 60 fall to the else branch, which builds a "第N页" label from the
            // number itself.
            60 -> "模型的应用"
            else -> "第${pageIndex}页"
        }

        // rawText is the title, a blank line and one fixed sentence. pageImageUrl zero-pads the
        // index to three digits and appends the size, so page 7 becomes
        // /sdcard/zzz/xiguan_007_0001_1555x1988.png. The same two numbers also fill width and
        // height.
        return PageDetailRes(
            data = PageDetailData(
                title = title,
                pageIndex = pageIndex,
                page = PageContent(
                    rawText = "$title\n\n本书主要介绍近代欧氏几何学的基本知识...",
                    pageImageUrl = "/sdcard/zzz/xiguan_${"%03d".format(pageIndex)}_0001_${width}x${height}.png",
                    width = width,
                    height = height
                ),
                blocks = createBlocksForPage(pageIndex, width, height, title, chapterId)
            )
        ).apply {
            // status, message and error are set after construction through apply, not through the
            // constructor. A 200 status with a null error marks every mock page as a success.
            status = 200
            message = "ok"
            error = null
        }
    }

    /**
     * Pages above 8 get one block: id pageIndex * 100, the title as content and the fixed box
     * [204, 170, 372, 199]. Every page above 8 is at least 1387 px wide, so that box fits. Pages 1
     * to 8 get hand-written lists, and 0 or negative indices fall through to an empty list. The
     * four numbers of a box are left, top, right and bottom in page pixels, as page 1 shows.
     */
    private fun createBlocksForPage(
        pageIndex: Int, pageWidth: Int, pageHeight: Int, title: String, chapterId: Int
    ): List<Block> {
        // 第1-8页使用详细的block数据
        if (pageIndex > 8) {
            // 其他页面使用默认单块内容
            return listOf(
                Block(
                    id = pageIndex * 100,
                    sortOrder = 1,
                    content = title,
                    imageUrl = "",
                    bboxJson = listOf(204, 170, 372, 199)
                )
            )
        }

        // Block ids are pageIndex * 100 plus the block's position on the page, so page 6 uses 600
        // to 607. Every sortOrder is 1. Each page's boxes fit inside that page's pixel size from
        // pageImageInfo. For example, page 1 is 256x228 and its last box ends at y 228.
        return when (pageIndex) {
            // Page 1 is 256x228. It has five rows 40 px tall, starting at y 10 and stepping by 50.
            // The last row is cut off at 228 so it stays inside the image.
            1 -> listOf(
                Block(100, 1, "第1章 引论", "", listOf(10, 10, 246, 50)),
                Block(101, 1, "本书主要介绍近代欧氏几何学的基本知识", "", listOf(10, 60, 246, 100)),
                Block(102, 1, "欧氏几何是数学的一个重要分支", "", listOf(10, 110, 246, 150)),
                Block(103, 1, "本章作为全书的引论", "", listOf(10, 160, 246, 200)),
                Block(104, 1, "预备知识包括集合论基础", "", listOf(10, 210, 246, 228)),
            )
            // Page 2 has the same 256x228 size as page 1 and the same box layout, with different
            // text.
            2 -> listOf(
                Block(200, 1, "§1 预备知识", "", listOf(10, 10, 246, 50)),
                Block(201, 1, "定义1.1：向量是既有大小又有方向的量", "", listOf(10, 60, 246, 100)),
                Block(202, 1, "向量的表示方法", "", listOf(10, 110, 246, 150)),
                Block(203, 1, "a = (x, y)", "", listOf(10, 160, 246, 200)),
                Block(204, 1, "向量的模：|a| = √(x²+y²)", "", listOf(10, 210, 246, 228)),
            )
            // Page 3 is only 147x205, so its boxes use 5 px margins and 35 px rows, and the last
            // row ends at 205.
            3 -> listOf(
                Block(300, 1, "基本概念", "", listOf(5, 5, 142, 40)),
                Block(301, 1, "点：几何学基本元素", "", listOf(5, 50, 142, 85)),
                Block(302, 1, "线：点的集合", "", listOf(5, 95, 142, 130)),
                Block(303, 1, "角：两条射线的夹角", "", listOf(5, 140, 142, 175)),
                Block(304, 1, "三角形：三条线段围成", "", listOf(5, 185, 142, 205)),
            )
            // Page 4 is 200x250. Its rows span x 10 to 190, and the last row ends exactly at 250.
            4 -> listOf(
                Block(400, 1, "向量与角度", "", listOf(10, 10, 190, 50)),
                Block(401, 1, "向量的数量积（点积）", "", listOf(10, 60, 190, 100)),
                Block(402, 1, "a·b = |a||b|cosθ", "", listOf(10, 110, 190, 150)),
                Block(403, 1, "其中θ为向量夹角", "", listOf(10, 160, 190, 200)),
                Block(404, 1, "性质：交换律", "", listOf(10, 210, 190, 250)),
            )
            // Page 5 has the same 200x250 size as page 4 and the same box layout, with different
            // text.
            5 -> listOf(
                Block(500, 1, "基本记号", "", listOf(10, 10, 190, 50)),
                Block(501, 1, "三角形ABC", "", listOf(10, 60, 190, 100)),
                Block(502, 1, "A、B、C 表示顶点", "", listOf(10, 110, 190, 150)),
                Block(503, 1, "a、b、c 表示边长", "", listOf(10, 160, 190, 200)),
                Block(504, 1, "α、β、γ 表示角度", "", listOf(10, 210, 190, 250)),
            )
            // Page 6 is 1611x2154 and lists items in two columns. Blocks 603 and 604 sit at x 100
            // to 750, and blocks 605 and 606 sit at x 800 to 1450 on the same rows. Block 607 is a
            // tall figure box that reaches y 2100.
            6 -> listOf(
                Block(600, 1, "第2章 三角形的巧合点",
                    "", listOf(100, 100, 1500, 200)),
                Block(601, 1, "在三角形几何中，有许多重要的巧合点",
                    "", listOf(100, 250, 1500, 350)),
                Block(602, 1, "本章将介绍以下巧合点：",
                    "", listOf(100, 400, 750, 480)),
                Block(603, 1, "1. 重心（Centroid）",
                    "", listOf(100, 500, 750, 580)),
                Block(604, 1, "2. 外心（Circumcenter）",
                    "", listOf(100, 600, 750, 680)),
                Block(605, 1, "3. 内心（Incenter）",
                    "", listOf(800, 500, 1450, 580)),
                Block(606, 1, "4. 垂心（Orthocenter）",
                    "", listOf(800, 600, 1450, 680)),
                Block(607, 1, "图2-1 三角形的四心",
                    "", listOf(100, 750, 1500, 2100)),
            )
            // Page 7 is 1555x1988 and has only text blocks. Its lowest box ends at y 980, and no
            // box reaches past x 1450.
            7 -> listOf(
                Block(700, 1, "重心",
                    "", listOf(100, 100, 1450, 200)),
                Block(701, 1, "定义：三角形的三条中线交于一点",
                    "", listOf(100, 250, 1450, 350)),
                Block(702, 1, "性质：",
                    "", listOf(100, 400, 500, 460)),
                Block(703, 1, "1. 重心到顶点的距离等于到对边中点距离的2倍",
                    "", listOf(100, 480, 1450, 560)),
                Block(704, 1, "2. 重心将每条中线分成2:1的比例",
                    "", listOf(100, 580, 1450, 660)),
                Block(705, 1, "坐标公式：",
                    "", listOf(100, 700, 500, 760)),
                Block(706, 1, "G = ((x₁+x₂+x₃)/3, (y₁+y₂+y₃)/3)",
                    "", listOf(100, 780, 1450, 860)),
                Block(707, 1, "其中(x₁,y₁)是顶点坐标",
                    "", listOf(100, 900, 1450, 980)),
            )
            // Page 8 is 1626x2242 and has nine blocks, ids 800 to 808. The last is a figure box
            // that reaches y 2180.
            8 -> listOf(
                Block(800, 1, "外心",
                    "", listOf(100, 100, 1520, 220)),
                Block(801, 1, "定义：三角形的三条边的垂直平分线交于一点",
                    "", listOf(100, 250, 1520, 370)),
                Block(802, 1, "性质：",
                    "", listOf(100, 400, 500, 460)),
                Block(803, 1, "1. 外心是三角形外接圆的圆心",
                    "", listOf(100, 480, 1520, 580)),
                Block(804, 1, "2. 外心到三个顶点的距离相等",
                    "", listOf(100, 600, 1520, 700)),
                Block(805, 1, "外接圆半径公式：",
                    "", listOf(100, 740, 600, 800)),
                Block(806, 1, "R = abc / (4S)",
                    "", listOf(100, 820, 800, 900)),
                Block(807, 1, "其中a、b、c是三边长，S是面积",
                    "", listOf(100, 940, 1520, 1040)),
                Block(808, 1, "图2-2 外心的位置",
                    "", listOf(100, 1100, 1520, 2180)),
            )
            else -> emptyList()
        }
    }

    /** 获取单个页面的 Mock 详情 */
    fun getMockPageDetail(pageIndex: Int): PageDetailRes? {
        // The same range bounds pageImageInfo and the titles. Index 0 or 61 gets null here instead
        // of a fallback page, so this method serves only pages 1 to 60.
        if (pageIndex < 1 || pageIndex > 60) return null
        // Each call builds a new page, so two calls for the same index return separate objects.
        return createPageDetail(pageIndex)
    }

    /** 获取 Mock 目录数据 */
    fun getMockToc(textbookId: Int = 1): TocDataRes {
        // The tree has three roots with parentId null, and each child's parentId equals its
        // parent's id. Ids run from 0 to 13 with no repeats. sortOrder restarts at 1 under each
        // parent, and the first root uses 0. Taken in reading order, startPageIndex never
        // decreases, going from 1 up to 55, all within the 60 mock pages. Leaf chapters leave out
        // children, so they take that parameter's default. Every node copies textbookId.
        val chapters = listOf(
            Chapter(
                id = 0, textbookId = textbookId, parentId = null,
                title = "内容简介", sortOrder = 0, startPageIndex = 1,
                children = emptyList()
            ),
            Chapter(
                id = 1, textbookId = textbookId, parentId = null,
                title = "第一大章节", sortOrder = 1, startPageIndex = 4,
                children = listOf(
                    Chapter(
                        id = 2, textbookId = textbookId, parentId = 1,
                        title = "一、整除理论", sortOrder = 1, startPageIndex = 4,
                        children = listOf(
                            Chapter(id = 3, textbookId = textbookId, parentId = 2, title = "1.1角与弧度制", sortOrder = 1, startPageIndex = 23),
                            Chapter(id = 4, textbookId = textbookId, parentId = 2, title = "1.2基本性质", sortOrder = 2, startPageIndex = 24),
                            Chapter(id = 5, textbookId = textbookId, parentId = 2, title = "1.3最小自然数原理与数学归纳原理", sortOrder = 3, startPageIndex = 27)
                        )
                    ),
                    Chapter(
                        id = 6, textbookId = textbookId, parentId = 1,
                        title = "二、整除理论2", sortOrder = 2, startPageIndex = 30,
                        children = listOf(
                            Chapter(id = 7, textbookId = textbookId, parentId = 6, title = "1.1角与弧度制", sortOrder = 1, startPageIndex = 31),
                            Chapter(id = 8, textbookId = textbookId, parentId = 6, title = "1.2基本性质", sortOrder = 2, startPageIndex = 36),
                            Chapter(id = 9, textbookId = textbookId, parentId = 6, title = "1.3最小自然数原理", sortOrder = 3, startPageIndex = 40)
                        )
                    )
                )
            ),
            Chapter(
                id = 10, textbookId = textbookId, parentId = null,
                title = "第二大章节", sortOrder = 2, startPageIndex = 44,
                children = listOf(
                    Chapter(
                        id = 11, textbookId = textbookId, parentId = 10,
                        title = "一、整除理论", sortOrder = 1, startPageIndex = 45,
                        children = listOf(
                            Chapter(id = 12, textbookId = textbookId, parentId = 11, title = "1.1角与弧度制", sortOrder = 1, startPageIndex = 50),
                            Chapter(id = 13, textbookId = textbookId, parentId = 11, title = "1.2基本性质", sortOrder = 2, startPageIndex = 55)
                        )
                    )
                )
            )
        )
        // TocData carries textbookId at the top level too, the same value each chapter node holds.
        return TocDataRes(
            data = TocData(textbookId = textbookId, chapters = chapters)
        ).apply {
            status = 200
            message = "ok"
            error = null
        }
    }

    /** 获取 Mock 笔记数据 */
    fun getMockNotes(userId: Int = 10001, textbookId: Int = 1): NoteRes {
        // There are two kinds of note. Notes 501 and 504 have no page position. Notes 502 and 503
        // point to page 22 through pageId and blockId. All four leave chapterId, qaSessionId and
        // qaTurnId null.
        val notes = listOf(
            SavedNote(
                id = 501, userId = userId, textbookId = textbookId,
                chapterId = null, pageId = null, blockId = null,
                qaSessionId = null, qaTurnId = null,
                content = "多人实时协作：你和团队成员可以同时在同一个设计文件中工作，像 Google Docs 一样。",
                questionSnapshot = null, answerSnapshot = null,
                createdAt = "2026-06-22T10:00:00", updatedAt = "2026-06-22T10:00:00"
            ),
            SavedNote(
                id = 502, userId = userId, textbookId = textbookId,
                chapterId = null, pageId = 22, blockId = 159,
                qaSessionId = null, qaTurnId = null,
                content = "《初等数论（第三版）》第 22 页的阅读笔记。",
                questionSnapshot = null, answerSnapshot = null,
                createdAt = "2026-06-22T09:30:00", updatedAt = "2026-06-22T09:30:00"
            ),
            SavedNote(
                id = 503, userId = userId, textbookId = textbookId,
                chapterId = null, pageId = 22, blockId = 160,
                qaSessionId = null, qaTurnId = null,
                content = "《初等数论（第三版）》第 22 页的阅读笔记。长按效果",
                questionSnapshot = null, answerSnapshot = null,
                createdAt = "2026-06-21T15:20:00", updatedAt = "2026-06-21T15:20:00"
            ),
            SavedNote(
                id = 504, userId = userId, textbookId = textbookId,
                chapterId = null, pageId = null, blockId = null,
                qaSessionId = null, qaTurnId = null,
                content = "这里是我的笔记，记录了关于整除理论的关键知识点和证明思路。",
                questionSnapshot = null, answerSnapshot = null,
                createdAt = "2026-06-18T10:00:00", updatedAt = "2026-06-18T10:00:00"
            )
        )
        // The notes keep a fixed order with the newest createdAt first. There is no filtering or
        // paging, and userId and textbookId are only copied into every note.
        return NoteRes(
            data = NoteData(
                notes = notes
            )
        ).apply {
            status = 200
            message = "ok"
            error = null
        }
    }

    /** 获取 Mock 统一笔记列表数据（4 条） */
    fun getMockSavedItems(
        userId: String = "10001",
        textbookId: Int = 1,
        savedType: Int = 0,
        page: Int = 1,
        pageSize: Int = 100
    ): SavedItemsRes {
        // The four items are built positionally in a fixed order. The filter and the slice below
        // keep that order.
        val allItems = listOf(
            NoteItem(9001, "近代欧氏几何学", 10, null, null, 1, "页面收藏", null, "2026-06-24 10:00:00"),
            NoteItem(9002, "近代欧氏几何学", 19, 2001, 3001, 2, "问答记录", "这一步为什么这样变形？", "2026-06-24 10:00:00"),
            NoteItem(9003, "近代欧氏几何学", 25, 2002, 3002, 2, "问答记录", "这个公式怎么推导出来的？", "2026-06-23 15:30:00"),
            NoteItem(9004, "近代欧氏几何学", 5, null, null, 1, "页面收藏", null, "2026-06-22 09:30:00"),
        )
        // savedType 1 or 2 keeps only the items whose savedType matches. 0 and any other value
        // return every item, so an unknown type acts like "all" instead of giving an empty list.
        val filtered = when (savedType) {
            1 -> allItems.filter { it.savedType == 1 }
            2 -> allItems.filter { it.savedType == 2 }
            else -> allItems
        }
        // from is the zero-based start of the requested page. Page 1 with pageSize 100 gives from
        // 0 and to min(100, 4) = 4, which is the whole list. Page 2 with pageSize 3 gives from 3
        // and to 4, which is one item.
        val from = (page - 1) * pageSize
        val to = minOf(from + pageSize, filtered.size)
        // When from reaches or passes the end, the result is an empty list and subList is not
        // called. For example, page 3 with pageSize 2 gives from 4 against a size of 4.
        val paged = if (from < filtered.size) filtered.subList(from, to) else emptyList()
        // total counts all filtered items, not just the items in this slice. page and pageSize are
        // echoed back as received.
        return SavedItemsRes(
            data = SavedItemsData(items = paged, total = filtered.size, page = page, pageSize = pageSize)
        ).apply {
            status = 200
            message = "ok"
            error = null
        }
    }
}
