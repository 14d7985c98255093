/*
 * Holds album entry data: a tag string, a content URI string and optional OCR text, with a
 * one-item test list in the companion object.
 */
package com.oplus.persona.ability.algorithm.cardrecognize

import androidx.annotation.Keep

@Keep
data class AlbumCollectData(
    val tagsCom: String,
    val uriCom: String,
    val ocrCom: String? = null
) {
    companion object {
        // 测试数据
        val TEST_DATA: List<AlbumCollectData> = listOf(
            AlbumCollectData(
                "证件|身份证",
                "content://media/external/images/media/1000001127",
            )
        )
    }
}
