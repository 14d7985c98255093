/*
 * Builds one Indonesian sentence describing a single bill from prepared parameters, and exposes
 * its fixed Indonesian wording through the overridden wording property. describe tests for an
 * income transaction type first, then, for other records, chooses by the transfer flag and by
 * whether a product segment is present. The date, category, type text and amount appear in every
 * sentence, and only the non-income templates add the merchant segment.
 */
package com.oplus.oss.enginecore.storageengine

class IndonesianBillDetailTranslator : BillTextGenerator() {

    /**
     * Built once per instance; merchantPrefixTemplate holds a literal {merchantName} placeholder,
     * and no substitution happens in this class.
     */
    private val translation = BillDetailTranslation(
        transactionTypeDict = mapOf(
            "income" to "pendapatan",
            "expense" to "pengeluaran",
        ),
        defaultTransactionType = "transaksi",
        transferCategory = "transfer",
        transferNotePrefix = "Catatan transfer:",
        merchantPrefixTemplate = "di {merchantName}",
    )

    override val wording: BillDetailTranslation
        get() = translation

    override fun describe(params: BillDetailParams): String {
        // Income template
        if (params.transactionType == "income") {
            // Only a merchant name of exactly ":" or "/" reaches the product-name branches; other
            // income records get the plain sentence below.
            if (params.merchantName in listOf(":", "/")) {
                val productName = params.productName
                // Transfer content case
                if (productName != null && productName.startsWith(params.transferNotePrefix)) {
                    // A blank name can start with the prefix only if the prefix is empty, e.g. ""
                    // and " ", which gives the shorter sentence.
                    return if (!productName.isNullOrBlank()) {
                        "Ini adalah transaksi ${params.dateStr} tipe ${params.category} ${params.typeText}, sumber pendapatan: ${params.productName}, jumlah: ${params.amount}."
                    } else {
                        "Ini adalah transaksi ${params.dateStr} tipe ${params.category} ${params.typeText}, jumlah: ${params.amount}."
                    }
                }

                // Other categories case (empty / / with no content)
                val otherStr = (productName?.takeIf { it.isNotBlank() } ?: "").let { it.ifEmpty { null } } ?: ""
                if (otherStr.isNotEmpty()) {
                    return "Ini adalah transaksi ${params.dateStr} tipe ${params.category} ${params.typeText}, $otherStr, jumlah: ${params.amount}."
                } else {
                    return "Ini adalah transaksi ${params.dateStr} tipe ${params.category} ${params.typeText}, jumlah: ${params.amount}."
                }
            }
            return "Ini adalah transaksi ${params.dateStr} tipe ${params.category} ${params.typeText}, jumlah: ${params.amount}."
        }

        // A null or blank merchantSeg gives an empty segment; otherwise segment "A" and suffix "B"
        // become "AB" directly before the category.
        val merchantSeg = params.merchantSeg?.takeIf { it.isNotBlank() }?.let { "${params.merchantSeg}${params.merchantSegSuffix}" } ?: ""

        // Transfers include the product segment with no purchase label; only null omits it, so an
        // empty productSeg still adds its suffix and separator.
        if (params.isTransfer) {
            return if (params.productSeg != null) {
                "Ini adalah transaksi ${params.dateStr}, $merchantSeg${params.category} tipe ${params.typeText}, ${params.productSeg}${params.productSegSuffix}, jumlah: ${params.amount}."
            } else {
                "Ini adalah transaksi ${params.dateStr}, $merchantSeg${params.category} tipe ${params.typeText}, jumlah: ${params.amount}."
            }
        }

        // Remaining non-income records label the product segment as purchased.
        return if (params.productSeg != null) {
            "Ini adalah transaksi ${params.dateStr}, $merchantSeg${params.category} tipe ${params.typeText}, dibeli: ${params.productSeg}${params.productSegSuffix}, jumlah: ${params.amount}."
        } else {
            "Ini adalah transaksi ${params.dateStr}, $merchantSeg${params.category} tipe ${params.typeText}, jumlah: ${params.amount}."
        }
    }
}
