/*
 * Rewrites one stored property value into richer text for a few index resources by reading other
 * fields of the same document's meta row and joining them with the value. rewriteValue chooses a
 * case from the index's resource name, the property name and the configured region, and the first
 * case that matches returns. Each private helper looks up field ids in the index config and reads
 * their values from MetaInfoTableAdapter. Most helpers return the input unchanged when the meta
 * row is missing. Bill details go to BillHelper.formatBill with sharedSuffix, which callers set
 * before the call.
 */
package com.oplus.oss.enginecore.storageengine

import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.config.ConfigManager
import com.oplus.oss.config.OSSConfig
import com.oplus.oss.enginecore.storageengine.adapter.MetaInfoTableAdapter
import org.json.JSONException
import org.json.JSONObject

internal object RecordTextRewriter {

    /**
     * Bill fields read by rewriteDetail in this order; the order carries into formatBill because
     * the values go into a LinkedHashMap.
     */
    private val detailFieldNames: List<String> = listOf(
        "transactionType",
        "paymentSource",
        "category",
        "purposeInfo",
        "merchantName",
        "productName",
        "transactionStatus",
        "remarks",
        "extra",
        "amount",
        "transactionTime"
    )

    @JvmStatic
    fun rewriteValue(indexId: Int, docId: Int, propertyName: String, value: String): String? {
        val resource = ConfigManager.getInstance().getResource(indexId)
        val region = OSSConfig.getInstance().region

        when {
            (resource == "file" || resource == ConfigManager.getNoteResource()) && propertyName == "content" -> {
                return rewriteTitle(indexId, docId, value)
            }

            ("com.oplus.aimemory#donate_AIMemory" == resource) && ("titleSummary" == propertyName) -> {
                // The multilingual JSON is used only when region is "export" and multilingual
                // vectors are enabled; otherwise the separate stored fields are joined.
                val enableMultilingualVector = ConfigManager.hasVectorMultilingual()
                return if (("export" == region) && (enableMultilingualVector)) {
                    rewriteTitleMultilingualSummary(indexId, docId, value)
                } else {
                    rewriteTitleSummary(indexId, docId, value)
                }
            }

            ("com.oplus.aimemory#billsDonate_Bills" == resource) && ("detail" == propertyName) -> {
                // sharedSuffix is read at call time, so whatever a caller last assigned applies to
                // this rewrite.
                return rewriteDetail(indexId, docId, value, sharedSuffix)
            }

            ("export" == region) && ("calendar" == resource) && ("description" == propertyName) -> {
                return rewriteDescription(indexId, docId, value)
            }

            (resource == "settings") && (propertyName == "desc") -> {
                // Example: title "Wi-Fi", desc "Manage networks" and breadcrumbs "Connections"
                // give {"settingName":"Wi-Fi","settingDescription":"Manage
                // networks","settingPath":"Connections"}.
                val metaData = MetaInfoTableAdapter.getMetaByDocId(indexId, docId) ?: return value
                val indexConfig = ConfigManager.getInstance().getIndexConfig(indexId)
                // Field ids are narrowed to Short because getFieldValue takes a short id.
                val titleFieldId = indexConfig.getStoreFieldId("data_title").toShort()
                val mTitleValue: Any? = metaData.getFieldValue(titleFieldId)
                val breadCrumbsFieldId = indexConfig.getStoreFieldId("breadCrumbs").toShort()
                val breadCrumbsValue: Any? = metaData.getFieldValue(breadCrumbsFieldId)
                val json = JSONObject()
                try {
                    json.put("settingName", mTitleValue)
                    json.put("settingDescription", value)
                    json.put("settingPath", breadCrumbsValue)
                } catch (exception: JSONException) {
                    DmpLog.error("DatabaseRewriteHelper", "rewrite settings desc error: ${exception.message}")
                    return value
                }

                return json.toString()

            }
        }
        return value
    }

    @JvmStatic
    private fun rewriteTitle(indexId: Int, docId: Int, value: String): String {
        val indexConfig = ConfigManager.getInstance().getIndexConfig(indexId)
        val titleId = indexConfig.getStoreFieldId("title").toShort()
        val metaData = MetaInfoTableAdapter.getMetaByDocId(indexId, docId) ?: return value
        // Example: title "Report" and content "Q3 numbers" give "Report: Q3 numbers"; a missing
        // meta row or title keeps value.
        val title = metaData.getFieldValue(titleId) ?: return value
        return "$title: $value"
    }

    @JvmStatic
    private fun rewriteDescription(indexId: Int, docId: Int, value: String): String {
        val indexConfig = ConfigManager.getInstance().getIndexConfig(indexId)
        // The calendar entry's "name" field acts as the prefix, so name "Dentist" and description
        // "bring card" give "Dentist: bring card".
        val titleId = indexConfig.getStoreFieldId("name").toShort()
        val metaData = MetaInfoTableAdapter.getMetaByDocId(indexId, docId) ?: return value
        val name = metaData.getFieldValue(titleId) ?: return value
        return "$name: $value"
    }

    @JvmStatic
    private fun rewriteDetail(
        indexId: Int,
        docId: Int,
        value: String,
        suffix: String?
    ): String {
        val indexConfig = ConfigManager.getInstance().getIndexConfig(indexId)
        // Unlike the other helpers, a missing meta row does not return value; every lookup yields
        // null, the map stays empty, and formatBill still runs.
        val metaData = MetaInfoTableAdapter.getMetaByDocId(indexId, docId)
        val propertyList = LinkedHashMap<String, Any>()

        detailFieldNames.forEach { fieldName ->
            val fieldValue = metaData?.getFieldValue(indexConfig.getStoreFieldId(fieldName).toShort())

            // Null or empty fields are left out, so formatBill only sees keys that have text.
            if (fieldValue != null && fieldValue.toString().isNotEmpty()) {
                propertyList[fieldName] = fieldValue
            }
        }

        return BillHelper.formatBill(propertyList, suffix)
    }

    @JvmStatic
    private fun rewriteTitleSummary(indexId: Int, docId: Int, value: String): String {
        val indexConfig = ConfigManager.getInstance().getIndexConfig(indexId)
        val labelId = indexConfig.getStoreFieldId("labels").toShort()
        val appNameId = indexConfig.getStoreFieldId("appName").toShort()
        val keywordId = indexConfig.getStoreFieldId("keywords").toShort()
        val noteId = indexConfig.getStoreFieldId("notes").toShort()
        val schedulesId = indexConfig.getStoreFieldId("schedulesContents").toShort()
        val metaInfo = MetaInfoTableAdapter.getMetaByDocId(indexId, docId) ?: return value
        val labels = metaInfo.getFieldValue(labelId)
        val appName = metaInfo.getFieldValue(appNameId)
        val keywords = metaInfo.getFieldValue(keywordId)
        val notes = metaInfo.getFieldValue(noteId)
        val schedules = metaInfo.getFieldValue(schedulesId)
        // Example: value "Trip" with appName "Maps", keywords "hotel" and the rest null or empty
        // gives "Trip|Maps|hotel"; a skipped field adds no separator.
        val titleSummary = StringBuilder(value)
        if (appName != null) {
            if (appName.toString().isNotEmpty()) {
                titleSummary.append("|").append(appName)
            }
        }
        if (labels != null) {
            if (labels.toString().isNotEmpty()) {
                titleSummary.append("|").append(labels)
            }
        }
        if (keywords != null) {
            if (keywords.toString().isNotEmpty()) {
                titleSummary.append("|").append(keywords)
            }
        }
        if (notes != null) {
            if (notes.toString().isNotEmpty()) {
                titleSummary.append("|").append(notes)
            }
        }
        if (schedules != null) {
            if (schedules.toString().isNotEmpty()) {
                titleSummary.append("|").append(schedules)
            }
        }
        return titleSummary.toString()
    }

    @JvmStatic
    private fun rewriteTitleMultilingualSummary(indexId: Int, docId: Int, value: String): String {
        // joins the multilingual fields stored as JSON in the vector field
        val indexConfig = ConfigManager.getInstance().getIndexConfig(indexId)
        // Reads the meta row through getValidMetaByDocId, not getMetaByDocId as the other helpers
        // do.
        val metaInfo = MetaInfoTableAdapter.getValidMetaByDocId(indexId, docId) ?: return value
        val multilingualId = indexConfig.getStoreFieldId("vectorMultilingual").toShort()
        val mutilVector = metaInfo.getFieldValue(multilingualId)
        val content = StringBuilder()
        // Each key adds its "|" even when absent, so {"titleSummary":"Trip","appName":"Maps"}
        // gives "Trip|Maps||||". If parsing fails, the result is whatever was appended before the
        // failure, which is empty when the stored text is not a JSON object, and never the input
        // value.
        try {
            val jsonObj = JSONObject(mutilVector.toString())
            val multilingualTitleSummary = jsonObj.optString("titleSummary", "")
            content.append(multilingualTitleSummary)
            val multilingualAppName = jsonObj.optString("appName", "")
            content.append("|").append(multilingualAppName)
            val multilingualLabels = jsonObj.optString("labels", "")
            content.append("|").append(multilingualLabels)
            val multilingualKeywords = jsonObj.optString("keywords", "")
            content.append("|").append(multilingualKeywords)
            val multilingualNotes = jsonObj.optString("notes", "")
            content.append("|").append(multilingualNotes)
            val multilingualSchedulesContents = jsonObj.optString("schedulesContents", "")
            content.append("|").append(multilingualSchedulesContents)
        } catch (exception: JSONException) {
            DmpLog.error("DatabaseRewriteHelper", "rewriteAIMemTitleMultilingualSummary parse json error")
        }
        return content.toString()
    }

    @JvmStatic
    var sharedSuffix: String? = ""

}
