/*
 * Holds one shared MMKV store with ID "common" in multi-process mode, opened lazily on the first
 * read of mmkv.
 */
@file:Suppress("MagicNumber", "UNUSED")

package com.oplus.persona.common.mmkv

import com.tencent.mmkv.MMKV

object CommonMmkv {

private val lazyMmkv: Lazy<MMKV> = lazy { createMmkv() }

private fun createMmkv(): MMKV =
    MMKV.mmkvWithID(
        /* mmapID = */ "common",
        /* mode = */ MMKV.MULTI_PROCESS_MODE
    )

val mmkv: MMKV
    get() {
        return lazyMmkv.value
    }
}
