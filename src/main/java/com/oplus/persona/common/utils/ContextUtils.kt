package com.oplus.persona.common.utils

import android.content.Context
import com.oplus.persona.common.context.AppContextHolder

/** Keeps the application context for the persona process. */
object ContextUtils {
    fun getInstance() = this

    fun init(context: Context) = AppContextHolder.setAppContext(context.applicationContext)
}
