package com.oplus.aiunit.antispam.image

import android.content.Context
import android.graphics.Bitmap
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.oplus.aisubsystem.core.client.AiClient
import com.oplus.aisubsystem.sdk.common.tasks.Task
import com.oplus.aisubsystem.sdk.common.tasks.Tasks
import com.oplus.aiunit.core.base.BaseAiUnit
import com.oplus.aiunit.core.base.OutputSlot
import com.oplus.aiunit.core.protocol.common.ErrorCode
import com.oplus.aiunit.core.utils.BitmapUtil
import com.oplus.aiunit.core.utils.LogUtil
import java.util.UUID

/**
 * Anti spam client class for detection image's content's semantic if it is ok or not
 */
class AntiSpamImageClient(context: Context) :
    AiClient(context, "vision_image_antispam", AntiSpamImageSettings()) {
    private val gson = Gson()

    /**
     * Check a bitmap to detection semantic
     *
     * @param bitmap
     * @param sceneId
     * @param callback
     * @return the task running the check
     */
    @JvmOverloads
    fun checkImage(bitmap: Bitmap, sceneId: String, callback: AntiSpamImageCallback? = null): Task<Unit> {
        return Tasks.runAsync {
            // Each asynchronous check gets a new random session id and the default compression.
            // Use checkImageSync to supply your own id.
            checkImageSync(bitmap, sceneId, UUID.randomUUID().toString(), callback = callback)
        }
    }

    /**
     * Check a bitmap to detection semantic synchronously
     *
     * @param inBitmap
     * @param sceneId
     * @param sessionId
     * @param compress whether to scale the bitmap down to at most 1024 x 1024 first
     * @param callback
     */
    @JvmOverloads
    fun checkImageSync(
        inBitmap: Bitmap,
        sceneId: String,
        sessionId: String,
        compress: Boolean = true,
        callback: AntiSpamImageCallback? = null
    ) {
        runAction(object : AiClient.Action<Unit> {
            override fun run() {
                val bitmap: Bitmap
                if (compress) {
                    LogUtil.info(TAG, "process bitmap ${inBitmap.width} ,${inBitmap.height}")
                    // Large inputs are scaled down to fit within 1024 x 1024 before being set on
                    // the input slot.
                    bitmap = BitmapUtil.compressBitmap(inBitmap, 1024, 1024)
                    LogUtil.info(TAG, "process compressBitmap ${bitmap.toSimpleString()}")
                } else {
                    bitmap = inBitmap
                }
                // set image
                val inputSlot = createInputSlot()
                val outputSlot = createOutputSlot()
                // A nonzero result means the image could not be placed in the slot. Returning here
                // skips inference, so the callback hears of it once.
                val ret = inputSlot.setBitmap(bitmap, true)
                if (ret != 0) {
                    // fail to translate image data
                    callback?.onFailure(ret, "InputSlot bitmap failed")
                    return
                }

                val request = AntiSpamImageRequest.Builder().apply {
                    setMethod("method_check_image")
                    setSceneId(sceneId)
                    setSessionId(sessionId)
                    // Kept equal to getClientVersion().
                    setSDKVersionNo("1001")
                    setSDKType("AISDK")
                    // The finish callback holds both slots and reports the outcome; the caller
                    // receives the result only through it.
                    setInferenceCallback(AntiSpamImageFinishCallback(inputSlot, outputSlot, callback))
                }.build()

                infer(inputSlot, outputSlot, request.framePackage)
            }

            // Failures reported through this action reach the caller's callback too, with the
            // error code's numeric value.
            override fun failure(code: ErrorCode, msg: String): Unit? {
                LogUtil.error(TAG, "process failure: errCode = $code, errMsg = $msg")
                callback?.onFailure(code.code, msg)
                return null
            }
        })
    }

    /**
     * Inference finish callback
     *
     */
    internal inner class AntiSpamImageFinishCallback(iSlot: BaseAiUnit, oSlot: OutputSlot, private val callback: AntiSpamImageCallback?) :
        InferenceCallback(iSlot, oSlot) {
        override fun onInferenceSuccess(outputSlot: OutputSlot) {
            val jsonResult = outputSlot.params.getString("custom::antispam_image_json_result")
            LogUtil.info(TAG, "onInferenceSuccess: jsonResult = $jsonResult")
            val result = parseResult(jsonResult!!)
            LogUtil.info(TAG, "onInferenceSuccess: final result = $result")
            // A missing status counts as failure. This covers an empty string, invalid JSON, and
            // JSON that parses but lacks status, e.g. "{}".
            if (result?.status == null) {
                callback?.onFailure(ErrorCode.kErrorProcessFail.code, "AntiSpamResult is null")
            } else {
                callback?.onSuccess(result)
            }
        }

        override fun onInferenceFailure(errCode: Int, msg: String?) {
            LogUtil.error(TAG, "onInferenceFailure: err = $errCode, msg = $msg")
            callback?.onFailure(errCode, msg)
        }
    }

    /**
     * Parse the json result string
     *
     * @param jsonStr
     * @return the parsed result, or null if the string is empty or not valid json
     */
    fun parseResult(jsonStr: String): AntiSpamImageResult? {
        // Only JsonSyntaxException is caught. Fields absent from otherwise valid JSON are left
        // null by Gson.
        if (jsonStr.isEmpty()) {
            return null
        }
        return try {
            gson.fromJson(jsonStr, AntiSpamImageResult::class.java)
        } catch (e: JsonSyntaxException) {
            LogUtil.exception(TAG, "getAntiSpamImageFinalResult", e)
            null
        }
    }

    /**
     * These values repeat the name passed to AiClient and the version passed to setSDKVersionNo,
     * and must change with them.
     */
    companion object {
        private const val TAG = "AntiSpamImageClient"

        /**
         * Get the client version code
         *
         * @return the version int value
         */
        @JvmStatic
        fun getClientVersion(): Int = 1001

        /**
         * Get the API detect name
         *
         * @return the detect name
         */
        @JvmStatic
        fun getDetectName(): String = "vision_image_antispam"
    }
}

/**
 * Short description of the bitmap: (width, height, config)
 */
fun Bitmap.toSimpleString(): String = "(${width}, ${height}, ${config})"
