/*
 * Turns the current row of a bill query cursor into bill metadata for the LLM metadata generator.
 * generateData reads sourceType, docID and the review flag, then either builds a BillMetaDataDebug
 * through readDebugBill and wraps it with createLocalData, or returns a plain BillMetaData from
 * readBill. Both readers go through the private Cursor extensions, which give null when a column
 * is absent, null or stored under another SQLite type, so a mistyped column becomes null instead
 * of throwing. The cursor must already sit on a row.
 */
package com.oplus.oss.enginecore.searchengine.aisearch.generator

import android.annotation.SuppressLint
import android.database.Cursor
import com.oplus.oss.enginecore.searchengine.aisearch.chunk.StringMatchUtils
import com.oplus.oss.enginecore.searchengine.aisearch.data.BillMetaData
import com.oplus.oss.enginecore.searchengine.aisearch.data.BillMetaDataDebug
import com.oplus.oss.enginecore.searchengine.utils.FallbackValues

class BillMetaDataCursorReader(
    @JvmField val queryId: String, resource: String?, isDataMask: Boolean
) : BaseLlmMetadataGenerator(resource, isDataMask) {

    companion object

    @SuppressLint("Range")
    override fun generateData(resource: String, cursor: Cursor, debug: Boolean): Any? {
        // sourceType is read without the index check and asserted non-null, so a row lacking it
        // throws; its flag from StringMatchUtils only feeds the debug path.
        val sourceType = cursor.getString(cursor.getColumnIndex("sourceType"))!!
        val isMultiRet = StringMatchUtils.isSourceTypeFlagged(sourceType)
        val docId = cursor.getString(cursor.getColumnIndex("docID"))
        // hasESMatched is read in both modes but is passed on only through createLocalData in
        // debug mode.
        val hasESMatched = readTextReviewResult(cursor)
        if (debug) {
            val bill = readDebugBill(cursor)
            // The debug bill's detail text, or an empty string when detail is null, is the content
            // argument, and docID must be non-null here.
            return createLocalData(docId!!, bill.detail ?: "", bill, cursor, isMultiRet, hasESMatched)
        }

        // Non-debug output carries no docID, chunk, status or time-stamp fields.
        return readBill(cursor)
    }

    @SuppressLint("Range")
    fun readDebugBill(cursor: Cursor): BillMetaDataDebug {
        // chunkID is optional: a missing column leaves it null, but unlike stringAt it calls
        // getString whatever the stored type is.
        val chunkIDIndex = cursor.getColumnIndex("chunkID")
        var chunkID: String? = null
        if (chunkIDIndex != -1) {
            chunkID = cursor.getString(chunkIDIndex)
        }
        // docID skips the -1 check that chunkID gets, so the column must exist.
        val docId = cursor.getString(cursor.getColumnIndex("docID"))
        val billId = cursor.stringAt("billId")
        val associateMemoryId = cursor.stringAt("associateMemoryId")
        val associateMemorySummary = cursor.stringAt("associateMemorySummary")
        val type = cursor.stringAt("type")
        val transactionType = cursor.stringAt("transactionType")
        val amount = cursor.doubleAt("amount")
        // transactionTime is converted by FallbackValues.toDisplayString, which receives null when
        // the column is missing or not an integer.
        val transactionTime = FallbackValues.toDisplayString(cursor.longAt("transactionTime"))
        val paymentSource = cursor.stringAt("paymentSource")
        // tradeCounterparty and currentBalance are fixed empty strings, not cursor values.
        val tradeCounterparty = ""
        val category = cursor.stringAt("category")
        val purposeInfo = cursor.stringAt("purposeInfo")
        val merchantName = cursor.stringAt("merchantName")
        val productName = cursor.stringAt("productName")
        val remarks = cursor.stringAt("remarks")
        val currentBalance = ""
        val triggerType = cursor.stringAt("triggerType")
        val transactionStatus = cursor.stringAt("transactionStatus")
        // These three times stay raw Long values, unlike transactionTime, which is turned into
        // display text.
        val createTime = cursor.longAt("createTime")
        val updateTime = cursor.longAt("updateTime")
        val recycleTime = cursor.longAt("recycleTime")
        val detail = cursor.stringAt("detail")
        val extra = cursor.stringAt("extra")
        val currency = cursor.stringAt("currency")
        val primaryAmount = cursor.doubleAt("primaryAmount")
        val primaryCurrency = cursor.stringAt("primaryCurrency")

        // Arguments are positional, so this order must match BillMetaDataDebug's constructor;
        // docId comes after extra, not first.
        return BillMetaDataDebug(
            billId,
            associateMemoryId,
            associateMemorySummary,
            type,
            transactionType,
            amount,
            transactionTime,
            paymentSource,
            tradeCounterparty,
            category,
            purposeInfo,
            merchantName,
            productName,
            remarks,
            currentBalance,
            chunkID,
            triggerType,
            transactionStatus,
            createTime,
            updateTime,
            recycleTime,
            detail,
            extra,
            docId,
            currency,
            primaryAmount,
            primaryCurrency
        )
    }

    @SuppressLint("Range")
    fun readBill(cursor: Cursor): BillMetaData {
        val billId = cursor.stringAt("billId")
        val associateMemoryId = cursor.stringAt("associateMemoryId")
        val associateMemorySummary = cursor.stringAt("associateMemorySummary")
        val type = cursor.stringAt("type")
        val transactionType = cursor.stringAt("transactionType")
        val amount = cursor.doubleAt("amount")
        val transactionTime = FallbackValues.toDisplayString(cursor.longAt("transactionTime"))
        val paymentSource = cursor.stringAt("paymentSource")
        val tradeCounterparty = ""
        val category = cursor.stringAt("category")
        val purposeInfo = cursor.stringAt("purposeInfo")
        val merchantName = cursor.stringAt("merchantName")
        val productName = cursor.stringAt("productName")
        val remarks = cursor.stringAt("remarks")
        val currentBalance = ""

        // Positional arguments; the order must match BillMetaData's constructor.
        return BillMetaData(
            billId,
            associateMemoryId,
            associateMemorySummary,
            type,
            transactionType,
            amount,
            transactionTime,
            paymentSource,
            tradeCounterparty,
            category,
            purposeInfo,
            merchantName,
            productName,
            remarks,
            currentBalance
        )

    }

    /** Reads a string column; null when the column is missing, null or not stored as text. */
    @SuppressLint("Range")
    private fun Cursor.stringAt(columnName: String): String? {
        val index = getColumnIndex(columnName)
        // No conversion between types: an amount stored as the integer 100 gives null here, not
        // "100".
        return if (index == -1 || isNull(index)) {
            null
        } else if (getType(index) == Cursor.FIELD_TYPE_STRING) {
            getString(index)
        } else null
    }

    /** Reads a double column; null when the column is missing, null or not stored as a float. */
    @SuppressLint("Range")
    private fun Cursor.doubleAt(columnName: String): Double? {
        val index = getColumnIndex(columnName)
        return if (index == -1 || isNull(index)) {
            null
        } else if (getType(index) == Cursor.FIELD_TYPE_FLOAT) {
            getDouble(index)
        } else null
    }

    /** Reads a long column; null when the column is missing, null or not stored as an integer. */
    @SuppressLint("Range")
    private fun Cursor.longAt(columnName: String): Long? {
        val index = getColumnIndex(columnName)
        return if (index == -1 || isNull(index)) {
            null
        } else if (getType(index) == Cursor.FIELD_TYPE_INTEGER) {
            getLong(index)
        } else null
    }
}
