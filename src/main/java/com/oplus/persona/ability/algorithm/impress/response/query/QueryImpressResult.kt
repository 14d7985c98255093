/*
 * Holds the result of an impression query: the full impression list, the impression template
 * string, and an impression config that may be null.
 */
package com.oplus.persona.ability.algorithm.impress.response.query

import androidx.annotation.Keep

import com.oplus.persona.ability.algorithm.impress.response.data.ImpressConfig
import com.oplus.persona.ability.algorithm.impress.response.data.Impression

/**
 * 查询印象结果
 *
 * @property impressionItems 印象实体列表
 * @property impressionTemplate 印象模板
 * @property config 印象配置
 */
@Keep
data class QueryImpressResult(
        val impressionItems: List<Impression>,
        val impressionTemplate: String,
        val config: ImpressConfig?
) {
    /**
     * Prints only the item count, not each impression, while the template and config are printed
     * whole.
     */
    override fun toString(): String =
            "QueryImpressResult(impressionItems size is ${impressionItems.size}, " +
                "impressionTemplate='$impressionTemplate' " + "config= '$config')"
}
