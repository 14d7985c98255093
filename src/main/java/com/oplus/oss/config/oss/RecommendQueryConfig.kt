/*
 * Holds recommendation query settings that Gson fills from JSON. Because the class has a no-arg
 * constructor, each property starts at its companion default or listed value, and keeps it when
 * the key is absent. Two parts are built lazily under a lock on first read. One is each
 * TermPattern's WordTrie. The other is a resource-keyed map of text extract configs, which
 * getSupportResources and getTextExtractConfig read.
 */
package com.oplus.oss.config.oss

import com.google.gson.annotations.SerializedName
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.enginecore.searchengine.query.WordTrie

class RecommendQueryConfig {

    /**
     * Writable only inside the class, but Gson still sets it by reflection; false stays when the
     * key is missing.
     */
    @SerializedName("featureSwitch")
    var featureSwitch = false
        private set

    @SerializedName("frozenStrategySwitch")
    val frozenStrategySwitch = DEFAULT_FROZEN_STRATEGY_SWITCH

    @SerializedName("frozenThreshold")
    val frozenThreshold = DEFAULT_FROZEN_THRESHOLD

    @SerializedName("unfreezeInterval")
    val unfreezeInterval = DEFAULT_UNFREEZE_INTERVAL

    @SerializedName("intervalStrategySwitch")
    val intervalStrategySwitch = DEFAULT_INTERVAL_STRATEGY_SWITCH

    @SerializedName("sensitivePhrases")
    val sensitivePhrases = mutableListOf<String>()

    @SerializedName("maxPriorityScore")
    val maxPriorityScore = DEFAULT_MAX_PRIORITY_SCORE

    @SerializedName("maxGroundTruthRecall")
    val maxGroundTruthRecall = DEFAULT_MAX_GROUND_TRUTH_RECALL

    @SerializedName("queryRecommendRequestMaxTimes")
    val queryRecommendRequestMaxTimes = DEFAULT_QUERY_RECOMMEND_REQUEST_MAX_TIMES

    data class Regex(
        @SerializedName("candidates")
        val candidates: List<String>,//候选代替词
        @SerializedName("sentences")
        val sentences: List<String>
    )

    data class TermPattern(
        @SerializedName("type")
        val type: String,
        @SerializedName("terms")
        val terms: List<String>,
        @SerializedName("regexes")
        val regexes: List<Regex>?
    ) {
        /**
         * Null until the first findPrefix or matchPrefix call; initTrie builds it once and every
         * later lookup on this pattern reuses it.
         */
        private var trie: WordTrie? = null

        //generate sentences according to candidates
        private fun generateSentences(
            candidates: List<String>,
            sentences: List<String>
        ): List<String> {
            // Only the first '?' is replaced, and sentences without one yield nothing; for example
            // "a?c" with candidates ["b", "xy"] gives "abc" and "axc", one output per candidate.
            val sentenceList = mutableListOf<String>()
            sentences.forEach { sentence ->
                val index: Int = sentence.indexOf('?')
                if (index != -1) {
                    candidates.forEach { candidate ->
                        val builder = StringBuilder(sentence)
                        builder[index] = candidate[0]
                        sentenceList.add(builder.toString())
                    }
                }
            }
            return sentenceList
        }

        //build trie from terms and regexes
        @Synchronized
        private fun initTrie() {
            // Checking for null inside the synchronized method means concurrent first callers
            // build the trie only once.
            if (trie != null) {
                return
            }

            val start = System.currentTimeMillis()
            trie = WordTrie()
            terms.forEach { term ->
                trie?.insert(term)
            }

            // Expanded regex sentences go into the same trie as plain terms, so the same lookups
            // find both.
            regexes?.forEach { regex ->
                generateSentences(regex.candidates, regex.sentences).forEach { word ->
                    trie?.insert(word)
                }
            }

            val end = System.currentTimeMillis()
            DmpLog.debug("TermPattern", "initTrie for $type cost ${end - start}ms")
        }

        /**
         * Each lookup builds the trie first if needed, so the first call pays the build cost that
         * initTrie logs.
         */
        fun findPrefix(input: String): String? {
            initTrie()
            return trie?.findFirstMatch(input)
        }

        fun matchPrefix(prefix: String): String? {
            initTrie()
            return trie?.complete(prefix)
        }
    }

    @SerializedName("patterns")
    val patterns: List<TermPattern> = emptyList()

    @SerializedName("timeWords")
    val timeWords = listOf("明天", "本周", "下周")

    @SerializedName("textExtractConfigs")
    private val textExtractConfigs: List<TextExtractConfig> = emptyList()

    /**
     * Null until initConfigs runs; afterwards it maps each key returned by TextExtractConfig.valid
     * to its config.
     */
    private var textExtractConfigMap: MutableMap<String, TextExtractConfig>? = null

    @Synchronized
    private fun initConfigs() {
        if (textExtractConfigMap != null) {
            return
        }
        textExtractConfigMap = mutableMapOf()
        // Configs whose valid returns null are skipped; when two give the same key, the later one
        // in the list replaces the earlier.
        textExtractConfigs.forEach { config ->
            config.valid()?.let {
                textExtractConfigMap?.put(it, config)
            }
        }
    }

    fun getSupportResources(): Set<String> {
        initConfigs()
        // Keys of the map built once by initConfigs; empty when no config yielded a key.
        return textExtractConfigMap?.keys ?: emptySet()
    }

    fun getTextExtractConfig(resource: String): TextExtractConfig? {
        initConfigs()
        return textExtractConfigMap?.get(resource)
    }

    companion object {
        private const val DEFAULT_FROZEN_STRATEGY_SWITCH = true

        /**
         * 冻结阈值
         */
        private const val DEFAULT_FROZEN_THRESHOLD = 2 // 2次

        /**
         * 解冻间隔，距离冻结多久后解冻，默认30天
         */
        private const val DEFAULT_UNFREEZE_INTERVAL = 2592000000L // 30天

        private const val DEFAULT_INTERVAL_STRATEGY_SWITCH = true

        /**
         * 最大优先数
         */
        private const val DEFAULT_MAX_PRIORITY_SCORE = 10000

        /**
         * 地面真相（groundTruth）最大的召回数量
         */
        private const val DEFAULT_MAX_GROUND_TRUTH_RECALL = 12

        private const val DEFAULT_QUERY_RECOMMEND_REQUEST_MAX_TIMES = 10
    }
}
