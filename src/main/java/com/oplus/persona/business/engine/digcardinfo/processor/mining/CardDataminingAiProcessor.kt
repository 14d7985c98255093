package com.oplus.persona.business.engine.digcardinfo.processor.mining

import android.content.ContentResolver
import android.net.Uri
import android.os.Bundle
import com.oplus.persona.ability.algorithm.cardrecognize.AlbumCardDataMiningAbility
import com.oplus.persona.ability.algorithm.cardrecognize.CardDataminingAbilityParam
import com.oplus.persona.ability.algorithm.cardrecognize.CardEntityInfo
import com.oplus.persona.ability.dataadapt.configmanager.config.EngineType
import com.oplus.persona.ability.dataadapt.trace.CardDataTracker
import com.oplus.persona.business.engine.core.task.execution.TaskExecutionContext
import com.oplus.persona.business.engine.core.task.processor.TaskProcessor
import com.oplus.persona.common.ext.joinKey
import com.oplus.persona.common.ext.toJson
import com.oplus.persona.common.log.PsnLog
import com.oplus.persona.common.strategy.StrategyHub
import kotlinx.coroutines.delay
import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.measureTimedValue

/**
 * AI processing handler for card data mining
 */
class CardDataminingAiProcessor : TaskProcessor<CardDataminingAbilityParam, List<CardEntityInfo>> {

    companion object {
        private const val TAG = "CardDataminingAiProcessor"
        private const val NAME = "ai_process_card_datamining"
        private const val AUTOFILL_PROVIDER_URI = "content://com.oplus.codebook.autofill.access.smartrecommendation"
        private const val AUTOFILL_METHOD = "method_smart_suggestion"
        private const val AUTOFILL_EXTRA_DATA = "extra_data"
    }

    /**
     * Whether this AI handler is enabled, false by default
     */
    override val isEnabled = false

    override val name: String = NAME

    /**
     * Process the collected data where AI algorithms are executed
     *
     * @param cardInfo collected data information containing all images and metadata
     * @return list of card entities representing the processed data
     */
    override suspend fun process(
        cardInfo: CardDataminingAbilityParam,
        context: TaskExecutionContext
    ): List<CardEntityInfo> {
        PsnLog.instance.debug(
            TAG,
            "Processing ${cardInfo.collectedDataList.size} items"
        )
        CardDataTracker.instance.trackDataMining(true, "PROCESS_START:${cardInfo.collectedDataList.size}")
        
        return try {
            val engineType = EngineType.CARD_DATAMINING_ENGINE.engineId
            // Scene 0 switches to the first-scan battery strategy while mining
            if (cardInfo.sceneId == 0) {
                StrategyHub.disableStrategy(engineType.joinKey("BatteryRunStrategyCommon"))
                StrategyHub.enableStrategy(engineType.joinKey("BatteryRunStrategyFirstScanNoCharge"))
                CardDataTracker.instance.trackDataMining(true, "STRATEGY_CHANGED:FIRST_SCAN_NO_CHARGE")
            }
            val result = AlbumCardDataMiningAbility.start(cardInfo)
            CardDataTracker.instance.trackDataMining(true, "AI_PROCESS_COMPLETE:${result.size}")
            
            if (cardInfo.sceneId == 0) {
                StrategyHub.enableStrategy(engineType.joinKey("BatteryRunStrategyCommon"))
                StrategyHub.disableStrategy(engineType.joinKey("BatteryRunStrategyFirstScanNoCharge"))
                CardDataTracker.instance.trackDataMining(true, "STRATEGY_RESET:COMMON")
            }
            // Hand non-empty results to the AutoFill provider
            if (result.isNotEmpty()) {
                val contentResolver = context.appContext.contentResolver
                // A missing resolver is only logged and tracked. The mined result is still
                // returned below.
                if (contentResolver == null) {
                    CardDataTracker.instance.trackDataMining(false, "NO_CONTENT_RESOLVER")
                    PsnLog.instance.error(TAG, "No content resolver available")
                } else {
                    // The timing covers JSON serialization and every provider attempt, including
                    // backoff waits. With defaults that is two calls and one 5000 ms pause, so a
                    // run with no early return reports at least 5000 ms.
                    val (isOk, duration) = measureTimedValue {
                        val finalJson = result.toJson()
                        callAutoFillProviderWithRetry(contentResolver, finalJson)
                    }
                    CardDataTracker.instance.trackDataMining(isOk, "AUTOFILL_PROVIDER:${if(isOk) "SUCCESS" else "FAILED"}:${duration.inWholeMilliseconds}ms")
                    PsnLog.instance.info(TAG, "AutoFillProvider call processing time: ${duration.inWholeMilliseconds}ms")
                    if (!isOk) {
                        PsnLog.instance.error(TAG, "All provider call attempts failed")
                    }
                }
            }
            // The result is returned whether or not the provider accepted it.
            result
        } catch (e: Throwable) {
            if (cardInfo.sceneId == 0) {
                StrategyHub.enableStrategy(EngineType.CARD_DATAMINING_ENGINE.engineId.joinKey("BatteryRunStrategyCommon"))
                StrategyHub.disableStrategy(EngineType.CARD_DATAMINING_ENGINE.engineId.joinKey("BatteryRunStrategyFirstScanNoCharge"))
            }
            if (e is CancellationException) throw e
            CardDataTracker.instance.trackDataMining(false, "PROCESS_FAILED:process")
            PsnLog.instance.errorWithThrowable(TAG, "Processing failed", e)
            // Call stop when processing fails
            AlbumCardDataMiningAbility.stop()
            CardDataTracker.instance.trackDataMining(false, "PROCESS_EMPTY_RESULT")
            mutableListOf() // Return empty on failure
        }
    }

    /**
     * Call AutoFillProvider repeatedly with exponential backoff between attempts
     * 
     * @param contentResolver The content resolver to use for the call
     * @param finalJson The JSON data to send to the provider
     * @param maxRetries Number of attempts after the first one (default: 1)
     * @param retryDelayMs Initial delay between attempts in milliseconds, doubled each time (default: 5000ms)
     * @return true if the last successful call returned a bundle, false otherwise
     */
    private suspend fun callAutoFillProviderWithRetry(
        contentResolver: ContentResolver,
        finalJson: String,
        maxRetries: Int = 1,
        retryDelayMs: Long = 5000L
    ): Boolean {
        // Holds the bundle from the most recent call that did not throw. A later call returning
        // null resets it, while a later throw leaves it unchanged.
        var lastResult: Bundle? = null
        var currentDelay = retryDelayMs
        
        // A successful call does not end the loop. Every attempt from 0 to maxRetries calls the
        // provider, so the defaults send the same JSON twice.
        for (attempt in 0..maxRetries) {
            try {
                val uri = Uri.parse(AUTOFILL_PROVIDER_URI)
                val extra = Bundle().apply {
                    putString(AUTOFILL_EXTRA_DATA, finalJson)
                }
                val result = contentResolver.call(uri, AUTOFILL_METHOD, null, extra)
                
                lastResult = result
                PsnLog.instance.debug(
                    TAG,
                    "AutoFillProvider call succeeded, will repeat save after $currentDelay ms.}"
                )
                
            } catch (e: IllegalArgumentException) {
                CardDataTracker.instance.trackDataMining(false, "AUTOFILL_PROVIDER_NOT_FOUND")
                PsnLog.instance.error(
                    TAG,
                    "AutoFillProvider not found. Is the provider app installed? ${e.message}"
                )
                // Provider not found, no point in retrying
                return false
                
            } catch (e: SecurityException) {
                CardDataTracker.instance.trackDataMining(false, "AUTOFILL_PERMISSION_DENIED")
                PsnLog.instance.error(
                    TAG,
                    "AutoFillProvider call failed: ${e.message}"
                )
                // Permission denied, no point in retrying
                return false
                
            } catch (e: Exception) {
                // Any other failure is recorded with its attempt number and the loop moves on to
                // the next attempt.
                CardDataTracker.instance.trackDataMining(false, "AUTOFILL_RETRY_ATTEMPT_$attempt")
                PsnLog.instance.warn(
                    TAG,
                    "AutoFillProvider call attempt $attempt failed: ${e.message}"
                )
            }

            // Wait before the next attempt unless this was the last one
            if (attempt < maxRetries) {
                // Waits double each time: with maxRetries 3 and 5000 ms they are 5000, 10000 and
                // 20000 ms. No wait follows the last attempt.
                delay(currentDelay)
                currentDelay *= 2 // Exponential backoff
            }
        }
        
        // True only when the last call that completed without throwing returned a bundle. Earlier
        // successes do not count.
        return lastResult != null
    }
}
