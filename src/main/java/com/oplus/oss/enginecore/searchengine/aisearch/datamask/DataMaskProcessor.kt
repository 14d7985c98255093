package com.oplus.oss.enginecore.searchengine.aisearch.datamask

import com.oplus.oss.common.ai.ability.LocalSearchClientImpl
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.config.ConfigManager
import java.util.concurrent.ConcurrentHashMap

/**
 * Single entry point for data masking operations.
 *
 * `DataMaskProcessor.getInstance()` returns the singleton.
 *
 * **Two masking stages:**
 * 1. **Replace configs** — plain text pattern substitution
 *    (loaded from the cloud-delivered rule config)
 * 2. **Pattern matchers** — built-in matchers filtered by query context
 *
 * **Batch mode:**
 * ```kotlin
 * val processor = DataMaskProcessor.getInstance()
 * val masked = processor.maskText("query1", "some text")
 * ```
 *
 * **Streaming mode:**
 * ```kotlin
 * val processor = DataMaskProcessor.getInstance()
 * processor.maskStream("query1", "chunk1", false) { out -> sendToLlm(out) }
 * processor.maskStream("query1", "chunk2", false) { out -> sendToLlm(out) }
 * processor.maskStream("query1", "", true) { out -> sendToLlm(out) }
 * processor.removeQuery("query1")
 * ```
 */
class DataMaskProcessor private constructor() {

    /**
     * Replace configs — loaded once from [RuleConfig][com.oplus.oss.config.RuleConfig]
     * (cloud-delivered rules include stream replace rules).
     * Empty until [loadReplaceConfigs] is called, at which point it is set exactly once.
     */
    private var replaceConfigs: List<StreamReplaceConfig> = emptyList()

    companion object {
        // Initialisation runs once, on the first getInstance. Replace configs and matchers are
        // read only here, so later rule changes are not picked up.
        private val sharedInstance: DataMaskProcessor by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            DataMaskProcessor()
        }

        /**
         * Get the singleton instance.
         *
         * Creates the instance on first call, loads built-in rules.
         *
         * @return the singleton [DataMaskProcessor] instance
         */
        fun getInstance(): DataMaskProcessor = sharedInstance
    }

    /** Built-in pattern matchers, filtered per query by context. */
    private var matchers: List<PatternMatcher> = emptyList()
    private fun loadBuiltInMatchers() {
        matchers = buildList {
            add(BuiltInPatternMatchers.createSpeechAssistBillMatcher())
            add(BuiltInPatternMatchers.createBillRelatedRecordsTruncator())
        }
    }

    // ==================== Streaming Mode State ====================

    private val engine: MaskStreamProcessor = MaskStreamProcessor.instance
    private val region: String = "domestic"

    private val streamStates = ConcurrentHashMap<String, PreProcessState>()
    private val queryLabels = ConcurrentHashMap<String, String>()
    private val queryContexts = ConcurrentHashMap<String, MatcherContext>()

    init {
        loadReplaceConfigs()
        loadBuiltInMatchers()
    }

    /**
     * Load replace configs from [RuleConfig][com.oplus.oss.config.RuleConfig]
     * (cloud-delivered rules). Called once at init time.
     */
    private fun loadReplaceConfigs() {
        val configs = try {
            // Access the underlying [ConfigManager] delivered [RuleConfig] directly.
            @Suppress("LocalVariableName")
            val rc = ConfigManager.getInstance().ruleConfig
            val streamReplaceRules = rc.getDataMaskReplaceRule().streamReplaceRules
            // A null or empty rule list yields no replace configs.
            if (streamReplaceRules.isNullOrEmpty()) emptyList()
            else streamReplaceRules.map { sr ->
                StreamReplaceConfig.create(sr.pattern, sr.replacement)
            }
        } catch (e: RuntimeException) {
            // Only RuntimeException is caught; masking then falls back to matchers alone.
            DmpLog.errorWithThrowable("MaskStreamPreProcessor", "Failed to load replace configs from RuleConfig", e)
            emptyList()
        }
        replaceConfigs = configs
    }

    // ==================== Masking Chain ====================

    /**
     * Apply replace configs first, then pattern matchers on the replaced text.
     *
     * @param content input text to process
     * @return the masked output
     */
    private fun applyAllMasks(
        content: String,
        configs: List<StreamReplaceConfig>,
        matchers: List<PatternMatcher>,
        state: PreProcessState,
    ): String {
        if (content.isEmpty()) return content
        val replaced = applyReplaceConfigs(content, configs)
        return applyMatchers(replaced, matchers, state)
    }

    private fun applyMatchers(
        content: String,
        matchers: List<PatternMatcher>,
        state: PreProcessState,
    ): String {
        if (content.isEmpty()) return content
        if (matchers.isEmpty()) return content

        var current = content
        for (matcher in matchers) {
            val newContent = try {
                matcher.mask(current)
            } catch (e: Exception) {
                // A matcher that throws is skipped, and the unchanged text goes to the next
                // matcher.
                continue
            }
            try {
                // A first-only matcher that changed the text truncates the output
                if (matcher.isFirstOnly() && current != newContent) {
                    state.truncated = true
                    return newContent
                }
            } catch (e: Exception) {
            }
            current = newContent
        }
        return current
    }

    private fun applyReplaceConfigs(
        content: String,
        configs: List<StreamReplaceConfig>,
    ): String {
        if (content.isEmpty()) return content
        if (configs.isEmpty()) return content
        var result = content
        for (config in configs) {
            try {
                val pattern = config.pattern
                // An empty pattern would make indexOf return lastEnd forever, looping without end.
                if (pattern.isEmpty()) continue
                val builder = StringBuilder()
                var lastEnd = 0
                var index = result.indexOf(pattern)
                while (index != -1) {
                    builder.append(result.substring(lastEnd, index))
                    // Matches are exact, so the pattern text is the matched text.
                    builder.append(config.replace(pattern))
                    lastEnd = index + pattern.length
                    // The search resumes after the match, so matches never overlap. "aaa" with
                    // pattern "aa" yields one replacement plus "a". Later configs do see the
                    // output of earlier ones.
                    index = result.indexOf(pattern, lastEnd)
                }
                builder.append(result.substring(lastEnd))
                result = builder.toString()
            } catch (e: Exception) {
                // Skip failed configs
            }
        }
        return result
    }

    // ==================== Streaming Mode ====================

    /**
     * Mask a streaming chunk through the replacement + pattern matcher chain.
     *
     * Data flow:
     * 1. Chunk enters buffer.
     * 2. Buffer applies replace configs.
     * 3. Pattern matchers scan the replaced text.
     * 4. Masked text is forwarded downstream.
     *
     * @param queryId unique identifier for the stream
     * @param chunk   incoming text chunk
     * @param isEnd   whether this is the last chunk
     * @param onOutput callback for masked output
     */
    fun maskStream(
        queryId: String,
        chunk: String,
        isEnd: Boolean,
        onOutput: (String) -> Unit,
    ) {
        // With no rules, no state is kept and every chunk, even an empty one, goes straight to the
        // engine.
        if (replaceConfigs.isEmpty() && matchers.isEmpty()) {
            // No rules at all — pass through directly to mask engine
            engine.maskStreamChunk(queryId, chunk, isEnd, onOutput)
            return
        }

        // An empty chunk that is not the last is ignored.
        if ((chunk.isNotEmpty() || isEnd)) {
            // Get or create query state; matchers are filtered by the context registered for queryId
            val state = streamStates.computeIfAbsent(queryId) { _ ->
                val context = queryContexts[queryId] ?: MatcherContext.EMPTY
                val contextMatchers = matchers.filter { it.appliesTo(context) }
                PreProcessState(
                    buffer = StringBuilder(),
                    configs = replaceConfigs,
                    patternMatchers = contextMatchers,
                    truncated = false,
                )
            }
            state.buffer.append(chunk)

            // Flush: apply replaces first (anywhere), then matchers on replaced text.
            val output = StringBuilder()
            flushBuffer(queryId, state, output, isEnd)

            // The final call is always forwarded, even when truncated or empty, so the engine sees
            // the end of the stream.
            if (output.isNotEmpty() || isEnd) {
                engine.maskStreamChunk(queryId, output.toString(), isEnd, onOutput)
            }
        }
    }

    /**
     * Flush buffer: apply replaces first, then matchers on the replaced text.
     *
     * Mid-stream, a tail that may still be the start of a pattern is kept in the
     * buffer for the next chunk.
     */
    private fun flushBuffer(
        queryId: String,
        state: PreProcessState,
        output: StringBuilder,
        isEnd: Boolean,
    ) {
        val buffer = state.buffer
        val configs = state.configs
        val patternMatchers = state.patternMatchers

        if (buffer.isEmpty()) return

        // If output has been truncated by a matcher, discard all subsequent content
        if (state.truncated) {
            buffer.clear()
            return
        }

        if (isEnd) {
            // Last chunk: apply replaces first, then matchers on replaced text
            val content = buffer.toString()
            output.append(applyAllMasks(content, configs, patternMatchers, state))
            buffer.clear()
        } else {
            // Mid-stream: keep-length = max(replacePatternLength, matcherValueLength).
            val content = buffer.toString()

            // Keep back the longest tail that could still start a pattern. For buffer "总额【账" and
            // pattern "【账单】", the overlap is 2, so "总额" is emitted and "【账" is held.
            var maxPatternLength = 0
            for (config in configs) {
                val patternLength = OverlapUtils.overlapLength(content, config.pattern)
                if (patternLength > maxPatternLength) maxPatternLength = patternLength
            }
            for (matcher in patternMatchers) {
                val contextLength = matcher.suffixMatchLength(content)
                if (contextLength > maxPatternLength) maxPatternLength = contextLength
            }

            // The split is taken on the raw text; masks run only on the emitted part.
            val splitPos = content.length - maxPatternLength

            // At 0 the whole buffer may be a pattern prefix, so nothing is emitted and the buffer
            // keeps growing.
            if (splitPos > 0) {
                val definite = content.substring(0, splitPos)
                // Apply replaces first, then scan the replaced text with matchers.
                val result = applyAllMasks(definite, configs, patternMatchers, state)
                output.append(result)
                // If a matcher just truncated, discard buffer and rest content
                if (state.truncated) {
                    buffer.clear()
                    return
                }
                // Keep only the tail portion of the raw content as new buffer
                val remaining = content.substring(splitPos)
                buffer.clear()
                buffer.append(remaining)
            }
        }
    }

    /**
     * Process non-streaming text through the replacement + pattern matcher chain.
     *
     * This is the batch-mode entry point. The two stages execute in order:
     * 1. **Replace configs** — pattern substitution via [applyReplaceConfigs].
     * 2. **Pattern matchers** — scanning via [PatternMatcher.mask].
     *
     * The input is processed at once; no content is kept back for later chunks.
     *
     *
     * **Usage:**
     * ```kotlin
     * val processor = DataMaskProcessor.getInstance()
     * val masked = processor.maskText("query1", "some text")
     * ```
     *
     * @param queryId unique identifier for the query
     * @param input full text to process
     * @return the masked output
     */
    fun maskText(queryId: String, input: String): String {
        if (input.isEmpty()) return input
        if (replaceConfigs.isEmpty() && matchers.isEmpty()) return input

        // Filter matchers by query context for proper appliesTo() evaluation.
        val context = queryContexts[queryId] ?: MatcherContext.EMPTY
        // Each call uses a fresh state, so truncation affects only this result and no stream state
        // is stored.
        val contextMatchers = matchers.filter { it.appliesTo(context) }
        val state = PreProcessState(
            buffer = StringBuilder(),
            configs = replaceConfigs,
            patternMatchers = contextMatchers,
            truncated = false,
        )
        return applyAllMasks(input, replaceConfigs, contextMatchers, state)
    }

    /**
     * Register the context for a query so matchers can filter via appliesTo().
     *
     * @param queryId query identifier
     * @param callerPackage caller package name
     * @param apiVersion API version
     */
    fun registerQuery(queryId: String, callerPackage: String, apiVersion: LocalSearchClientImpl.ApiVersion?) {
        // An empty id is not registered, so lookups for it fall back to MatcherContext.EMPTY.
        if (queryId.isEmpty()) return
        // Re-registering overwrites the context, but a stream already started keeps its filtered
        // matchers.
        queryContexts[queryId] = MatcherContext(
            caller = callerPackage,
            apiLevel = apiVersion,
            flavor = region,
        )
    }

    /**
     * Remove all state held for a query.  Called when the query completes.
     *
     * @param queryId query identifier
     */
    fun removeQuery(queryId: String) {
        // Without this call, a reused queryId would continue with the old buffer and truncated
        // flag.
        streamStates.remove(queryId)
        queryLabels.remove(queryId)
        queryContexts.remove(queryId)
    }
}
