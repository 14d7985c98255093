/*
 * Gives the many query, chunk and result rules parsed from RuleConfig.json as one shared
 * RuleConfig. The file is read and parsed only once, when getInstance is first called, and every
 * getter then returns a field of that one parsed RuleCoreConfig. No getter parses again or changes
 * the config, so all callers see the same rule objects. Most getters are declared non-null. The
 * bill-type, sort-query, chunk-simplified and special-query getters are nullable, so callers must
 * handle their absence.
 */
package com.oplus.oss.config

import com.oplus.oss.common.GsonHelper
import com.oplus.oss.common.utils.JsonFileReader
import com.oplus.oss.config.oss.SpecialQueryMatcher
import com.oplus.oss.config.rule.AIMemoryConditionRule
import com.oplus.oss.config.rule.BillTypeRule
import com.oplus.oss.config.rule.CalendarConditionRule
import com.oplus.oss.config.rule.ChunkProcessRule
import com.oplus.oss.config.rule.ChunkSimplifiedRule
import com.oplus.oss.config.rule.CustomRecallRule
import com.oplus.oss.config.rule.DataMaskReplaceRule
import com.oplus.oss.config.rule.MeaninglessWordCheckRule
import com.oplus.oss.config.rule.PassthroughRule
import com.oplus.oss.config.rule.ResultFuseRule
import com.oplus.oss.config.rule.ResultRRFRule
import com.oplus.oss.config.rule.RuleCoreConfig
import com.oplus.oss.config.rule.SortQueryRule
import com.oplus.oss.config.rule.SynonymContentLikeRule
import com.oplus.oss.config.rule.TodoCompletionRule

class RuleConfig {
    /**
     * Construction parses the whole file at once and keeps no fallback, so every getter depends on
     * this single parse.
     */
    private var config: RuleCoreConfig = GsonHelper.fromJson(
        JsonFileReader.readAssetFile("RuleConfig.json"), RuleCoreConfig::class.java)

    fun getAIMemoryConditionRule(): AIMemoryConditionRule {
        return config.aiMemoryConditionRule
    }

    fun getSynonymContentLikeRule(): SynonymContentLikeRule {
        // This returns the field named contentDateRule, typed as SynonymContentLikeRule.
        return config.contentDateRule
    }

    fun getChunkProcessRule(): ChunkProcessRule {
        return config.chunkProcessRule
    }

    fun getResultFuseRule(): ResultFuseRule {
        return config.resultFuseRule
    }

    fun getTodoCompletionRule(): TodoCompletionRule {
        return config.todoCompletionRule
    }

    fun getDataMaskReplaceRule(): DataMaskReplaceRule {
        return config.dataMaskReplaceRule
    }

    fun getResultRRFRule(): ResultRRFRule {
        return config.resultRRFRule
    }

    fun getCustomRecallRule(): CustomRecallRule {
        return config.customRecallRule
    }

    fun getBillTypeRule(): BillTypeRule? {
        return config.billTypeRule
    }

    fun getSortQueryMatcher(): SortQueryRule? {
        // This reads the field sortQueryRuler, which may be null.
        return config.sortQueryRuler
    }

    fun getChunkSimplifiedRule(): ChunkSimplifiedRule? {
        return config.chunkSimplifiedRule
    }

    fun getCalendarConditionRule(): CalendarConditionRule {
        return config.calendarConditionRule
    }

    fun getPassthroughRule(): PassthroughRule {
        return config.passthroughRule
    }

    fun getMeaninglessWordCheckRule(): MeaninglessWordCheckRule {
        return config.meaninglessWordCheckRule
    }

    fun getSpecialQueryMatcher(): SpecialQueryMatcher? {
        return config.specialQueryMatcher
    }

    companion object {
        /**
         * The synchronized lazy builds exactly one instance, even when threads race on the first
         * call.
         */
        private val sInstance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { RuleConfig() }

        fun getInstance(): RuleConfig {
            return sInstance
        }
    }

    override fun toString(): String {
        return "RuleConfig:$config"
    }
}
