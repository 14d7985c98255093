package com.oplus.oss.config.rule

import com.google.gson.annotations.SerializedName
import com.oplus.oss.config.oss.SpecialQueryMatcher

/**
 * 规则核心配置
 */
data class RuleCoreConfig(
    @SerializedName("version") val version: String,
    @SerializedName("ChunkProcessRule") val chunkProcessRule: ChunkProcessRule,
    @SerializedName("CalendarConditionRule") val calendarConditionRule: CalendarConditionRule,
    @SerializedName("AIMemoryConditionRule") val aiMemoryConditionRule: AIMemoryConditionRule,
    @SerializedName("SynonymContentLikeRule") val contentDateRule: SynonymContentLikeRule,
    @SerializedName("PassthroughRule") val passthroughRule: PassthroughRule,
    @SerializedName("TodoCompletionRule") val todoCompletionRule: TodoCompletionRule,
    @SerializedName("CustomRecallRule") val customRecallRule: CustomRecallRule,
    @SerializedName("DataMaskReplaceRule") val dataMaskReplaceRule: DataMaskReplaceRule,
    @SerializedName("specialQueryMatcher") val specialQueryMatcher: SpecialQueryMatcher?,
    @SerializedName("sortQueryMatcher") val sortQueryRuler: SortQueryRule?,
    @SerializedName("ChunkSimplifiedRule") val chunkSimplifiedRule: ChunkSimplifiedRule?,
    @SerializedName("ResultRRFRule") val resultRRFRule: ResultRRFRule,
    @SerializedName("ResultFuseRule") val resultFuseRule: ResultFuseRule,
    @SerializedName("MeaninglessWordCheckRule") val meaninglessWordCheckRule: MeaninglessWordCheckRule,
    @SerializedName("BillTypeRule") val billTypeRule: BillTypeRule? = null,
)
