package com.oplus.persona.business.engine.userportrait.data.model.transfer.algorithm

/**
 * [AlgorithmTransferData] holds the source data handed to the model algorithm.
 *
 * @param time The time of the data.
 * @param sourceData The source data of every source.
 */
data class AlgorithmTransferData(
    val time: Long,
    val sourceData: List<AlgorithmSourceData>
)
