/*
 * Keeps gallery rows marked "valid" "1" unless both "ocrCom" and "tagsCom" are empty or missing.
 */
package com.oplus.persona.business.engine.portrait.data.dmp.processor

import android.text.TextUtils

class GalleryProcessor : AbsDmpDataProcessor() {

    override fun getSourceName(): String {
        return "gallery"
    }

    override fun isValid(item: HashMap<String, String>): Boolean {
        val isValid = "1" == item["valid"]
        val isOcrOrTagEmpty = TextUtils.isEmpty(item["ocrCom"]) && TextUtils.isEmpty(item["tagsCom"])
        return isValid && !isOcrOrTagEmpty
    }
}
