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

    @get:JvmName("appContextValue")
    val appContext: Context get() = context

    fun getAppContext(): Context = context

    val application: Context get() = context

    val instance: AppContextHolder get() = this

    fun get(): Context = context

    fun setAppContext(ctx: Context) {
        context = ctx
    }
}

/** The same holder under the name the trace and tag code use. */
typealias AppContext = AppContextHolder
