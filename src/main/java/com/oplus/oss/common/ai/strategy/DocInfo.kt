/*
 * Holds documents as string-keyed maps plus probe results, and prepares a caller-specific copy of
 * them. authorizeDocInfo copies every map and replaces each string thumbnailUri with the value
 * from ThumbnailWorker.grantUriString. For matching docs it sets updateTime or shifts all-day
 * calendar start times by the time zone offset. authorizedDocInfoString serializes that copy to
 * JSON.
 */
package com.oplus.oss.common.ai.strategy

import com.google.gson.annotations.SerializedName
import com.oplus.aisubsystem.sdk.common.utils.toJson
import com.oplus.oss.bussiness.calendar.UtcTimeUtils
import com.oplus.oss.bussiness.thumbnail.ThumbnailWorker
import com.oplus.oss.common.utils.ContextUtils
import com.oplus.oss.common.utils.DmpLog

data class DocInfo(
    @SerializedName("docInfo")
    val docInfo: List<Map<String, Any>>,
    @SerializedName("probeResult")
    val probeResult: List<String>
) {
    companion object {
        private const val TAG = "DocInfo"

        /**
         * Resource value marking docs whose createdTime is copied into updateTime.
         */
        private const val AI_MEMORY_CREATE_TIME = "com.oplus.aimemory#donate_AIMemory"
    }

    // Process the DocInfo to ensure all URIs are authorized for the caller
    fun authorizeDocInfo(caller: String): DocInfo {
        // Copies each map so the edits below leave this instance's docInfo unchanged.
        val docList = docInfo.map { it.toMutableMap() }.toMutableList()

        for (doc in docList) {
            // Check if this doc contains a thumbnailUri key
            val thumbnailUri = "thumbnailUri"
            if (doc.containsKey(thumbnailUri)) {
                DmpLog.debug(TAG, "origin thumbnail uri = ${doc[thumbnailUri]}")
                // A non-string thumbnailUri skips the rest of this doc, including the calendar
                // step.
                val rawUri = doc[thumbnailUri] as? String ?: continue
                // grant read-permission
                val context = ContextUtils.getContext()
                val authUri = ThumbnailWorker.grantUriString(context, caller, rawUri)
                doc[thumbnailUri] = authUri

                DmpLog.debug(TAG, "auth thumbnail uri = $authUri")

                // Checked only for docs that have a thumbnailUri; updateTime is set only when
                // createdTime is a Long.
                if (doc["resource"] == AI_MEMORY_CREATE_TIME) {
                    val createdTime = doc["createdTime"] as? Long
                    if (createdTime != null) {
                        doc["updateTime"] = createdTime
                    } else {
                        DmpLog.debug(TAG, "AiMemory ${doc["memoryId"]} create time is null")
                    }
                }
            }

            if (doc["resource"] == "calendar") {
                // A missing key prints as "null", so the shift applies only when the value prints
                // as "1".
                val allDay = doc["allDayIndex"].toString()
                if (allDay == "1") {
                    val startTimeKey = "startTime"

                    convertUtcOffset(startTimeKey, doc)
                }
            } else if (doc["resource"] == "calendarTodo") {
                val allDay = doc["allDay"].toString()
                if (allDay == "1") {
                    val startTimeKey = "start_time"

                    convertUtcOffset(startTimeKey, doc)
                }
            }
        }

        // Create a new DocInfo with the modified doc list
        return DocInfo(docList, probeResult)
    }

    /**
     * Only a String value that parses as Long is changed. Example: "1000" with an offset of 200
     * becomes "800"; a non-numeric string is logged and left as is.
     */
    private fun convertUtcOffset(key: String, doc: MutableMap<String, Any>) {
        try {
            val startTime = (doc[key] as? String)?.toLong()
            if (startTime != null) {
                var correctStartTime = startTime - UtcTimeUtils.getTimeZoneOffset()
                doc[key] = correctStartTime.toString()
            }
        } catch (e: Exception) {
            DmpLog.error("Unexpected Error", "An error occurred when process utc offset: ${e.message}")
        }
    }

    fun authorizedDocInfoString(caller: String): String {
        return authorizeDocInfo(caller).toJson().toString()
    }
}
