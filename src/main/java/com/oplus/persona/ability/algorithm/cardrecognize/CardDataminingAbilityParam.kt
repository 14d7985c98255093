/*
 * Carries an optional scene id and a list of string-keyed maps whose values may be null, extending
 * StringCache.
 */
package com.oplus.persona.ability.algorithm.cardrecognize

import com.oplus.persona.common.aibase.StringCache

data class CardDataminingAbilityParam(val sceneId: Int?, val collectedDataList: List<Map<String, String?>>) :
    StringCache() {

    companion object
}
