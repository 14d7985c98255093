/*
 * Sends texts to an AntiSpamClient for review under one random session id per instance, and turns
 * its callbacks into CompletableFuture results. checkTextAsync completes a Boolean future through
 * BooleanReviewCallback, and checkTextsBlocking waits on those futures one text at a time, folding
 * them into a TextReviewResult. checkTextResult uses IntReviewCallback instead, for a numeric
 * outcome under a scene the caller chooses. Every wait is bounded at 3 seconds.
 */
package com.oplus.oss.enginecore.searchengine.query.plugin

import com.oplus.aiunit.antispam.client.AntiSpamCallback
import com.oplus.aiunit.antispam.client.AntiSpamClient
import com.oplus.aiunit.antispam.client.AntiSpamResult
import com.oplus.oss.common.utils.DmpLog
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

class TextReviewClient(
    private val client: AntiSpamClient,
    private val sceneId: String
) {
    companion object TextReviewClientCompanion {
        private const val TAG = "TextReviewClient"
    }
    private val sessionId: String = UUID.randomUUID().toString()
    /**
     * Completes true only for status 0; a failure completes the future exceptionally, and a
     * success with null content leaves it incomplete, so a blocking wait on it ends in a timeout.
     */
    class BooleanReviewCallback(private val future: CompletableFuture<Boolean>): AntiSpamCallback {
        override fun onFailure(errCode: Int, errMsg: String?) {
            val msg = "onFailure code=$errCode, msg=$errMsg"
            DmpLog.report(TAG, "${hashCode()} $msg")
            future.completeExceptionally(Exception(msg))
        }

        override fun onProcess(result: AntiSpamResult) {
            // do nothing
        }

        override fun onSuccess(result: AntiSpamResult) {
            if (result.content == null) {
                DmpLog.report(TAG, "this case should not happened.")
                return
            }
            future.complete(result.status?.let { it == 0 } ?: false)
        }
    }

    /**
     * Maps the review to 1 for status 0, to 0 for any other or null status, and to -1 on failure
     * or when the reply's content differs from the text sent.
     */
    class IntReviewCallback(
        private val future: CompletableFuture<Int>,
        private val text: String
    ) : AntiSpamCallback {
        override fun onFailure(errCode: Int, errMsg: String?) {
            DmpLog.report(TAG, "${hashCode()} onFailure code=$errCode, msg=$errMsg")
            future.complete(-1)
        }

        override fun onProcess(result: AntiSpamResult) {
            // do nothing
        }

        override fun onSuccess(result: AntiSpamResult) {
            if (text != result.content) {
                future.complete(-1)
                return
            }
            future.complete(if (result.status == 0) 1 else 0)
        }
    }

    fun checkTextAsync(text: String): CompletableFuture<Boolean> {
        val future = CompletableFuture<Boolean>()
        client.checkText(text, sceneId, sessionId, false, BooleanReviewCallback(future))
        return future
    }

    /**
     * Texts are checked one after another, so a set of four can block for up to 12 seconds. The
     * first error stops the loop and drops any results gathered so far. A timeout yields
     * internalError(1), and an exceptional completion, thrown from get, yields internalError(2).
     * An empty set returns a non-pass result with an empty list.
     */
    fun checkTextsBlocking(texts: HashSet<String>): TextReviewResult {
        val invalidTexts = ArrayList<String>()
        val start = System.currentTimeMillis()
        for (text in texts) {
            try {
                val r = checkTextAsync(text).get(3L, TimeUnit.SECONDS)
                if (!r) {
                    invalidTexts.add(text)
                }
            } catch (te: TimeoutException) {
                DmpLog.debug(TAG, "checkTextBlocking failed ${te.message}")
                return TextReviewResult.internalError(1)
            } catch (ex: Exception) {
                DmpLog.debug(TAG, "checkTextBlocking failed ${ex.message}")
                return TextReviewResult.internalError(2)
            }
        }
        val cost = System.currentTimeMillis() - start
        DmpLog.debug(TAG, "checkTextBlocking input ${texts.size} cost $cost")
        return TextReviewResult.nonPassResult(invalidTexts)
    }

    fun destroy() {
        client.destroy()
    }

    /**
     * Uses the scene argument rather than sceneId; a timeout or an interrupted wait also returns
     * -1.
     */
    fun checkTextResult(text: String, scene: String): Int {
        val future = CompletableFuture<Int>()
        client.checkText(text, scene, sessionId, false, IntReviewCallback(future, text))
        return try {
            val guid = future.get(3, TimeUnit.SECONDS)
            guid
        } catch (e: Exception) {
            DmpLog.debug(TAG, "getTextReviewResult failed ${e.message}")
            -1
        }
    }
}
