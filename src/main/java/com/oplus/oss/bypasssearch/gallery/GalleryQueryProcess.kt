/*
 * Cleans a query before gallery search: a query naming a listed document extension becomes empty,
 * otherwise each listed phrase is cut out.
 */
package com.oplus.oss.bypasssearch.gallery

class GalleryQueryProcess {

    companion object {

        const val TAG = "GalleryQueryProcess"
        val queryDeleteWords = listOf("手机里", "手机的", "手机上", "手机内", "手机中")
        val rejectDocumentWords =
            listOf(".doc", ".docx", ".ppt", ".pptx", ".xls", ".xlsx", ".pdf", ".txt", ".excel", ".zip", ".rar", ".md")
    }

    fun rewriteQuery(query: String): String {
        for (word in rejectDocumentWords) {
            // A case-sensitive substring test, so "a.PDF" is not rejected.
            if (query.contains(word)) {
                return ""
            }
        }
        var inputString = query
        for (word in queryDeleteWords){
            inputString = inputString.replace(word, "")
        }
        return inputString
    }
}
