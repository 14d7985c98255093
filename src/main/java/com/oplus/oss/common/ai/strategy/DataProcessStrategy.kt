/*
 * Turns a PostOutputData into a FinalResult by filtering its documents and granting the caller
 * read access to picture URIs. process builds the document list first, dropping repeated and
 * excess pictures. It then grants the first pictures on the calling thread and launches a
 * coroutine on the IO dispatcher for the rest. The caller package comes from the "caller" entry of
 * the query Bundle.
 */
package com.oplus.oss.common.ai.strategy

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.oplus.oss.common.utils.ContextUtils
import com.oplus.oss.common.utils.DmpLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class DataProcessStrategy: Processor<PostOutputData, FinalResult> {
    companion object {
        private const val TAG: String = "DataProcessStrategy"
        /**
         * Number of pictures granted synchronously in process: pictures at positions 0 to 15 are
         * granted before it returns.
         */
        private const val URI_PERMISSION_IN_GLOBAL: Int = 16
        /**
         * Cap on distinct pictures kept by buildDocList; once reached, further new pictures are
         * dropped.
         */
        private const val MAX_PIC_NUM = 500
    }

    /**
     * Returns each distinct resource value once, in HashSet order; docs without a resource are
     * skipped.
     */
    private fun collectResources(docList: List<Map<String, Any>>): List<String> {
        val resourceSet = HashSet<String>()

        // gather all resource types from docList
        for (doc in docList) {
            doc["resource"]?.let { resourceValue ->
                resourceSet.add(resourceValue.toString())
            }
        }

        return resourceSet.toList()
    }

    /**
     * The picture index counts every Picture doc, even ones skipped for an empty uri or caller, so
     * both calls in process split one sequence. Example: with 20 pictures, 0..15 run first and
     * 16..19 later.
     */
    private fun grantPictureUris(docList: List<Map<String, Any>>, queryParam: Bundle?, startIdx: Int, endIdx: Int) {
        var count = 0
        for (doc in docList) {
            if (doc["resource"] == "Picture") {
                val packageName = queryParam?.getString("caller") ?: ""
                val uri = doc["uri"]?.toString() ?: ""
                if (uri.isNotEmpty() && packageName.isNotEmpty()) {
                    if ((count >= startIdx) && (count < endIdx)) {
                        grantUriPermission(uri, packageName)
                    }
                }
                count++
            }
        }
    }

    /**
     * Returns false when the grant throws; the exception message is logged, not rethrown.
     */
    private fun grantUriPermission(uriStr: String, packageName: String): Boolean {
        val uri = Uri.parse(uriStr)
        val context = ContextUtils.getContext()
        if (context != null) {
            try {
                context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                return true
            } catch (iae: IllegalArgumentException) {
                DmpLog.debug(TAG, "pkg:$packageName," + DmpLog.sanitize(iae.message))
            } catch (e: SecurityException) {
                DmpLog.debug(TAG, "pkg:$packageName," + DmpLog.sanitize(e.message))
            }
            return false
        }
        return true
    }

    /**
     * Keeps non-picture docs in order, plus each picture whose media_id is new, up to MAX_PIC_NUM.
     */
    private fun buildDocList(postOutputData: PostOutputData): List<Map<String, Any>> {
        val docList = mutableListOf<Map<String, Any>>()
        val picSet = HashSet<String>()
        var picCount = 0

        postOutputData.finalResult.docInfo?.let { docInfo ->
            for (doc in docInfo.docInfo) {
                if (doc["resource"] == "Picture") {
                    val mediaId = doc["media_id"].toString()
                    if (picSet.contains(mediaId).not()) {
                        if (picCount < MAX_PIC_NUM) {
                            picSet.add(mediaId)
                            docList.add(doc)
                            picCount++
                        }
                    }
                } else {
                    docList.add(doc)
                }
            }
        }

        return docList
    }

    override fun process(input: PostOutputData): FinalResult? {
        val startTime = System.currentTimeMillis()
        val docList = buildDocList(input)

        val grantUriList = docList.toMutableList()
        grantPictureUris(docList, input.queryParams, 0, URI_PERMISSION_IN_GLOBAL)

        // the remaining pictures are granted in the background
        CoroutineScope(Dispatchers.IO).launch {
            // The doc count is passed as the end index, and pictures never outnumber docs, so this
            // covers every remaining picture; it may still run after process returns.
            grantPictureUris(grantUriList, input.queryParams, URI_PERMISSION_IN_GLOBAL, grantUriList.size)
        }

        val probeResults = input.finalResult.docInfo?.probeResult ?: emptyList()
        val endTime = System.currentTimeMillis()

        DmpLog.debug(TAG,"DataProcessStrategy costTime ${(endTime - startTime)} ms")
        return FinalResult(input.finalResult.scene, DocInfo(docList, probeResults)).apply {
            resourceTypes = collectResources(docList)
        }
    }

}
