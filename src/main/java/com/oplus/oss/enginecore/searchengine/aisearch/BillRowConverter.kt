/*
 * Turns bill database rows into a DocInfo for the AI chain. Each row becomes an ordered map that
 * carries a fixed resource tag, its non-null fields, and localized transaction type and category
 * text. The wording comes from BillHelper for the language that BillTextGenerator resolves from
 * RecordTextRewriter.sharedSuffix. The finished DocInfo then goes through authorizeDocInfo with
 * the caller.
 */
package com.oplus.oss.enginecore.searchengine.aisearch

import com.oplus.oss.common.ai.strategy.DocInfo
import com.oplus.oss.enginecore.storageengine.BillHelper
import com.oplus.oss.enginecore.storageengine.BillTextGenerator
import com.oplus.oss.enginecore.storageengine.RecordTextRewriter

/**
 * 将账单数据库行转换为可传递给下游 AI 链路的结构化 DocInfo。
 */
object BillRowConverter {

    /**
     * Returns null when there are no rows; otherwise it builds one map per row, in row order.
     */
    fun buildSearchInput(billRows: List<Map<String, Any?>>, history: List<String>?, caller: String): DocInfo? {
        if (billRows.isEmpty()) {
            return null
        }
        val localeCtx = BillTextGenerator.resolveLanguageContext(RecordTextRewriter.sharedSuffix)
        val billHelper = BillHelper.forLanguage(localeCtx.language)
        val transactionTypeByCodeMap: Map<String, String> = billHelper.wording.transactionTypeDict
        val transactionTypeOther = billHelper.wording.defaultTransactionType
        val categoryMap = localeCtx.categoryMapForLang
        val billJsonList: MutableList<Map<String, Any>> = ArrayList(billRows.size)
        for (billRow in billRows) {
            // A LinkedHashMap keeps keys in the order they are added below.
            val item: MutableMap<String, Any> = LinkedHashMap()
            item["resource"] = "com.oplus.aimemory#billsDonate_Bills"
            (billRow["billId"] as? String)?.let {
                // The bill id also serves as docID; a missing or non-String billId leaves out both
                // keys.
                item["docID"] = it
                item["billId"] = it
            }
            billRow["amount"]?.let { item["amount"] = it }
            billRow["transactionTime"]?.let { item["transactionTime"] = it }
            billRow["transactionType"]?.let { typeCode ->
                item["transactionType"] = typeCode
                // The code is looked up by its string form, so a numeric 2 is looked up as "2". A
                // code with no dictionary entry gets defaultTransactionType.
                item["transactionTypeText"] = transactionTypeByCodeMap[typeCode.toString()] ?: transactionTypeOther
            }
            billRow["category"]?.let { cat ->
                val catStr = cat.toString()
                // An unmapped category takes the localized "other" group; if that entry is also
                // absent, the raw category string is kept.
                val localizedGroup = categoryMap[catStr] ?: categoryMap["other"]
                item["category"] = localizedGroup ?: catStr
            }
            billRow["merchantName"]?.let { item["merchantName"] = it }
            billRow["productName"]?.let { item["productName"] = it }
            billRow["purposeInfo"]?.let { item["purposeInfo"] = it }
            billRow["paymentSource"]?.let { item["paymentSource"] = it }
            billRow["remarks"]?.let { item["remarks"] = it }
            billRow["detail"]?.let { item["detail"] = it }
            billJsonList.add(item)
        }
        // A null history is passed on as an empty list.
        return DocInfo(billJsonList, history ?: emptyList()).authorizeDocInfo(caller)
    }
}
