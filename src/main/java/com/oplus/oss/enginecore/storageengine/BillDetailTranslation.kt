/*
 * Bundles one language's bill wording: type labels keyed by code, a fallback label, transfer words
 * and a merchant prefix template.
 */
package com.oplus.oss.enginecore.storageengine

data class BillDetailTranslation(
    val transactionTypeDict: Map<String, String> = emptyMap(),
    val defaultTransactionType: String = "",
    val transferCategory: String = "",
    val transferNotePrefix: String = "",
    val merchantPrefixTemplate: String = "",
)
