/*
 * Maps bundles to card data-mining parameters and results. restoreFromBundle builds either an
 * update parameter or a resource-list parameter, extractFromBundle builds a query parameter keyed
 * by engine id, and packToBundle wraps result cards as a parcelable list.
 */
package com.oplus.persona.business.engine.digcardinfo.data.converter

import android.os.Bundle
import com.oplus.persona.ability.algorithm.cardrecognize.CardEntityInfo
import com.oplus.persona.business.engine.core.data.converter.BundleConverter
import com.oplus.persona.business.engine.digcardinfo.data.model.CardDataminingParam
import com.oplus.persona.business.engine.digcardinfo.data.model.DataminingQueryParam
import com.oplus.persona.common.ext.bundleToMap
import com.oplus.persona.common.log.PsnLog

class CardDataminingConverter : BundleConverter<CardDataminingParam?, ArrayList<CardEntityInfo>>() {

    override fun restoreFromBundle(bundle: Bundle): CardDataminingParam? {
        val availableResources = bundle.getStringArrayList("available_resources")

        val tagsCom = bundle.getString("tagsCom")
        val uriCom = bundle.getString("uriCom")

        // A missing or non-numeric scene falls back to 1; for example "3" gives 3 and "abc" gives
        // 1.
        val scene = bundle.getString("scene_type")?.toIntOrNull() ?: 1

        // Only when both tagsCom and uriCom are present is the whole bundle flattened into one map
        // as the update parameter, and any available resources are then dropped. Otherwise the
        // resource list is passed on, and it may be null.
        return if (tagsCom != null && uriCom != null) {
            // 携带标签和 uri 时作为更新参数
            CardDataminingParam(
                updateParam = listOf(bundle.bundleToMap()),
                scene = scene
            )
        } else {
            CardDataminingParam(
                availableResources = availableResources,
                scene = scene
            )
        }
    }

    override fun packToBundle(data: ArrayList<CardEntityInfo>): Bundle {
        val bundle = Bundle()
        bundle.putParcelableArrayList("card_entity_info", data)
        return bundle
    }

    override fun extractFromBundle(bundle: Bundle): CardDataminingParam? {
        // engineId is the only required key; without it the request is rejected with null.
        val engineId = bundle.getString("engineId")
        if(engineId == null) {
            PsnLog.instance.error(TAG, "CardDataminingDataConverter from error: ${bundle.toString()}")
            return null
        }
        // A missing query key falls back to the engine id, so engineId "x" with no query key gives
        // queryKey "x".
        val queryKey = bundle.getString("datamining_query_key")
        val subType = bundle.getString("datamining_subtype")
        val authority = bundle.getString("datamining_authority")
        return CardDataminingParam(
            queryParam = DataminingQueryParam(
                engineId = engineId,
                subType = subType,
                queryKey = queryKey ?: engineId,
                authority = authority
            )
        )
    }

    companion object {
        private const val TAG: String = "CardDataminingDataConverter"
    }
}
