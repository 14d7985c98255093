/*
 * Supplies bill text: translators are built lazily inside one shared singleton, forLanguage hands
 * back the primary translator, and formatBill passes the bill map and date pattern straight to
 * BillTextGenerator.generateDescription.
 */
package com.oplus.oss.enginecore.storageengine

object BillHelper {
    /**
     * Kotlin's default lazy is synchronized, so concurrent first reads of primary still create
     * only one translator.
     */
    private val billPrimary by lazy { createPrimary() }
    private val billLocale by lazy { createLocale() }
    private val billAux by lazy { createAux() }
    private val billStyle by lazy { createStyle() }

    @JvmStatic
    fun forLanguage(lang: String): BillTextGenerator {
        // lang is not consulted; every language gets the same primary instance.
        return primary
    }

    @JvmStatic
    fun formatBill(
        bill: Map<String, Any?>,
        dateFormat: String?,
    ): String {
        return BillTextGenerator.generateDescription(bill, dateFormat)
    }

    private fun createPrimary(): ChineseBillDetailTranslator {
        return ChineseBillDetailTranslator()
    }

    val primary get() = billPrimary

    private fun createLocale(): HindiBillDetailTranslator {
        return HindiBillDetailTranslator()
    }

    private fun createStyle(): IndonesianBillDetailTranslator {
        return IndonesianBillDetailTranslator()
    }

    private fun createAux(): EnglishBillTextGenerator {
        return EnglishBillTextGenerator()
    }
}
