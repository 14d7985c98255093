/*
 * Opens a single note by its "local_id" in whichever of two note packages is enabled, optionally
 * asking the app to highlight words or an attachment. The action comes from noteAction, which
 * prefers a newer open-note action when some activity resolves it and otherwise uses a legacy
 * action string. The finished intent goes through the shared routeInternal.
 */
package com.oplus.oss.route

import android.content.Intent
import android.os.Bundle

import androidx.core.os.bundleOf

import com.oplus.oss.common.utils.ContextUtils
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.common.utils.PackageUtils
import com.oplus.oss.config.ConfigManager
import com.oplus.oss.enginecore.storageengine.adapter.ChunkInfoTableAdapter

object NoteRoute : IRoute {

    fun route(extras: Bundle) = routeWithCaller(extras, null)

    fun routeWithCaller(extras: Bundle, fromPackage: String?) {
        val action = noteAction

        val intent = Intent(action)

        val targetPackage = when {
            PackageUtils.isAppEnabled(ContextUtils.getContext(), "com.oneplus.note") -> {
                "com.oneplus.note"
            }

            PackageUtils.isAppEnabled(ContextUtils.getContext(), "com.coloros.note") -> {
                "com.coloros.note"
            }

            else -> {
                null
            }
        }
        intent.setPackage(targetPackage)

        DmpLog.debug("IRoute.NoteRoute", "route. caller: $fromPackage, pkg: ${intent.`package`}")

        // When the caller matches the target package, the caller's existing task is kept; any
        // other caller also clears the task. Two nulls count as equal, so route() with no note
        // package enabled adds only NEW_TASK.
        if (fromPackage == intent.`package`) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        intent.putExtra("guid", extras.getString("local_id"))
        intent.putExtra("NoteDetailType", 1)

        // Highlight words win. The chunk branch after ?: runs only when the word list is null or
        // empty, because let returning Unit is non-null.
        extras.getStringArrayList("highlight_words")?.takeIf { it.isNotEmpty() }?.let {
            intent.putStringArrayListExtra("highlight_words", it)
        } ?: extras.getIntegerArrayList("highlight_chunk_id")?.takeIf { it.isNotEmpty() }?.let { attachmentChunks ->
            val noteResource = ConfigManager.getNoteResource()
            val resourceId = ConfigManager.getInstance().getResourceId(noteResource)
            val chunkConfig = ConfigManager.getInstance().getChunkconfig(resourceId)
            val chunkOnConfig = chunkConfig?.chunkOnConfigs?.get(0)
            if (chunkOnConfig != null) {
                // Only the first chunk id is looked up, and only when the chunk config has an
                // entry. Its asset id is converted with getAttachmentId before being sent as
                // "highlight_attachment".
                val attachmentChunkInfo = attachmentChunks.getOrNull(0)?.let {
                    ChunkInfoTableAdapter.getChunkById(resourceId, it)
                }
                val attachmentId = attachmentChunkInfo?.assetId
                if (attachmentId != null) {
                    intent.putExtra("highlight_attachment",
                    ChunkInfoTableAdapter.getAttachmentId(attachmentId))
                }
            }
        }
        routeInternal(intent, extras)
    }

    /**
     * The getter builds a probe intent and queries the package manager on every access.
     */
    val noteAction get() =  Intent("com.oplus.note.action.OPEN_NOTE")
        .takeIf {
            it.resolveActivity(ContextUtils.getContext().packageManager) != null
        }?.action ?: "action.nearme.note.textnote"

    override fun routeInternal(intent: Intent, extras: Bundle) = super.routeInternal(intent, extras)

    override fun showFallback() = super.showFallback()

    override val noAppMessage
        get() = super.noAppMessage

    fun routeResult(result: Map<String, Any>, isOpenWindowingMode: Boolean) {
        // A missing "local_id" becomes the string "null", which is then sent as the "guid" extra.
        val data = bundleOf(
            "docId" to result["docID"],
            "local_id" to result["local_id"].toString(),
            "windowing_mode" to isOpenWindowingMode
        )
        route(data)
    }
}
