/*
 * Scores how likely a document is to be an invoice. The base is 0.5, or 0.6 when the file name
 * contains 发票, plus the share of eight keywords found in the first text, capped at 1.
 */
package com.oplus.oss.common.utils.file.extractor

class InvoiceScorer(private val fileName: String, private val texts: List<String>) {
    private val keywords = listOf(
        "发票代码","发票号码","开票日期","校验码","纳税人识别号","开户行及账号","普通发票","发票"
    )
    private fun removeSpaces(it: String) = it.replace(" ", "")

    fun score(): Float {
        var score = if (fileName.contains("发票")) 0.6f else 0.5f
        // A missing first text gives 0, whatever the file name.
        var text = texts.firstOrNull()?: return 0f
        if (text.contains("\n")) {
            text = text.split("\n").joinToString("") {
                removeSpaces(it)
            }
        } else {
            text = removeSpaces(text)
        }
        // Only the first 1200 characters are searched, counted after spaces and newlines are
        // removed.
        if (text.length > 1200) {
            text = text.substring(0, 1200)
        }
        // With 4 of 8 keywords found, 0.6 + 0.5 = 1.1, which is capped to 1.0.
        val count = keywords.count { text.contains(it) }
        val keywordScore = count.toFloat() / keywords.size
        score += keywordScore
        return score.coerceAtMost(1.0f)
    }
}
