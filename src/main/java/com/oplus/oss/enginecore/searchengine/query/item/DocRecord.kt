/*
 * Holds one document's id, modification time and a mutable set of extracted texts.
 */
package com.oplus.oss.enginecore.searchengine.query.item

import java.util.HashSet

class DocRecord(val docId: Int,
                val extractTexts: HashSet<String>?,
                val lastModified: Long) {
    fun removeWord(word: String) {
        extractTexts?.remove(word)
    }
}
