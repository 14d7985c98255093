package com.oplus.persona.business.engine.userportrait.data.model.transfer.algorithm

import com.google.gson.annotations.Expose
import com.oplus.persona.ability.algorithm.genpersonaability.data.FieldValues
import com.oplus.persona.ability.algorithm.genpersonaability.data.SourceData
import kotlin.jvm.Transient

/**
 * [AlgorithmSourceData] is a data model class that is converted to and from the [SourceData] of the model algorithm engine.
 *
 * @param sourceName The source name of source data.
 * @param maxDocId The max doc id of source data.
 * @param dataList The data list attached to source name.
 */
data class AlgorithmSourceData(
    val sourceName: String,
    @Transient
    val maxDocId: Long = 0L,
    @Expose(serialize = false, deserialize = false)
    val dataList: List<FieldValues>?
) {
    companion object {
        /**
         * maxDocId is copied here, although Gson skips the field because it is marked transient.
         */
        fun fromSourceData(srcData: SourceData) =
            AlgorithmSourceData(srcData.sourceName, srcData.maxDocId, srcData.dataList)

        /**
         * A null dataList becomes an empty list. SourceData takes the list before maxDocId, the
         * reverse of this class's order.
         */
        fun toSourceData(algorithmSrcData: AlgorithmSourceData) =
            SourceData(algorithmSrcData.sourceName, algorithmSrcData.dataList ?: arrayListOf(), algorithmSrcData.maxDocId)
    }
}
