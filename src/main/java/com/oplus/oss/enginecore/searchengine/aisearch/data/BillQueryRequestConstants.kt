/*
 * Collects the string and number constants used to fill a bill query request: entry types, the
 * query class, transaction types and the version code.
 */
package com.oplus.oss.enginecore.searchengine.aisearch.data

/**
 * 账单查询请求使用的常量参数
 */
object BillQueryRequestConstants {
    // --------------------------
    // 1. 入口类型（entranceType）相关常量
    // --------------------------
    const val ENTRANCE_TYPE_AISEARCH = "aisearch"
    /**
     * Same value as the default entranceType in BillQueryRequest.
     */
    const val ENTRANCE_TYPE_FRONT_PAGE = "front_page"
    const val ENTRANCE_TYPE_BILL_COLLECTION = "bill_collection"

    // --------------------------
    // 2. 账单查询类别（queryClass）相关常量
    // --------------------------
    const val QUERY_CLASS_BILL_BASIC = "bill_basic"

    // --------------------------
    // 3. 交易类型相关常量
    // --------------------------
    const val TRANSACTION_TYPE_INCOME = "income"        // 收入类账单
    /**
     * toBillDetail also uses "expenses" as its fallback transactionType, written there as a
     * literal.
     */
    const val TRANSACTION_TYPE_EXPENSE = "expenses"     // 支出类账单

    // --------------------------
    // 4. 其他常量
    // --------------------------
    const val APK_VERSION_CODE = 16001150L             // apk版本对应的版本号
}
