/*
 * Opens or shares a local document described by a bundle or a search result map. Both actions
 * start from buildUri, which turns a "uri" or "path" extra into a content URI. They then guess a
 * MIME type and hand the intent to the shared IRoute launch helpers. Viewing can pin a specific
 * reader package and attach an "index_info" JSON snippet, taken from the first non-blank highlight
 * word or from a stored chunk's text. A missing file produces a toast posted to the main thread
 * instead of a launch.
 */
package com.oplus.oss.route

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.webkit.MimeTypeMap
import android.widget.Toast

import androidx.core.content.FileProvider
import androidx.core.os.bundleOf

import com.oplus.oss.R
import com.oplus.oss.common.utils.ContextUtils
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.common.utils.PackageUtils
import com.oplus.oss.common.utils.chunkprocessor.ChunkConverter
import com.oplus.oss.config.ConfigManager
import com.oplus.oss.enginecore.storageengine.adapter.ChunkInfoTableAdapter

import java.io.File
import java.util.Locale

import org.json.JSONObject

object FileRoute : IRoute {


    /**
     * A non-blank "path" is checked first, so a deleted file stops the route even when a "uri" is
     * also given; past that check "uri" wins over "path". With neither extra, the deleted-file
     * toast is shown and null is returned.
     */
    private fun buildUri(data: Bundle): Uri? {
        val filePath = data.getString("path")

        if (!filePath.isNullOrBlank() && !File(filePath).exists()) {
            postDeletedToast()
            return null
        }

        val id = data.getString("uri")
        return if (!id.isNullOrBlank()) {
            Uri.parse(id)
        } else if (!filePath.isNullOrBlank()) {
            // The authority is the app package plus ".fileprovider". A provider must be declared
            // with that authority, or getUriForFile throws.
            FileProvider.getUriForFile(
                ContextUtils.getContext(),
                ContextUtils.getContext().packageName + ".fileprovider",
                File(filePath)
            )
        } else {
            postDeletedToast()
            null
        }
    }


    private fun postDeletedToast() {
        // Posting to the main looper lets callers on any thread show the toast.
        Handler(Looper.getMainLooper()).post {
            showDeletedToast()
        }
    }

    private fun getMimeType(context: Context, uri: Uri): String? {
        var type = context.contentResolver.getType(uri)
        // A generic octet-stream answer is treated like no answer, so the file extension decides
        // instead.
        if (type == null || type == "application/octet-stream") {
            val path = uri.path
            if (path != null) {
                type = getMimeTypeFromPath(path)
            }
        }
        return type
    }

    private fun getMimeTypeFromPath(path: String): String? {
        var extension = MimeTypeMap.getFileExtensionFromUrl(path)
        val last = path.lastIndexOf('.')
        // Text after the last dot replaces the platform's extension guess. For example,
        // "/docs/Report.PDF" gives "PDF", which is lowercased to "pdf" before the lookup.
        if (last >= 0) {
            extension = path.substring(last + 1)
        }
        if (extension != null) {
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.lowercase(Locale.getDefault()))
        }
        return null
    }

    private fun shareFile(data: Bundle) {
        val uri = buildUri(data)
        if (uri == null) {
            DmpLog.report("IRoute.FileRoute", "view. uri is null.")
            return
        }

        val mimeType = getMimeType(ContextUtils.getContext(), uri)
        // The read-grant and new-task flags are added to the chooser intent by startChooser, not
        // to this intent.
        Intent(Intent.ACTION_SEND).apply {
            type = mimeType
            putExtra(Intent.EXTRA_STREAM, uri)
        }.let { startChooser(it, data) }
    }

    private fun viewFile(data: Bundle) {
        val uri = buildUri(data)
        if (uri == null) {
            DmpLog.report("IRoute.FileRoute", "view. uri is null.")
            return
        }

        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(uri, getMimeType(ContextUtils.getContext(), uri));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // The reader-specific extras are added only when that package is enabled; otherwise the
        // intent stays open to any viewer.
        if (PackageUtils.isAppEnabled(ContextUtils.getContext(), "andes.oplus.documentsreader")) {
            intent.setPackage("andes.oplus.documentsreader")
            intent.putExtra("need_auto_save", false)
            val highlightedList: List<String>? = data.getStringArrayList("highlight_words")
            val fistEffectiveString: String? = highlightedList?.firstOrNull {
                !it.isNullOrBlank()
            }

            val chunkId = data.getInt("chunkId", -1)
            val docId = data.getInt("docId", -1)
            var indexInfo: String? = fistEffectiveString
            // Both ids must be present, since -1 means absent. The chunk's stored text then
            // replaces the highlight word. getSnippet may turn it into an empty string, which the
            // blank check below drops.
            if (chunkId != -1 && docId != -1) {
                val configManager = ConfigManager.getInstance()
                val resourceId = configManager.getResourceId("file")
                val chunkConfig = configManager.getChunkconfig(resourceId)
                val indexConfig = chunkConfig?.chunkOnConfigs?.get(0)
                val chunkInfo = ChunkInfoTableAdapter.getChunkById(resourceId, chunkId)
                if (indexConfig != null && chunkInfo?.assetId != null) {
                    val fieldId: Int? = chunkInfo.chunkId
                    if (fieldId != null) {
                        val chunkConverter = ChunkConverter()
                        indexInfo = chunkConverter.getValue(indexConfig, resourceId, docId, fieldId)
                        indexInfo = getSnippet(indexInfo)
                    }
                }
            }
            if (!indexInfo.isNullOrBlank()) {
                // The reader receives the snippet wrapped as {"content": snippet} in a JSON
                // string.
                intent.putExtra("index_info", JSONObject().put("content", indexInfo).toString())
            }
        }
        routeInternal(intent = intent, extras = data)
    }

    // Last (up to) ten characters of the last non-empty line.
    private fun getSnippet(content: String?): String {
        if (content.isNullOrEmpty()) {
            return ""
        }
        val split = content.split(Regex("\n"))
        val actualWithIndex = split.dropLastWhile { it.isEmpty() }
        val actualLines = actualWithIndex.toTypedArray()
        if (actualLines.isEmpty()) {
            return ""
        }
        val actualLastLine = actualLines[actualLines.size - 1]
        // Example: "abc\nhello world!\n\n" splits into four parts and the two trailing empties are
        // dropped. The last line, "hello world!" (12 chars), then yields substring(2) = "llo
        // world!".
        return actualLastLine.substring((actualLastLine.length - 10).coerceAtLeast(0))
    }


    private fun showDeletedToast() = Toast.makeText(ContextUtils.getContext(), R.string.file_deleted, Toast.LENGTH_SHORT).show()

    override fun startChooser(intent: Intent, extras: Bundle) =
        super.startChooser(intent, extras)

    override fun routeInternal(intent: Intent, extras: Bundle) =
        super.routeInternal(intent, extras)

    override fun showFallback() = super.showFallback()

    override val noAppMessage
        get() = super.noAppMessage

    fun route(extras: Bundle) {
        val routeType = extras.getString("ROUTE_TYPE")
        if (routeType == "share") {
            shareFile(extras)
        } else {
            viewFile(extras)
        }
    }

    fun routeResult(result: Map<String, Any?>, isOpenWindowingMode: Boolean) {
        // Result keys are renamed to the bundle keys the view path reads. No "ROUTE_TYPE" is set,
        // so route always takes the view branch. A non-Int docID or chunkID makes Bundle.getInt
        // fall back to -1, which skips the chunk lookup.
        val data = bundleOf(
            "path" to result["absolutePath"]?.toString(),
            "uri" to result["id"]?.toString(),
            "docId" to result["docID"],
            "chunkId" to result["chunkID"],
            "windowing_mode" to isOpenWindowingMode
        )
        route(data)
    }
}
