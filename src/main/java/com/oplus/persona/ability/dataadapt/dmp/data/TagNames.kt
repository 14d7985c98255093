/*
 * Builds tag name arrays: three certificate tag labels loaded from app string resources, and a key
 * list that joins the document field keys with three extra keys.
 */
package com.oplus.persona.ability.dataadapt.dmp.data

import com.oplus.persona.aiengine.R
import com.oplus.persona.common.context.AppContext

/**
 * 标签名称常量
 */
internal object TagNames {
    /**
     * Resolved once when the object is first used, so a later locale change does not update these
     * labels.
     */
    private val hansTag: String = AppContext.instance.appContext.getString(R.string.gallery_tag_certificates_hans)
    private val hantTag: String = AppContext.instance.appContext.getString(R.string.gallery_tag_certificates_hant)
    private val enTag: String = AppContext.instance.appContext.getString(R.string.gallery_tag_certificates_en)

    /**
     * Six entries: docID, valid, identification, then ocrCom, tagsCom, uriCom.
     */
    val allTags = DocFieldKeys.keys + arrayOf("ocrCom", "tagsCom", "uriCom")

    val localizedTags = arrayOf(hansTag, hantTag, enTag)
}
