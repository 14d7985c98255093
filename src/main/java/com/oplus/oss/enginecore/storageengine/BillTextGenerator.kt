/*
 * Turns a loosely typed bill map into one sentence of text through a language-specific subclass.
 * generateDescription resolves the language context and category map, gets a generator from
 * BillHelper.forLanguage, and normalizes the time, amount, type and category. It then builds the
 * merchant and product pieces and the transfer flag, packs them into BillDetailParams, and returns
 * the result of that generator's describe. Subclasses must implement describe and may override
 * wording to supply their own type labels, transfer category and merchant template.
 */
package com.oplus.oss.enginecore.storageengine

import com.oplus.oss.config.ConfigManager
import com.oplus.oss.config.rule.BillGeneralizationRule
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 账单描述生成器，用于生成账单的语义化描述
 */
abstract class BillTextGenerator {

    /**
     * 根据提取结果填充模板，生成描述性文本
     */
    abstract fun describe(params: BillDetailParams): String

    /**
     * 获取当前语言的翻译数据
     */
    open val wording: BillDetailTranslation = BillDetailTranslation()

    companion object {
        /**
         * 生成账单描述
         *
         * @param bill 账单数据
         * @param language 语言
         * @return 生成的描述
         */
        @JvmStatic
        fun generateDescription(bill: Map<String, Any?>, language: String?): String {
            // The language argument has no effect, because resolveLanguageContext always yields
            // "zh".
            val (actualLanguage, categoryMapForLang) = resolveLanguageContext(language)
            val generator = BillHelper.forLanguage(actualLanguage)

            val merchantNames: Map<String, String> = emptyMap()
            val productNames: Map<String, String> = emptyMap()

            val transactionTimeVal = bill["transactionTime"]
            // A Long is used as is and other Numbers are truncated. A numeric String is parsed.
            // Anything else, or an unparseable string, gives 0, which formats as the epoch day.
            val timestamp = when {
                transactionTimeVal is Long -> transactionTimeVal
                transactionTimeVal is Number -> transactionTimeVal.toLong()
                transactionTimeVal is String -> transactionTimeVal.toLongOrNull() ?: 0L
                else -> 0L
            }
            // A new SimpleDateFormat is built on each call, since instances are not thread-safe.
            // The date is rendered in the device's default time zone.
            val dateStr = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(timestamp))

            val transactionType = bill["transactionType"] as? String ?: ""
            // A missing or unmapped transaction type falls back to the wording's
            // defaultTransactionType.
            val typeText = generator.wording.transactionTypeDict[transactionType]
                ?: generator.wording.defaultTransactionType

            val catRaw = bill["category"] as? String ?: ""
            // A raw category missing from the map takes the mapped "other" label if there is one.
            // Only when neither key exists does the raw string pass through unchanged.
            val category = categoryMapForLang[catRaw] ?: categoryMapForLang["other"] ?: catRaw

            val amountVal = bill["amount"]
            // A String that is not a number, and any non-numeric value, become 0.0.
            val amount = when {
                amountVal is Double -> amountVal
                amountVal is Float -> amountVal.toDouble()
                amountVal is Number -> amountVal.toDouble()
                amountVal is String -> amountVal.toDoubleOrNull() ?: 0.0
                else -> 0.0
            }
            // The amount is rounded to two decimals using the default locale, so 3.1 becomes
            // "3.10", and some locales print a comma as the separator.
            val amountStr = String.format("%.2f", amount)

            val merchantName = bill["merchantName"] as? String
            val productName = bill["productName"] as? String

            val transferCategory = generator.wording.transferCategory
            val transferNotePrefix = generator.wording.transferNotePrefix

            // A null or blank merchant gives "". Otherwise the name is put into the wording's
            // merchantPrefixTemplate in place of {merchantName}.
            val merchantSeg = if (merchantName != null) {
                val name = merchantName.takeIf { it.isNotBlank() }
                if (name != null) generator.wording.merchantPrefixTemplate.replace("{merchantName}", name) else ""
            } else ""

            // This stays null, not "", when the product is absent or blank.
            // EnglishBillTextGenerator tests productSeg against null to decide whether to mention
            // a product.
            val productSeg = productName.takeIf { it != null && it.isNotBlank() }

            // The suffix is looked up by lowercased name and wrapped in parentheses, or is "" when
            // the name is absent, blank or unmapped.
            val merchantSegSuffix = if (merchantName != null) {
                val name = merchantName.takeIf { it.isNotBlank() }
                if (name != null) merchantNames[name.lowercase()]?.let { "($it)" } ?: "" else ""
            } else ""

            val productSegSuffix = if (productName != null) {
                val name = productName.takeIf { it.isNotBlank() }
                if (name != null) productNames[name.lowercase()]?.let { "($it)" } ?: "" else ""
            } else ""
            // The mapped label is compared both with the wording's transferCategory and with the
            // fixed Chinese label 转账, so Chinese category maps also set the flag.
            val isTransfer = category == transferCategory || category == "转账"

            return generator.describe(
                BillDetailParams(
                    dateStr = dateStr,
                    category = category,
                    typeText = typeText,
                    amount = amountStr,
                    transactionType = transactionType,
                    merchantName = merchantName,
                    merchantSeg = merchantSeg,
                    merchantSegSuffix = merchantSegSuffix,
                    productName = productName,
                    productSeg = productSeg,
                    productSegSuffix = productSegSuffix,
                    isTransfer = isTransfer,
                    transferNotePrefix = transferNotePrefix,
                )
            )
        }

        /**
         * 解析实际使用的语言（目前固定为 zh）和对应的分类映射表
         *
         * @param language 请求的语言代码（当前未使用）
         * @return 解析后的语言上下文
         */
        @JvmStatic
        fun resolveLanguageContext(language: String?): BillLanguageContext {
            // The requested language is ignored here.
            val actualLanguage = "zh"

            // Without a configured rule, an empty map is used, and generateDescription then falls
            // back to raw category strings.
            val billGeneralizationRule: BillGeneralizationRule? = ConfigManager.getInstance().ruleConfig.getCustomRecallRule().billGeneralizationRule
            val categoryMapSource = billGeneralizationRule?.categoryMap ?: emptyMap()
            // The outer map is keyed by language, and each inner map goes from raw category to
            // display label.
            val categoryMapForLang = (categoryMapSource[actualLanguage] ?: categoryMapSource["zh"] ?: emptyMap())

            return BillLanguageContext(language = actualLanguage, categoryMapForLang = categoryMapForLang)
        }
    }

    /**
     * 账单生成器语言上下文
     */
    data class BillLanguageContext(
        val language: String,
        val categoryMapForLang: Map<String, String>,
    )
}
