/*
 * Lists the three field keys that a document result map carries.
 */
package com.oplus.persona.ability.dataadapt.dmp.data

/**
 * 文档结果字段键定义。
 */
internal object DocFieldKeys {
    val keys = arrayOf("docID", "valid", "identification")
}
