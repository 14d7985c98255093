package com.oplus.persona.business.engine.core.common

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import com.oplus.persona.business.engine.config.EngineConfigManager
import com.oplus.persona.common.log.PsnLog
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Base of the persona providers: they serve call() only; the data methods are empty.
 */
abstract class BusinessContentProvider : ContentProvider() {

    private val initialized = AtomicBoolean(false)

    abstract fun onInitialize(context: Context)

    override fun onCreate(): Boolean {
        beforeCall()
        return true
    }

    /** Runs onInitialize once, before the first call is served. */
    protected fun beforeCall() {
        val ctx = context ?: return
        if (initialized.compareAndSet(false, true)) onInitialize(ctx)
    }

    protected fun isPersonaFeatureAvailable(): Boolean = EngineConfigManager.isPersonaEnabled()

    protected fun logTag(): String = "ai.engine.business.${javaClass.simpleName}"

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        PsnLog.debug(logTag(), "query is not supported")
        return null
    }

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0
}
