package com.oplus.persona.business.engine.digcardinfo.processor.collector

import com.oplus.persona.ability.algorithm.cardrecognize.AlbumCardDataMiningAbility
import com.oplus.persona.ability.algorithm.cardrecognize.CardDataminingAbilityParam
import com.oplus.persona.business.engine.core.task.execution.TaskExecutionContext
import com.oplus.persona.business.engine.core.task.processor.TaskProcessor
import com.oplus.persona.business.engine.digcardinfo.data.model.CardDataminingParam

/**
 * First step of card data mining: the rows to mine, either the ones the request carries or the
 * gallery rows after the last processed doc id of each available resource.
 */
class CardDataCollectorProcessor : TaskProcessor<CardDataminingParam, CardDataminingAbilityParam> {
    override val name: String = "collect_card_data"

    override val isEnabled: Boolean = false

    override suspend fun process(input: CardDataminingParam, context: TaskExecutionContext): CardDataminingAbilityParam {
        val rows = input.updateParam?.filterNotNull()
            ?: input.availableResources.orEmpty().flatMap { resource ->
                CardDataminingDataCollector.queryByResource(
                    lastDocId = AlbumCardDataMiningAbility.getLastDocId(),
                    resourceType = resource,
                    extra = null,
                    limitNum = null
                )
            }
        return CardDataminingAbilityParam(input.scene, rows)
    }
}
