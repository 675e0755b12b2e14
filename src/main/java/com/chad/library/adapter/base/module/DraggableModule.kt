package com.chad.library.adapter.base.module

import com.chad.library.adapter.base.BaseQuickAdapter

/**
 * 直接在 [BaseQuickAdapter] 调用添加 [DraggableModule]
 */
interface DraggableModule {

    /**
     * @param baseQuickAdapter：当前 [BaseQuickAdapter]
     * @return [BaseDraggableModule]
     */
    fun addDraggableModule(baseQuickAdapter: BaseQuickAdapter<*, *>): BaseDraggableModule {
        // Each call builds a new module bound to the given adapter; nothing is cached.
        return BaseDraggableModule(baseQuickAdapter)
    }


}
