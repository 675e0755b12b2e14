/*
 * Supplies the process-wide default MMKV instance whenever called as a function.
 */
package com.xh.aistudy.viewmodel

import com.tencent.mmkv.MMKV

internal object DefaultMmkvProvider : () -> MMKV {
    fun createDefaultMmkv(): MMKV {
        return MMKV.defaultMMKV()
    }

    override fun invoke(): MMKV {
        return createDefaultMmkv()
    }
}
