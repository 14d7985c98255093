/*
 * Builds one Hindi sentence describing a single bill from prepared parameters, and exposes its
 * fixed Hindi wording through the overridden wording property. describe branches first on an
 * income transaction type, then, for other records, on the transfer flag and on whether a product
 * segment is present. The date, category, type text and amount appear in every result, and each
 * sentence ends with the Devanagari full stop.
 */
package com.oplus.oss.enginecore.storageengine

class HindiBillDetailTranslator : BillTextGenerator() {

    /**
     * Built once per instance; merchantPrefixTemplate keeps a literal {merchantName} placeholder,
     * which this class never substitutes.
     */
    private val translation = BillDetailTranslation(
        transactionTypeDict = mapOf(
            "income" to "आय",
            "expense" to "व्यय",
        ),
        defaultTransactionType = "लेनदेन",
        transferCategory = "ट्रांसफर",
        transferNotePrefix = "ट्रांसफर नोट:",
        merchantPrefixTemplate = "{merchantName} पर",
    )

    override val wording: BillDetailTranslation
        get() = translation

    override fun describe(params: BillDetailParams): String {
        // Income template
        if (params.transactionType == "income") {
            // Only a merchant name of exactly ":" or "/" reaches the product-name checks; other
            // income records fall through to the plain sentence.
            if (params.merchantName in listOf(":", "/")) {
                val productName = params.productName
                // Transfer content case
                if (productName != null && productName.startsWith(params.transferNotePrefix)) {
                    // The blank branch is reachable only with an empty prefix, e.g. prefix "" and
                    // name " ".
                    return if (!productName.isNullOrBlank()) {
                        "यह ${params.dateStr} की तारीख का ${params.category} प्रकार का ${params.typeText} लेनदेन है, आय स्रोत: ${params.productName}, राशि: ${params.amount}।"
                    } else {
                        "यह ${params.dateStr} की तारीख का ${params.category} प्रकार का ${params.typeText} लेनदेन है, राशि: ${params.amount}।"
                    }
                }

                // Other categories case (empty / / with no content)
                val otherStr = (productName?.takeIf { it.isNotBlank() } ?: "").let { it.ifEmpty { null } } ?: ""
                if (otherStr.isNotEmpty()) {
                    return "यह ${params.dateStr} की तारीख का ${params.category} प्रकार का ${params.typeText} लेनदेन है, $otherStr, राशि: ${params.amount}।"
                } else {
                    return "यह ${params.dateStr} की तारीख का ${params.category} प्रकार का ${params.typeText} लेनदेन है, राशि: ${params.amount}।"
                }
            }
            return "यह ${params.dateStr} की तारीख का ${params.category} प्रकार का ${params.typeText} लेनदेन है, राशि: ${params.amount}।"
        }

        // Null or blank merchantSeg gives nothing; otherwise segment and suffix are joined, e.g.
        // "A" plus "B" is "AB".
        val merchantSeg = params.merchantSeg?.takeIf { it.isNotBlank() }?.let { "${params.merchantSeg}${params.merchantSegSuffix}" } ?: ""

        // Unlike the income sentences, these put the merchant segment after the opening clause and
        // directly against the category, with no space between them.
        if (params.isTransfer) {
            // Only a null productSeg omits it; an empty string still leaves its suffix and comma.
            return if (params.productSeg != null) {
                "यह ${params.dateStr} की तारीख का लेनदेन है, $merchantSeg${params.category} प्रकार का ${params.typeText}, ${params.productSeg}${params.productSegSuffix}, राशि: ${params.amount}।"
            } else {
                "यह ${params.dateStr} की तारीख का लेनदेन है, $merchantSeg${params.category} प्रकार का ${params.typeText}, राशि: ${params.amount}।"
            }
        }

        // Non-income, non-transfer records mark the product segment as bought.
        return if (params.productSeg != null) {
            "यह ${params.dateStr} की तारीख का लेनदेन है, $merchantSeg${params.category} प्रकार का ${params.typeText}, खरीदा: ${params.productSeg}${params.productSegSuffix}, राशि: ${params.amount}।"
        } else {
            "यह ${params.dateStr} की तारीख का लेनदेन है, $merchantSeg${params.category} प्रकार का ${params.typeText}, राशि: ${params.amount}।"
        }
    }
}
