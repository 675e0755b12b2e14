package com.chad.library.adapter.base.module

import com.chad.library.adapter.base.BaseQuickAdapter

/**
 * 直接在 [BaseQuickAdapter] 调用添加 [LoadMoreModule]
 */
interface LoadMoreModule {

    /**
     * @param baseQuickAdapter：当前 [BaseQuickAdapter]
     * @return [BaseLoadMoreModule]
     */
    fun addLoadMoreModule(baseQuickAdapter: BaseQuickAdapter<*, *>): BaseLoadMoreModule {
        // Each call builds a new module bound to the given adapter; nothing is cached.
        return BaseLoadMoreModule(baseQuickAdapter)
    }

}
