/*
 * Holds the values one bill description needs: the formatted date, amount, type text and category,
 * the merchant and product text pieces, and the transfer flag.
 */
package com.oplus.oss.enginecore.storageengine

data class BillDetailParams(
    val dateStr: String,
    val category: String,
    val typeText: String,
    val amount: String,
    val transactionType: String,
    val merchantName: String?,
    val merchantSeg: String?,
    val merchantSegSuffix: String?,
    val productName: String?,
    val productSeg: String?,
    val productSegSuffix: String?,
    val isTransfer: Boolean,
    val transferNotePrefix: String
)
