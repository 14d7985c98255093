/*
 * Accepts AIMemoryCollection rows only when "valid" is "1" and both collection name and summary
 * are present; values pass through unchanged.
 */
package com.oplus.persona.business.engine.portrait.data.dmp.processor

import android.text.TextUtils

class AiMemoryCollectionProcessor : AbsDmpDataProcessor() {

    override fun getSourceName(): String {
        return "AIMemoryCollection"
    }

    override fun isValid(item: HashMap<String, String>): Boolean {
        val isValid = "1" == item["valid"]

        val isCollectionNameComEmpty = TextUtils.isEmpty(item["collectionNameCom"])
        val isCollectionSummaryComEmpty = TextUtils.isEmpty(item["collectionSummaryCom"])
        // TextUtils.isEmpty does not treat the literal text "null" as empty, so a summary stored
        // as that word is rejected separately.
        val isCollectionSummaryComNull = "null" == item["collectionSummaryCom"]
        val nonCollectionSummaryComEmpty = !isCollectionNameComEmpty && !isCollectionSummaryComEmpty && !isCollectionSummaryComNull

        return isValid && nonCollectionSummaryComEmpty
    }

    override fun transformValue(fieldName: String, value: String): String {
        return value
    }
}
