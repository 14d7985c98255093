/*
 * Accepts AIMemory rows marked "valid" "1" that have a title or a summary and are not of memory
 * type "bill". It turns the comma-separated label and keyword fields into JSON lists.
 */
package com.oplus.persona.business.engine.portrait.data.dmp.processor

import android.text.TextUtils
import com.oplus.persona.common.ext.toJson

class AiMemoryProcessor : AbsDmpDataProcessor() {

    override fun getSourceName() : String{
        return "AIMemory"
    }

    override fun isValid( item :  HashMap<String, String>) : Boolean{
        val isValid = "1" == item["valid"]
        val isTitleComNotEmpty = !TextUtils.isEmpty(item["titleCom"])
        val isSummaryNotEmpty = !TextUtils.isEmpty(item["summaryCom"])
        val isBill = "bill" == item["memoryTypeCom"]
        return isValid && (isTitleComNotEmpty || isSummaryNotEmpty) && !isBill
    }

    override fun transformValue(fieldName: String, value: String): String {
        return if (fieldName == "labelsCom" || fieldName == "keywordsCom") {
            // For example, "a,b" becomes the two-element list ["a","b"] before toJson, and an
            // empty string becomes a list with one empty element.
            value.split(",").toList().toJson()
        } else {
            value
        }
    }
}
