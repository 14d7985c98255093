/*
 * Builds one Chinese sentence describing a single bill from prepared parameters, and exposes its
 * fixed Chinese wording through the overridden wording property. describe picks a template by
 * transaction type first, then, for non-income records, by the transfer flag and by whether a
 * product segment is present. Every sentence it returns carries the date, category, type text and
 * amount.
 */
package com.oplus.oss.enginecore.storageengine

class ChineseBillDetailTranslator : BillTextGenerator() {

    /**
     * Built once per instance; merchantPrefixTemplate keeps a literal {merchantName} placeholder,
     * and nothing in this class fills it in.
     */
    private val translation = BillDetailTranslation(
        transactionTypeDict = mapOf(
            "income" to "收入",
            "expense" to "支出",
        ),
        defaultTransactionType = "交易",
        transferCategory = "转账",
        transferNotePrefix = "转账备注:",
        merchantPrefixTemplate = "在{merchantName}的",
    )

    override val wording: BillDetailTranslation
        get() = translation

    override fun describe(params: BillDetailParams): String {
        // Income template
        if (params.transactionType == "income") {
            // Only a merchant name of exactly ":" or "/" reaches the product-name branches; any
            // other income record gets the plain sentence below.
            if (params.merchantName in listOf(":", "/")) {
                val productName = params.productName
                // Transfer content case
                if (productName != null && productName.startsWith(params.transferNotePrefix)) {
                    // A blank name can pass startsWith only when the prefix is empty, e.g. prefix
                    // "" and name " ", which then takes the shorter sentence.
                    return if (!productName.isNullOrBlank()) {
                        "这是一笔时间是${params.dateStr}，${params.category}类型的${params.typeText}，收入来源是：${params.productName}，金额为${params.amount}。"
                    } else {
                        "这是一笔时间是${params.dateStr}，${params.category}类型的${params.typeText}，金额为：${params.amount}。"
                    }
                }

                // Other categories case (empty / / with no content)
                val otherStr = (productName?.takeIf { it.isNotBlank() } ?: "").let { it.ifEmpty { null } } ?: ""
                if (otherStr.isNotEmpty()) {
                    return "这是一笔时间是${params.dateStr}，${params.category}类型的${params.typeText}，${otherStr}，金额为：${params.amount}。"
                } else {
                    return "这是一笔时间是${params.dateStr}，${params.category}类型的${params.typeText}，金额为：${params.amount}。"
                }
            }
            return "这是一笔时间是${params.dateStr}，${params.category}类型的${params.typeText}，金额为：${params.amount}。"
        }

        // Null or blank merchantSeg gives an empty segment; otherwise segment "A" with suffix "B"
        // is written as "AB" directly before the category.
        val merchantSeg = params.merchantSeg?.takeIf { it.isNotBlank() }?.let { "${params.merchantSeg}${params.merchantSegSuffix}" } ?: ""

        // Transfers show the product segment without the purchase label; only a null productSeg
        // drops it, so an empty one still adds its suffix and separator.
        if (params.isTransfer) {
            return if (params.productSeg != null) {
                "这是一笔时间是${params.dateStr}，${merchantSeg}${params.category}类型的${params.typeText}，${params.productSeg}${params.productSegSuffix}，金额为：${params.amount}。"
            } else {
                "这是一笔时间是${params.dateStr}，${merchantSeg}${params.category}类型的${params.typeText}，金额为：${params.amount}。"
            }
        }

        // Ordinary expense-style records label the product segment as a purchase.
        return if (params.productSeg != null) {
            "这是一笔时间是${params.dateStr}，${merchantSeg}${params.category}类型的${params.typeText}，购买：${params.productSeg}${params.productSegSuffix}，金额为：${params.amount}。"
        } else {
            "这是一笔时间是${params.dateStr}，${merchantSeg}${params.category}类型的${params.typeText}，金额为：${params.amount}。"
        }
    }
}
