/*
 * Launches the AI Memory detail screen through an explicit action and package, passing the memory
 * id as the "id" extra.
 */
package com.oplus.oss.route

import android.content.Intent
import android.os.Bundle
import androidx.core.os.bundleOf

/**
 * Memory route (AI Memory detail)
 */
internal object MemoryRoute : IRoute {
    fun openMemoryDetail(extras: Bundle) {
        val intent = Intent("com.oplus.aimemory.action.VIEW_DETAIL").apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            putExtra("id", extras.getString("memoryId"))
            setPackage("com.oplus.aimemory")
        }
        routeInternal(intent, extras)
    }

    /**
     * A missing memoryId becomes the literal string "null" through toString, not a null extra.
     */
    fun openMemoryDetailFromResult(result: Map<String, Any?>, isWindowingMode: Boolean) = openMemoryDetail(
        bundleOf(
            "memoryId" to result["memoryId"].toString(),
            "windowing_mode" to isWindowingMode
        )
    )
}
