/*
 * Builds English bill sentences from BillDetailParams using its own wording. Income bills take a
 * short form. A product text is added only when merchantName is exactly ":" or "/". Other bills
 * combine the merchant text with the product text: transfers list the product as is, and purchases
 * add "purchased" before it.
 */
package com.oplus.oss.enginecore.storageengine

/**
 * 英文描述生成器
 */
class EnglishBillTextGenerator : BillTextGenerator() {

    /**
     * Only "income" and "expense" are mapped. Any other type reads as "transaction".
     */
    private val englishWording: BillDetailTranslation = BillDetailTranslation(
        mapOf(
            "income" to "income",
            "expense" to "expense",
        ),
        defaultTransactionType = "transaction",
        transferCategory = "transfer",
        transferNotePrefix = "Transfer note:",
        merchantPrefixTemplate = "at {merchantName}",
    )

    override val wording: BillDetailTranslation
        get() = englishWording

    override fun describe(params: BillDetailParams): String {
        // Income sentences ignore merchantSeg, the suffixes and isTransfer.
        if (params.transactionType == "income") {
            // The product is mentioned only for these two exact merchant values. Any other
            // merchant gets the short income sentence at the end of this branch.
            if (listOf(":", "/").contains(params.merchantName)) {
                // A product text starting with the transfer note prefix is read as the source of
                // the money and rendered as "from <productName>".
                return if (params.productName?.startsWith(params.transferNotePrefix) == true && !params.productName.isBlank()) {
                    "This is a ${params.category} ${params.typeText} income on ${params.dateStr}, from ${params.productName}, amount: ${params.amount}."
                } else {
                    val details = params.productName?.takeIf { it.isNotBlank() } ?: ""
                    if (details.isNotEmpty()) {
                        "This is a ${params.category} ${params.typeText} income on ${params.dateStr}, $details, amount: ${params.amount}."
                    } else {
                        "This is a ${params.category} ${params.typeText} income on ${params.dateStr}, amount: ${params.amount}."
                    }
                }
            }
            return "This is a ${params.category} ${params.typeText} income on ${params.dateStr}, amount: ${params.amount}."
        }

        // Suffix is joined only when the merchant text is non-blank: "at Cafe" with suffix "(x)"
        // gives "at Cafe(x)". Otherwise the merchant part is empty.
        val merchantInfo = params.merchantSeg?.takeIf { it.isNotBlank() }?.let { "${params.merchantSeg}${params.merchantSegSuffix}" } ?: ""
        return if (params.isTransfer) {
            // Transfers list the product without "purchased" and with a space before its suffix.
            if (params.productSeg != null) {
                "This is a ${params.category} ${params.typeText} on ${params.dateStr} $merchantInfo, ${params.productSeg} ${params.productSegSuffix}, amount: ${params.amount}."
            } else {
                "This is a ${params.category} ${params.typeText} on ${params.dateStr} $merchantInfo, amount: ${params.amount}."
            }
        } else {
            // Purchases put "purchased" before the product and attach its suffix directly.
            if (params.productSeg != null) {
                "This is a ${params.category} ${params.typeText} on ${params.dateStr} $merchantInfo, purchased ${params.productSeg}${params.productSegSuffix}, amount: ${params.amount}."
            } else {
                "This is a ${params.category} ${params.typeText} on ${params.dateStr} $merchantInfo, amount: ${params.amount}."
            }
        }
    }
}
