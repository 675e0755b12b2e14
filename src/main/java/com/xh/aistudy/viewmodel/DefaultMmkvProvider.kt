package com.xh.aistudy.viewmodel

import com.tencent.matrix.trace.core.AppMethodBeat
import com.tencent.mmkv.MMKV

/**
 * A function object, so callers can take this as a supplier and get MMKV.defaultMMKV() on each
 * call.
 */
internal object DefaultMmkvProvider : () -> MMKV {
    fun createDefaultMmkv(): MMKV {
        AppMethodBeat.i(723)
        val mmkvDefault = MMKV.defaultMMKV()
        AppMethodBeat.o(723)
        return mmkvDefault
    }

    override fun invoke(): MMKV {
        AppMethodBeat.i(724)
        val mMMKV = createDefaultMmkv()
        AppMethodBeat.o(724)
        return mMMKV
    }
}
