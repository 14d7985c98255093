/*
 * Implements HistoryStore for card entity info with no backing storage: load ignores its parameter
 * and builds a CardEntityInfo from a fixed string, and save keeps nothing and returns false.
 */
package com.oplus.persona.business.engine.digcardinfo.data.repository

import com.oplus.persona.ability.algorithm.cardrecognize.CardEntityInfo
import com.oplus.persona.business.engine.core.data.model.HistoryStore
import com.oplus.persona.business.engine.digcardinfo.data.model.CardDataminingParam

class CardEntityInfoRepository : HistoryStore<CardDataminingParam, CardEntityInfo> {
    override suspend fun load(param: CardDataminingParam): CardEntityInfo {
        return CardEntityInfo("user123")
    }

    override suspend fun save(param: CardDataminingParam, info: CardEntityInfo): Boolean {
        return false
    }

}
