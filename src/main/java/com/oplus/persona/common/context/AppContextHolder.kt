package com.oplus.persona.common.context

import android.annotation.SuppressLint
import android.content.Context

@SuppressLint("StaticFieldLeak")
object AppContextHolder {
    /**
     * Must be assigned before any VersionedStringResolver name is first read. Reading it earlier
     * throws UninitializedPropertyAccessException.
     */
    lateinit var context: Context
}
