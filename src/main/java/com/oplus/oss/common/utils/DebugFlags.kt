/*
 * Holds search and gallery feature switches whose defaults are replaced by system property values
 * only when DmpLog.isApkInDebug() returns true as the object initialises.
 */
package com.oplus.oss.common.utils

import com.oplus.oss.common.system.SystemProps

object DebugFlags {
    private var bypassGallery: Boolean = true
    private var internalSearch: Boolean = true

    private var aiAskSearch: Boolean = false
    private var noOcrGallerySearch: Boolean = false
    private var galleryAiImport: Boolean = false

    init {
        if (DmpLog.isApkInDebug()) {
            bypassGallery = SystemProps.getBoolean("debug.dmp.gallery.bypass", true)
            aiAskSearch = SystemProps.getBoolean("debug.dmp.aiask.search", false)
            internalSearch =
                SystemProps.getBoolean("debug.dmp.internal.search", true)
            noOcrGallerySearch =
                SystemProps.getBoolean("debug.dmp.noocr.gallery.search", false)
            galleryAiImport =
                SystemProps.getBoolean("debug.dmp.gallery.aiimport", false)
        }
    }

    fun isSearchBypassed(): Boolean {
        // Search counts as bypassed whenever aiAskSearch is off; only with it on does
        // bypassGallery decide.
        if (!aiAskSearch) return true
        return bypassGallery
    }

    fun isGalleryAiImport(): Boolean {
        // Mirrors galleryAiImport, which keeps its false default unless the debug check passed.
        if (!galleryAiImport) return false
        return true
    }
}
