/*
 * Exposes local search and bill classification features from an AI unit service through one
 * client, building on BaseClient and a LocalSearchDetector. Each public request builds an input
 * and output slot, tags the input with a custom method name (plus client version and request JSON
 * where given), runs it through the detector's process call, and turns the result code into a
 * return value. Streaming results and errors come back through an IAIMessenger binder stub routed
 * into handleMsg, which forwards them to the single LocalSearchCallback set by setCallback.
 * Callbacks reach only the listener registered before the event; with none set, streamed output
 * and errors are dropped.
 */
package com.oplus.aiunit.localsearch

import android.content.Context
import com.oplus.aisubsystem.sdk.common.tasks.Task
import com.oplus.aisubsystem.sdk.common.tasks.Tasks
import com.oplus.aiunit.core.FramePackage
import com.oplus.aiunit.core.base.BaseAiUnit
import com.oplus.aiunit.core.base.OutputSlot
import com.oplus.aiunit.core.BaseClient
import com.oplus.aiunit.core.callback.DetectCallback
import com.oplus.aiunit.core.callback.IAIMessenger
import com.oplus.aiunit.core.data.AIConfig
import com.oplus.aiunit.core.protocol.common.ErrorCode
import com.oplus.aiunit.core.utils.LogUtil
import org.json.JSONObject

class LocalSearchClient(context: Context) : BaseClient<BaseAiUnit, OutputSlot>(context, LocalSearchDetector(context), TAG) {

    /**
     * Shared sink for errors and streamed results from requestSearch, handleMsg and service
     * disconnects; every use is a safe call, so while null these events are silently dropped.
     */
    private var callback: LocalSearchCallback? = null

    /**
     * Created on first use, which happens in init through setMessenger, so the same stub instance
     * is handed to the detector and to every input slot that sets a messenger.
     */
    private val messenger: IAIMessenger by lazy {
        object : IAIMessenger.Stub() {
            override fun send(fp: FramePackage?): Int {
                // Any Throwable from handleMsg, such as the null assertion on a missing result, is
                // caught here and reported to the remote sender as kErrorProcessFail instead of
                // escaping the stub.
                return try {
                    // A null frame is skipped yet still answered with kErrorNone.
                    fp?.let {
                        handleMsg(it)
                    }
                    ErrorCode.kErrorNone.value()
                } catch (e: Throwable) {
                    LogUtil.errorWithCause(TAG, "IAIMessenger send exception", e)
                    ErrorCode.kErrorProcessFail.value()
                }
            }
        }
    }

    init {
        // Registers the messenger with the detector at construction, before any request runs.
        getDetector().setMessenger(messenger)

        // Only the service-disconnect event does anything; every other lifecycle hook is
        // deliberately empty.
        val callback = object : DetectCallback {
            override fun onStart(config: AIConfig) {
            }

            override fun onAllDestroy(detectName: String) {
            }

            override fun onAllFail(detectName: String, err: Int, msg: String?) {
            }

            override fun onOneDestroy(config: AIConfig) {
            }

            override fun onOneFail(config: AIConfig, err: Int, msg: String?) {
            }

            override fun onServiceDisconnect() {
                // Fixed literal code reported for disconnects, passed as-is to the callback's
                // onError.
                val errCode = 100104
                val errMsg = "aiunit service disconnect"
                LogUtil.error(TAG, "requestSearch: errCode = $errCode, errMsg = $errMsg")
                this@LocalSearchClient.callback?.onError(errCode, errMsg)
            }
        }
        add(callback)
    }

    companion object {
        private const val TAG = "LocalSearchClient"
        /**
         * Values of PARAM_CUSTOM_METHOD; each selects which operation the detector performs for a
         * given input slot.
         */
        private const val METHOD_GET_CONFIG = "method_get_config"
        private const val METHOD_REQUEST_SEARCH = "method_request_search"
        private const val METHOD_STOP_SEARCH = "method_stop_search"
        private const val METHOD_BILL_BINARY_CLASSIFICATION = "method_bill_binary_classification"
        private const val METHOD_BILL_INTENT_CLASSIFY = "method_bill_intent_classify"//账单问句分类
        private const val METHOD_BILL_QA = "method_bill_qa"
        private const val METHOD_REQUEST_QUERY_CLASSIFICATION = "method_request_query_classification"
        /**
         * Key under which streamed frames carry an event type, read in handleMsg only for logging.
         */
        private const val PARAM_CUSTOM_EVENT_TYPE = "custom::event_type"
        private const val PARAM_CUSTOM_METHOD = "custom::method"
        private const val PARAM_CUSTOM_CLIENT_VERSION = "custom::client_version"
    }

    /**
     * Returns an empty map in three cases: runAction reports failure, the detector returns a
     * non-success code, or runAction itself yields null.
     */
    fun getConfigFromPlugin(): Map<String, String> {
        return runAction(object : BaseClient.Action<Map<String, String>> {

            override fun failure(code: ErrorCode, msg: String): Map<String, String> {
                LogUtil.error(TAG, "getConfigFromPlugin failure: errCode = $code, errMsg = $msg")
                return emptyMap()
            }

            override fun run(): Map<String, String> {
                val inputSlot = getDetector().createInputSlot()
                val outputSlot = getDetector().createOutputSlot()
                inputSlot.putParam(PARAM_CUSTOM_METHOD, METHOD_GET_CONFIG)
                // Sends only the method name, with no request JSON or messenger, so the config
                // comes back synchronously in the output slot.
                val resultCode = getDetector().process(inputSlot, outputSlot)
                LogUtil.info(TAG, "getConfigFromPlugin: resultCode = $resultCode")

                if (resultCode.value() != ErrorCode.kErrorNone.value()) {
                    val errMsg: String? = outputSlot.framePackage()?.errorMessage()
                    // Prefers the error code inside the output frame and falls back to the process
                    // result code when the frame or its code is absent.
                    val errCode: Int = outputSlot.framePackage()?.errorCode() ?: resultCode.value()
                    LogUtil.error(TAG, "getConfigFromPlugin: errCode = $errCode, errMsg = $errMsg")
                    return emptyMap()
                }

                return getConfigMapFromJson(outputSlot.resultJson())
            }
        }) ?: emptyMap()
    }

    /**
     * Flattens a top-level JSON object into a string map, reading each value with getString; for
     * example {"a":"1","b":"2"} becomes a=1, b=2, while a null input gives an empty map rather
     * than a parse.
     */
    private fun getConfigMapFromJson(configJson: String?): Map<String, String> {
        if (configJson == null) {
            return emptyMap()
        }
        // Malformed JSON throws JSONException here, and nothing in this method catches it.
        val jsonObject = JSONObject(configJson)
        val map = mutableMapOf<String, String>()
        for (key in jsonObject.keys()) {
            val value = jsonObject.getString(key)
            map[key] = value
        }
        return map
    }

    @JvmOverloads
    fun requestSearch(requestJson: String, clientVersion: String = ""): Boolean? {
        return runAction(object : BaseClient.Action<Boolean> {
            override fun failure(code: ErrorCode, msg: String): Boolean {
                LogUtil.error(TAG, "requestSearch failure: errCode = $code, errMsg = $msg")
                // Failure is signalled twice, by the false return and by onError on the registered
                // callback, so callers watching both will see it twice.
                callback?.onError(code.value(), msg)
                return false
            }

            override fun run(): Boolean {
                val inputSlot = getDetector().createInputSlot()
                val outputSlot = getDetector().createOutputSlot()
                inputSlot.putParam(PARAM_CUSTOM_METHOD, METHOD_REQUEST_SEARCH)
                inputSlot.putParam(PARAM_CUSTOM_CLIENT_VERSION, clientVersion)
                inputSlot.setRequestJson(requestJson)
                // Attaching the messenger is what lets the service stream result frames back into
                // handleMsg for this request.
                inputSlot.setMessenger(messenger)
                val resultCode = getDetector().process(inputSlot, outputSlot)
                LogUtil.info(TAG, "requestSearch: resultCode = $resultCode")

                if (resultCode.value() != ErrorCode.kErrorNone.value()) {
                    val errMsg: String? = outputSlot.framePackage()?.errorMessage()
                    LogUtil.error(TAG, "requestSearch: errCode = $resultCode, errMsg = $errMsg")
                    // Unlike the other methods, the code reported here is the process result code,
                    // not the one carried in the output frame.
                    callback?.onError(resultCode.value(), errMsg)
                    return false
                }

                return true
            }
        })
    }

    /**
     * Always uses the default empty client version, because only the request JSON is forwarded.
     */
    fun requestSearchAsync(requestJson: String): Task<Boolean?> {
        return Tasks.runAsync {
            requestSearch(requestJson)
        }
    }

    /**
     * Returns the raw process result code; if runAction yields null the caller gets
     * kErrorInvalidServiceState instead.
     */
    fun stopSearch(): Int {
        val errorCode = runAction(object : BaseClient.Action<Int> {

            override fun failure(code: ErrorCode, msg: String): Int {
                LogUtil.error(TAG, "stopSearch failure: errCode = $code, errMsg = $msg")
                return code.value()
            }

            override fun run(): Int {
                val inputSlot = getDetector().createInputSlot()
                val outputSlot = getDetector().createOutputSlot()
                // Stops with an empty client version and without request JSON or messenger, unlike
                // the two-argument overload below.
                inputSlot.putParam(PARAM_CUSTOM_METHOD, METHOD_STOP_SEARCH)
                inputSlot.putParam(PARAM_CUSTOM_CLIENT_VERSION, "")
                val resultCode = getDetector().process(inputSlot, outputSlot)
                LogUtil.info(TAG, "stopSearch: resultCode = $resultCode")

                return resultCode.value()
            }
        }) ?: ErrorCode.kErrorInvalidServiceState.value()

        return errorCode
    }

    @JvmOverloads
    fun stopSearch(requestJson: String, clientVersion: String = ""): Int {
        val errorCode = runAction(object : BaseClient.Action<Int> {

            override fun failure(code: ErrorCode, msg: String): Int {
                LogUtil.error(TAG, "stopSearch failure: errCode = $code, errMsg = $msg")
                return code.value()
            }

            override fun run(): Int {
                val inputSlot = getDetector().createInputSlot()
                val outputSlot = getDetector().createOutputSlot()
                inputSlot.putParam(PARAM_CUSTOM_METHOD, METHOD_STOP_SEARCH)
                inputSlot.putParam(PARAM_CUSTOM_CLIENT_VERSION, clientVersion)
                inputSlot.setRequestJson(requestJson)
                val resultCode = getDetector().process(inputSlot, outputSlot)
                LogUtil.info(TAG, "stopSearch: resultCode = $resultCode")

                return resultCode.value()
            }
        }) ?: ErrorCode.kErrorInvalidServiceState.value()

        return errorCode
    }

    /**
     * Wraps the no-argument stopSearch, so no request JSON or client version reaches the detector.
     */
    fun stopSearchAsync(): Task<Int> {
        return Tasks.runAsync {
            stopSearch()
        }
    }

    /**
     * Replaces any earlier callback; only one listener is held at a time.
     */
    fun setCallback(localSearchCallback: LocalSearchCallback) {
        callback = localSearchCallback
    }

    /**
     * 账单场景二分类任务
     */
    fun requestBillBinaryClassification(requestJson: String, clientVersion: String = ""): String? {
        return runAction(object : BaseClient.Action<String> {
            override fun failure(code: ErrorCode, msg: String): String? {
                LogUtil.error(TAG, "requestBillBinaryClassification failure: errCode = $code, errMsg = $msg")
                return null
            }

            override fun run(): String? {
                val inputSlot = getDetector().createInputSlot()
                val outputSlot = getDetector().createOutputSlot()
                inputSlot.putParam(PARAM_CUSTOM_METHOD, METHOD_BILL_BINARY_CLASSIFICATION)
                inputSlot.putParam(PARAM_CUSTOM_CLIENT_VERSION, clientVersion)
                inputSlot.setRequestJson(requestJson)
                // Setting the messenger means frames streamed for this call also flow through
                // handleMsg to the shared callback, on top of the returned JSON.
                inputSlot.setMessenger(messenger)
                val resultCode = getDetector().process(inputSlot, outputSlot)
                LogUtil.info(TAG, "requestBillBinaryClassification: resultCode = $resultCode")

                if (resultCode.value() != ErrorCode.kErrorNone.value()) {
                    val errMsg: String? = outputSlot.framePackage()?.errorMessage()
                    val errCode: Int = outputSlot.framePackage()?.errorCode() ?: resultCode.value()
                    LogUtil.error(TAG, "requestBillBinaryClassification: errCode = $errCode, errMsg = $errMsg")
                    return null
                }

                return outputSlot.resultJson()
            }
        })
    }

    /**
     * 账单问句分类接口
     */
    fun requestBillIntentClassify(requestJson: String, clientVersion: String = ""): String? {
        return runAction(object : BaseClient.Action<String> {
            override fun failure(code: ErrorCode, msg: String): String? {
                LogUtil.error(TAG, "requestBillIntentClassify failure: errCode = $code, errMsg = $msg")
                return null
            }

            override fun run(): String? {
                val inputSlot = getDetector().createInputSlot()
                val outputSlot = getDetector().createOutputSlot()
                inputSlot.putParam(PARAM_CUSTOM_METHOD, METHOD_BILL_INTENT_CLASSIFY)
                inputSlot.putParam(PARAM_CUSTOM_CLIENT_VERSION, clientVersion)
                inputSlot.setRequestJson(requestJson)
                inputSlot.setMessenger(messenger)
                val resultCode = getDetector().process(inputSlot, outputSlot)
                LogUtil.info(TAG, "requestBillIntentClassify: resultCode = $resultCode")

                if (resultCode.value() != ErrorCode.kErrorNone.value()) {
                    val errMsg: String? = outputSlot.framePackage()?.errorMessage()
                    // The frame's error code is preferred and the process code used as fallback,
                    // but both only reach the log; the caller just sees null.
                    val errCode: Int = outputSlot.framePackage()?.errorCode() ?: resultCode.value()
                    LogUtil.error(TAG, "requestBillIntentClassify: errCode = $errCode, errMsg = $errMsg")
                    return null
                }

                return outputSlot.resultJson()
            }
        })
    }

    /**
     * 账单问答能力
     */
    fun requestBillQA(requestJson: String, clientVersion: String = ""): String? {
        return runAction(object : BaseClient.Action<String> {
            override fun failure(code: ErrorCode, msg: String): String? {
                LogUtil.error(TAG, "requestBillQA failure: errCode = $code, errMsg = $msg")
                return null
            }

            override fun run(): String? {
                val inputSlot = getDetector().createInputSlot()
                val outputSlot = getDetector().createOutputSlot()
                inputSlot.putParam(PARAM_CUSTOM_METHOD, METHOD_BILL_QA)
                inputSlot.putParam(PARAM_CUSTOM_CLIENT_VERSION, clientVersion)
                inputSlot.setRequestJson(requestJson)
                inputSlot.setMessenger(messenger)
                val resultCode = getDetector().process(inputSlot, outputSlot)
                LogUtil.info(TAG, "requestBillQA: resultCode = $resultCode")

                if (resultCode.value() != ErrorCode.kErrorNone.value()) {
                    val errMsg: String? = outputSlot.framePackage()?.errorMessage()
                    val errCode: Int = outputSlot.framePackage()?.errorCode() ?: resultCode.value()
                    LogUtil.error(TAG, "requestBillQA: errCode = $errCode, errMsg = $errMsg")
                    return null
                }

                return outputSlot.resultJson()
            }
        })
    }

    /**
     * 问句分类接口
     */
    fun requestQueryClassification(requestJson: String, clientVersion: String = ""): String? {
        return runAction(object : BaseClient.Action<String> {
            override fun failure(code: ErrorCode, msg: String): String? {
                LogUtil.error(TAG, "requestQueryClassification failure: errCode = $code, errMsg = $msg")
                return null
            }

            override fun run(): String? {
                val inputSlot = getDetector().createInputSlot()
                val outputSlot = getDetector().createOutputSlot()
                inputSlot.putParam(PARAM_CUSTOM_METHOD, METHOD_REQUEST_QUERY_CLASSIFICATION)
                inputSlot.putParam(PARAM_CUSTOM_CLIENT_VERSION, clientVersion)
                inputSlot.setRequestJson(requestJson)
                inputSlot.setMessenger(messenger)
                val resultCode = getDetector().process(inputSlot, outputSlot)
                LogUtil.info(TAG, "requestQueryClassification: resultCode = $resultCode")

                if (resultCode.value() != ErrorCode.kErrorNone.value()) {
                    val errMsg: String? = outputSlot.framePackage()?.errorMessage()
                    val errCode: Int = outputSlot.framePackage()?.errorCode() ?: resultCode.value()
                    LogUtil.error(TAG, "requestQueryClassification: errCode = $errCode, errMsg = $errMsg")
                    return null
                }

                return outputSlot.resultJson()
            }
        })
    }

    /**
     * Handles each non-null frame the service pushes to the messenger: a frame with a non-success
     * error code goes to onError and stops there, otherwise its JSON result is passed to onStream.
     */
    internal fun handleMsg(fp: FramePackage) {
        val errCode = fp.errorCode()
        if (errCode != ErrorCode.kErrorNone.value()) {
            val errMsg = fp.errorMessage()
            LogUtil.error(TAG, "send: errCode = $errCode, errMsg = $errMsg")
            callback?.onError(errCode, errMsg)
            return
        }

        // The event type is read only to be logged; frames of every type are forwarded the same
        // way.
        val eventType: String? = fp.getParam(PARAM_CUSTOM_EVENT_TYPE)
        val result: String? = fp.getParam("package::json_result")
        LogUtil.info(TAG, "onMessage:$eventType")

        // If a success frame lacks the result param, the null assertion throws; the messenger's
        // send then catches it and returns kErrorProcessFail, and onStream is not called.
        callback?.onStream(result!!)
    }

    /**
     * Wraps the inherited destroy in a Task, matching the other async helpers.
     */
    fun destroyAsync(): Task<Unit> {
        return Tasks.runAsync {
            destroy()
        }
    }
}
