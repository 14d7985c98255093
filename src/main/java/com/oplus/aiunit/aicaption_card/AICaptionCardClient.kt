/*
 * Turns an image, given as a bitmap, file path or content Uri, plus optional extension JSON, into
 * caption strings by running the ai_caption_card detector. Each public process overload feeds into
 * the private process(Bitmap?, JSONObject). That method fills an input slot with the method name,
 * the bitmap and the JSON text, runs the detector inside runAction and parses the output JSON into
 * ResultBean. The detector's code and the parsed outpus array come back together as a Result, with
 * an empty array on failure. getVersion takes the same runAction path with a different method
 * value.
 */
package com.oplus.aiunit.aicaption_card

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.google.gson.Gson
import com.oplus.aiunit.core.BaseClient
import com.oplus.aiunit.core.base.BaseAiUnit
import com.oplus.aiunit.core.base.OutputSlot
import com.oplus.aiunit.core.callback.DetectCallback
import com.oplus.aiunit.core.data.AIConfig
import com.oplus.aiunit.core.protocol.common.ErrorCode
import com.oplus.aiunit.core.utils.LogUtil
import org.json.JSONException
import org.json.JSONObject

/**
 * Aicaption client
 */
class AICaptionCardClient(context: Context) :
    BaseClient<BaseAiUnit, OutputSlot>(
        context,
        AICaptionCardDetector(context),
        TAG
    ) {

    var psl = 0

    /**
     * Only logs; none of its callbacks change this client's state or the results of process.
     */
    private val callback: DetectCallback = object : DetectCallback {
        override fun onStart(config: AIConfig) {
            LogUtil.info(
                getTAG(),
                "onStart:: " + config.getDetectName()
            )
        }

        override fun onAllDestroy(detectName: String) {
            LogUtil.info(
                getTAG(),
                "onAllDestroy:: $detectName"
            )
        }

        override fun onOneDestroy(config: AIConfig) {
            LogUtil.info(
                getTAG(),
                "onOneDestroy:: " + config.getDetectName()
            )
        }

        override fun onAllFail(detectName: String, err: Int, msg: String?) {
            LogUtil.error(
                getTAG(),
                "onAllFail: err=$err ,msg=$msg"
            )
        }

        override fun onOneFail(config: AIConfig, err: Int, msg: String?) {
            LogUtil.error(
                getTAG(),
                "onOneFail err=" + err + " ,msg=" + msg
            )
        }
    }

    /**
     * Registers the logging callback with the base client as soon as the instance is built.
     */
    init {
        add(callback)
    }

    /**
     * Delegates with an empty extJson, so the detector still gets a JSON object with re_predict
     * set to 0.
     */
    @Throws(JSONException::class)
    fun process(bitmap: Bitmap): Result<Array<String>> {
        LogUtil.info(
            getTAG(),
            "process: bitmap :: "  + bitmap
        )
        return process(bitmap, "")
    }

    @Throws(JSONException::class)
    fun process(bitmap: Bitmap, extJson: String): Result<Array<String>> {
        LogUtil.info(
            getTAG(),
            "process: bitmap :: " + bitmap + " , extJson len ::" + extJson.length
        )
        // A malformed extJson is logged and replaced by an empty object, so bad JSON never aborts
        // the call, but all its keys are dropped.
        val extObject = runCatching { JSONObject(extJson) }.getOrElse {
            it.printStackTrace()
            LogUtil.error(
                getTAG(),
                "process: parseJsonError ::len=${extJson.length} ::" + it.message
            )
            JSONObject()
        }

        // isNull is true for a missing key or a JSON null, and both get 0. Any other value passes
        // through unchanged: {} becomes {"re_predict":0}, while {"re_predict":1} is kept.
        if (extObject.isNull("re_predict")) {
            extObject.put("re_predict", 0)
        } else {
            LogUtil.info(
                getTAG(),
                "process: json::re_predict = " + extObject["re_predict"]
            )
        }

        return process(bitmap, extObject)
    }

    /**
     * bitmap is nullable here, so a call without an image still sends the method and input string.
     * The JSON is serialized once, before runAction.
     */
    private fun process(bitmap: Bitmap?, json: JSONObject): Result<Array<String>> {
        val inStr = json.toString()
        LogUtil.info(
            getTAG(),
            "process: inStr::" + inStr.length
        )
        // Starts as kErrorNone and is overwritten by the detector's code or the failure code. If
        // the detector succeeds but its output cannot be parsed, the Result pairs kErrorNone with
        // an empty array.
        var returnCode = ErrorCode.kErrorNone
        val ret: Array<String> = runAction(object : BaseClient.Action<ResultBean?> {
            override fun run(): ResultBean? {
                LogUtil.info(
                    getTAG(),
                    "process: runAction start"
                )

                val input = getDetector().createInputSlot()
                val output = getDetector().createOutputSlot()

                // KEY_METHOD selects the operation; getVersion sends METHOD_GET_VERSION under the
                // same key.
                input.putString(KEY_METHOD, METHOD_PROCESS)
                if (bitmap != null) {
                    input.setBitmap(bitmap)
                }
                input.setInputString(inStr)

                LogUtil.info(
                    getTAG(),
                    "process: runAction process"
                )
                val ret = getDetector().process(input, output)
                LogUtil.info(
                    getTAG(),
                    "process: runAction process :: $ret"
                )
                returnCode = ret
                // On a detector error the code stays in returnCode, and the null return makes the
                // outer expression fall back to an empty array.
                if (ErrorCode.kErrorNone != ret) {
                    LogUtil.error(
                        getTAG(),
                        "ErrCode = $ret"
                    )
                    return null
                }

                // Any Gson failure becomes null rather than an exception. A ResultBean without
                // outpus also ends as an empty array.
                return runCatching {
                    Gson().fromJson(output.getOutputString(), ResultBean::class.java)
                }.getOrNull()
            }

            // Stores the code runAction reports, so the Result carries it instead of kErrorNone.
            override fun failure(code: ErrorCode, msg: String): ResultBean? {
                LogUtil.error(
                    getTAG(),
                    "process: runAction: failure: code=$code msg=$msg"
                )
                returnCode = code
                return null
            }
        })?.outpus ?: arrayOf() ;

        return Result(returnCode, ret)
    }

    /**
     * Process
     *
     * @param data    input
     * @param extJson extend json
     * @return result
     */
    fun process(data: Uri, extJson: String): Result<Array<String>> {
        // Opens the Uri through the content resolver and decodes it, with use closing the stream.
        // Any Throwable from opening, decoding or processing returns kErrorInvalidParam with an
        // empty array.
        var bitmap: Bitmap? = null
        try {
            LogUtil.error(
                getTAG(),
                "process: uri :: " + data
            )
            bitmap = context.getContentResolver().openInputStream(data)
                .use { inputStream -> BitmapFactory.decodeStream(inputStream) }
            return process(bitmap, extJson)
        } catch (e: Throwable) {
            e.printStackTrace()
            LogUtil.error(
                getTAG(),
                "process: uri error = " + e.message
            )
            return Result(ErrorCode.kErrorInvalidParam,
                arrayOf())
        } finally {
            LogUtil.info(
                getTAG(),
                "process bitmap recycle"
            )
            // Runs on success and on failure; recycling here is possible because the returned
            // Result holds only strings, not the bitmap.
            bitmap?.recycle()
        }
    }

    fun process(data: String): Result<Array<String>> {
        return process(data, "")
    }

    /**
     * Decodes the file at path data and passes the bitmap to process(Bitmap, String). As in the
     * Uri overload, any Throwable returns kErrorInvalidParam, and finally recycles the bitmap.
     */
    fun process(data: String, extJson: String): Result<Array<String>> {
        var bitmap: Bitmap? = null
        try {
            LogUtil.info(
                getTAG(),
                "process file start"
            )
            bitmap = BitmapFactory.decodeFile(data)
            LogUtil.info(
                getTAG(),
                "process decodeFile $bitmap"
            )
            val processFile = process(bitmap, extJson)
            LogUtil.info(
                getTAG(),
                "process process " + processFile.getCode()
            )
            return processFile
        } catch (e: Throwable) {
            e.printStackTrace()
            LogUtil.error(
                getTAG(),
                "process file error = " + e.message
            )
            return Result(ErrorCode.kErrorInvalidParam, arrayOf())
        } finally {
            LogUtil.info(
                getTAG(),
                "process bitmap recycle"
            )
            bitmap?.recycle()
        }
    }

    /**
     * Runs the detector with METHOD_GET_VERSION and no bitmap or input string. It returns the raw
     * output string, or null on a detector error or a runAction failure.
     */
    fun getVersion(): String? {
        LogUtil.info(getTAG(),"getVersion start")

        return runAction(object : BaseClient.Action<String?> {

            override fun run(): String? {
                val input = getDetector().createInputSlot()
                val output = getDetector().createOutputSlot()

                input.putString(KEY_METHOD, METHOD_GET_VERSION)

                LogUtil.info(getTAG(), "getVersion process")
                val ret = getDetector().process(input, output)
                if (ErrorCode.kErrorNone != ret) {
                    LogUtil.error(getTAG(), "ErrCode = $ret")
                    return null
                }
                return output.getOutputString()
            }

            override fun failure(code: ErrorCode, msg: String): String? {
                LogUtil.error(
                    getTAG(),
                    "getVersion runAction: failure: code=$code msg=$msg"
                )
                return null
            }
        })
    }

    /**
     * Gson fills outpus from the output JSON key of that exact name; a missing key leaves it null.
     */
    internal class ResultBean {
        var outpus: Array<String>? = null
    }

    private companion object {
        const val KEY_METHOD = "method"
        const val METHOD_GET_VERSION = "method_get_version"
        const val METHOD_PROCESS = "method_process"
        private const val TAG = "AICaptionCardClient"
    }
}
