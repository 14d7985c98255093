/*
 * Gson-mapped date and money synonym rules; the money rule is optional and may be null.
 */
package com.oplus.oss.config.rule

import com.google.gson.annotations.SerializedName

data class SynonymContentLikeRule(
    @SerializedName("dateSynonymRule")
    val dateSynonymRule: DateSynonymRule,
    @SerializedName("moneySynonymRule")
    val moneySynonymRule: MoneySynonymRule? = null
)
