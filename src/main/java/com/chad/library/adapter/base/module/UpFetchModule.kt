package com.chad.library.adapter.base.module

import com.chad.library.adapter.base.BaseQuickAdapter

/**
 * 直接在 [BaseQuickAdapter] 调用添加 [UpFetchModule]
 */
interface UpFetchModule {

    /**
     * @param baseQuickAdapter：当前 [BaseQuickAdapter]
     * @return [BaseUpFetchModule]
     */
    fun addUpFetchModule(baseQuickAdapter: BaseQuickAdapter<*, *>): BaseUpFetchModule {
        // Each call builds a new module bound to the given adapter; nothing is cached.
        return BaseUpFetchModule(baseQuickAdapter)
    }

}
