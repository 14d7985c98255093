/*
 * Holds fixed string keys that name each column of a bill record, such as amount, transaction
 * time, merchant and payment method. Every key is a plain value that ends in the same suffix.
 */
package com.oplus.oss.enginecore.searchengine.aisearch

object BillColumnKeys {
    /** 金额 */
    val amountKey = "amountCom"

    /** 交易时间 */
    val transactionTimeKey = "transactionTimeCom"

    /** 交易类型 */
    val transactionTypeKey = "transactionTypeCom"

    /** 交易状态 */
    val statusKey = "statusCom"

    /** 商品分类 */
    val categoryKey = "categoryCom"

    /** 收/付款方 */
    val merchantNameKey = "merchantNameCom"

    /** 商品说明 */
    val productNameKey = "productNameCom"

    /** 交易单号 */
    val billIdKey = "billIdCom"

    /** 支付方式 */
    val paymentSourceKey = "paymentSourceCom"

    /** 用途信息 */
    val purposeInfoKey = "purposeInfoCom"

    /** 备注 */
    val remarksKey = "remarksCom"

    /** 详情 */
    val detailKey = "detailCom"
}
