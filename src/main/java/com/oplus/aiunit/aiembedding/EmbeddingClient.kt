/*
 * Wraps an embedding detector behind BaseClient. Each public call builds a fresh input and output
 * slot, names the detector operation through the KEY_METHOD param, sometimes attaches an "inputs"
 * JSON array, runs detector.process inside runAction, and turns the output slot's jsonResult into
 * typed data. Errors reach callers in one of two ways. processEmbeddings,
 * processEmbeddingsWithSparseWeights and getVersion use the shared iErrCallback, while the other
 * public calls return a Result carrying code and msg. getSupportLanguage and getThresholdConfig
 * replace missing or empty replies with built-in defaults, and the companion object adds a sparse
 * dot-product similarity and a region check.
 */
package com.oplus.aiunit.aiembedding

import android.content.Context
import android.util.SparseArray
import com.google.gson.Gson
import com.oplus.aiunit.core.BaseClient
import com.oplus.aiunit.core.base.BaseAiUnit
import com.oplus.aiunit.core.base.OutputSlot
import com.oplus.aiunit.core.protocol.common.ErrorCode
import com.oplus.aiunit.core.utils.LogUtils
import com.oplus.wrapper.os.SystemProperties
import org.json.JSONArray
import org.json.JSONObject

/**
 * Creates an EmbeddingDetector for the given context and hands it, with TAG, to BaseClient; every
 * request below goes through the inherited detector and runAction.
 */
class EmbeddingClient(context: Context):
    BaseClient<BaseAiUnit, OutputSlot>(
        context,
        EmbeddingDetector(context),
        TAG
    ) {

    companion object {
        private const val TAG = "EmbeddingClient"
        /**
         * The METHOD_* values are sent as the KEY_METHOD param to pick the detector operation, and
         * the KEY_PARAM_* values are param names, so both must match what the detector side
         * expects.
         */
        private const val METHOD_GET_VERSION = "method_get_version"
        private const val METHOD_PROCESS = "method_process"
        private const val METHOD_GET_MAX_INPUT_ARRAY_SIZE = "method_get_max_array_size"
        private const val METHOD_GET_VECTOR_SIZE = "method_get_vector_size"
        private const val METHOD_GET_RECOMMEND_THRESHOLD = "method_get_recommend_threshold"
        private const val METHOD_GET_MIN_THRESHOLD = "method_get_min_threshold"
        private const val METHOD_GET_MAX_THRESHOLD = "method_get_max_threshold"
        private const val METHOD_GET_THRESHOLD_CONFIG = "method_threshold_config"
        private const val KEY_METHOD = "method"
        private const val PROCESS_INPUT_KEY = "inputs"
        /**
         * The value "outpus" is read both by convertJsonToResult and, through Gson's field-name
         * mapping, by ResultBean.outpus; changing one without the other breaks parsing.
         */
        private const val PROCESS_EMBEDDING_OUT_KEY = "outpus"
        private const val PROCESS_EMBEDDING_WEIGHT_OUT_KEY = "sparseWeights"
        private const val METHOD_GET_SUPPORT_LANGUAGE = "method_support_language"

        private const val KEY_PARAM_THRESHOLD_SCENE_TYPE = "param_threshold_scene_type"

        private const val AREA_DOMESTIC = "domestic"
        private const val AREA_PROP = "ro.oplus.image.system_ext.area"

        @JvmStatic
        fun isDomestic(): Boolean {
            // Only an exact match of the system property with "domestic" gives true; any other
            // value gives false, and getSupportLanguage uses this to pick its default language.
            return AREA_DOMESTIC == SystemProperties.get(AREA_PROP)
        }
        /**
         * embeddingTextList2WithResult sends these three params on every request, each converted
         * to a string.
         */
        private const val KEY_PARAM_NEED_ADD_PROMPT = "param_need_add_prompt"
        private const val KEY_PARAM_ADD_PROMPT_TYPE = "param_add_prompt_type"
        private const val KEY_PARAM_ADD_PROMPT_LANGUAGE = "param_add_prompt_language"

        /**
         * 计算two vector的相似度
         * embd = embedding基础上
         * @param query this vector
         * @param data other vector
         * @return embedding相似度计算结果
         */
        @JvmStatic
        fun computeWeightSimilarity(query: SparseArray<Float>?, data: SparseArray<Float>?): Float {
            // The result is an unnormalised dot product, not a cosine, so it is not limited to
            // 0..1 and grows with the weights' magnitudes; if either argument is null the method
            // logs and returns 0.
            var sim = 0.0f
            if (query == null || data == null) {
                LogUtils.e(TAG,"computeWeightSimilarity: query:$query, data$data some is null")
                return sim
            }

            // Only query's keys are visited, so keys present only in data add nothing; e.g. query
            // {3:0.5, 7:2.0} and data {7:1.5, 9:4.0} give 2.0*1.5 = 3.0.
            for (index in 0 until query.size()) {
                val key = query.keyAt(index)
                val qValue = query.valueAt(index)

                // SparseArray.get returns null for a missing key, and the boxed Float values may
                // themselves be null, so both are checked before multiplying.
                val dValue = data.get(key)
                if (dValue != null && qValue != null) {
                    sim += (dValue * qValue)
                }
            }
            return sim
        }

        /**
         * 计算two vector的相似度
         * embd = embedding基础上
         * @param query this vector
         * @param data other vector
         * @return embedding相似度计算结果
         */
        @JvmStatic
        fun computeWeightSimilarity(query: Map<String, Float>?, data: Map<String, Float>?): Float {
            // Same sparse dot product keyed by strings; a null map on either side logs and yields
            // 0.
            var sim = 0.0f
            if (query == null || data == null) {
                LogUtils.e(TAG,"computeWeightSimilarity: query:$query, data$data some is null")
                return sim
            }
            // e.g. query {"a":0.5,"b":2.0} and data {"b":1.5} give 3.0, since "a" has no partner
            // in data and is skipped.
            for ((key,qValue) in query) {
                val dValue = data[key]
                if (dValue != null) {
                    sim += (dValue * qValue)
                }
            }
            return sim
        }
    }

    /**
     * Only processEmbeddings, processEmbeddingsWithSparseWeights and getVersion report through this callback;
     * setErrorCallback replaces any earlier one.
     */
    private var iErrCallback: ErrorCallback?= null

    /**
     * Gson target for the plain embedding reply {"outpus":[[...],...]}; the field name must stay
     * identical to the JSON key for the vectors to be filled.
     */
    class ResultBean {
        var outpus: Array<FloatArray>? = null
    }

    interface ErrorCallback {
        fun onError(code: Int, msg: String?)
    }

    /**
     * code starts as kErrorNone, so a Result reads as success unless some path sets it. data can
     * still be null under kErrorNone, for example when the reply could not be parsed.
     */
    class Result<T> {
        var data: T? = null
        var msg: String? = null
        var code: ErrorCode = ErrorCode.kErrorNone
    }

    /**
     * Sends a batch of one and returns its vector. An empty FloatArray comes back when
     * processEmbeddings produced nothing, which covers both detector errors and unparseable
     * replies.
     */
    fun processEmbedding(data: String): FloatArray {
        val results = processEmbeddings(arrayOf(data))
        if (results.isEmpty()) {
            return FloatArray(0)
        }

        return results[0]
    }

    /**
     * Never returns null: any failure gives an empty array. A detector error code fires
     * iErrCallback, but a parse failure or runAction's failure path only logs or delegates, so the
     * callback is silent there.
     */
    fun processEmbeddings(datas: Collection<String>): Array<FloatArray> {
        LogUtils.i(TAG, "processEmbedding: data = ${datas.size}")
        val result = runAction(object : Action<ResultBean?> {

            override fun run(): ResultBean? {
                val mInputSlot = detector.createInputSlot()
                val mOutputSlot = detector.createOutputSlot()
                mInputSlot.setParam(KEY_METHOD, METHOD_PROCESS)

                val jsonInput = JSONObject()
                // The request body is {"inputs":[text1,text2,...]} in the collection's iteration
                // order, and the returned vectors are indexed in that order.
                jsonInput.put(PROCESS_INPUT_KEY, JSONArray(datas))

                mInputSlot.inputJson = jsonInput.toString()
                val code = detector.process(mInputSlot, mOutputSlot)
                if (code != ErrorCode.kErrorNone) {
                    LogUtils.w(TAG, "code = $code")
                    iErrCallback?.onError(code.value(), code.name)
                    return null
                }

                // A malformed jsonResult makes Gson throw; the exception is logged and null is
                // returned, which ends as an empty array at the return below.
                return try {
                    Gson().fromJson(mOutputSlot.jsonResult, ResultBean::class.java)
                } catch (e: Throwable) {
                    LogUtils.w(TAG, "processEmbeddings parse result failed:${e.message}")
                    null
                }
            }

            // Adds nothing beyond super.failure, so failures on this path neither fire
            // iErrCallback nor log here.
            override fun failure(code: ErrorCode, s: String): ResultBean? {
                return super.failure(code, s)
            }
        })
        return result?.outpus ?: emptyArray()
    }

    /**
     * Array overload: copies to a List and uses the Collection version.
     */
    fun processEmbeddings(datas: Array<String>): Array<FloatArray> {
        return processEmbeddings(datas.toList())
    }

    /**
     * 解析json:
     * {
     * "outpus": [[...],[...],...],
     * "sparseWeights":[{...},{...},...]
     * }
     */
    private fun convertJsonToResult(json: String): EmbeddingResult? {
        // Expects "outpus" as an array of number arrays and an optional "sparseWeights" array of
        // objects whose keys are integer strings. A missing or mistyped "outpus", or any other
        // JSON error outside the per-key loop, lands in the outer catch and returns null.
        try {
            val jsonObj = JSONObject(json)
            // embeddind data
            val jsonArray = jsonObj.getJSONArray(PROCESS_EMBEDDING_OUT_KEY)
            val embeddingSize = jsonArray.length()
            // Slots are pre-filled with empty arrays only so the Array can be created; each is
            // replaced in the loop below.
            val embeddingArray = Array(embeddingSize) { FloatArray(0) }
            for (index in 0 until embeddingSize) {
                val arr = jsonArray.getJSONArray(index)
                val fArr = FloatArray(arr.length())
                for (j in 0 until fArr.size) {
                    // JSON numbers are read as doubles and narrowed to Float, so precision beyond
                    // Float is lost.
                    fArr[j] = arr.getDouble(j).toFloat()
                }
                embeddingArray[index] = fArr
            }
            // sparseWeights
            if (!jsonObj.has(PROCESS_EMBEDDING_WEIGHT_OUT_KEY)) {
                return EmbeddingResult(embeddingArray, Array(embeddingSize) { SparseArray() })
            }
            // 有 PROCESS_EMBEDDING_WEIGHT_OUT_KEY node
            // embeddingSize = weightArraySize
            val weightJsonArray = jsonObj.getJSONArray(PROCESS_EMBEDDING_WEIGHT_OUT_KEY)
            val weightArraySize = weightJsonArray.length()
            // Vectors and weights are matched by position, so a count mismatch discards the whole
            // reply instead of pairing them wrongly.
            if (weightArraySize != embeddingSize) {
                LogUtils.w(TAG, "weightArraySize:$weightArraySize != embeddingArraySize:$embeddingSize, some error has happen")
                return null
            }
            val weightArray = Array(weightArraySize) { SparseArray<Float>() }
            for (index in 0 until weightArraySize) {
                val sp = SparseArray<Float>()

                val oneWeight = weightJsonArray.getJSONObject(index)
                val keys = oneWeight.keys()
                while (keys.hasNext()) {
                    // Each key is parsed inside its own try, so a bad entry drops only that key;
                    // e.g. {"12":0.3,"ab":0.1} yields {12:0.3}, with "ab" failing toInt and being
                    // logged.
                    try {
                        val keyStr = keys.next()
                        val iK = keyStr.toInt()
                        val value = oneWeight.getDouble(keyStr)
                        sp.put(iK, value.toFloat())
                    } catch (e: Exception) {
                        LogUtils.w(TAG, "exception:${e.message}")
                    }
                }
                weightArray[index] = sp
            }
            return EmbeddingResult(embeddingArray, weightArray)
        } catch (t: Throwable) {
            LogUtils.w(TAG,"convert json to result failed:${t.message}")
            return null
        }
    }

    fun setErrorCallback(error: ErrorCallback) {
        iErrCallback = error
    }

    /**
     * Single-text form of processEmbeddingsWithSparseWeights. On success it returns the first
     * vector and first weight map, and it returns null whenever the batch call returns null.
     */
    fun processEmbeddingWithSparseWeight(
        data: String,
        addPrompt: Boolean = false,
        promptType: Int = 0,
        promptLanguage: String = ""
    ): OneEmbeddingResult? {
        val result =
            processEmbeddingsWithSparseWeights(listOf(data), addPrompt, promptType, promptLanguage)
        if (result != null) {
            return OneEmbeddingResult(result.embeddingArray.first(), result.sparseWeights.first())
        }

        return null
    }

    fun processEmbeddingsWithSparseWeights(
        dataList: Collection<String>,
        addPrompt: Boolean = false,
        promptType: Int = 0,
        promptLanguage: String = ""
    ): EmbeddingResult? {
        // Turns a non-success Result code into an iErrCallback call. If the code is kErrorNone but
        // parsing gave null data, null is returned without any callback.
        val result = embeddingTextList2WithResult(dataList, addPrompt, promptType, promptLanguage)
        if (result.code != ErrorCode.kErrorNone) {
            iErrCallback?.onError(result.code.value(), result.msg)
            return null
        }
        return result.data
    }


    fun embeddingText2WithResult(
        text: String,
        addPrompt: Boolean = false,
        promptType: Int = 0,
        promptLanguage: String = ""
    ): Result<OneEmbeddingResult> {
        // Code and msg are always copied, but data is filled only for a success code with non-null
        // data, so a parse failure gives kErrorNone with null data.
        val result = embeddingTextList2WithResult(listOf(text), addPrompt, promptType, promptLanguage)
        val targetResult = Result<OneEmbeddingResult>()
        targetResult.code = result.code
        targetResult.msg = result.msg
        if (targetResult.code == ErrorCode.kErrorNone && result.data != null) {
            targetResult.data = OneEmbeddingResult(
                result.data!!.embeddingArray.first(),
                result.data!!.sparseWeights.first()
            )
        }
        return targetResult
    }

    /**
     * Makes the same "inputs" request as processEmbeddings but records failures in the returned
     * Result instead of calling iErrCallback. A Gson parse failure leaves code as kErrorNone with
     * null data.
     */
    fun embeddingTextList(list: List<String>): Result<Array<FloatArray>?> {
        LogUtils.i(TAG, "processEmbedding: data = ${list.size}")
        val result = Result<Array<FloatArray>?>()
        val dataBean = runAction(object : Action<ResultBean?> {
            override fun run(): ResultBean? {
                val mInputSlot = detector.createInputSlot()
                val mOutputSlot = detector.createOutputSlot()
                mInputSlot.setParam(KEY_METHOD, METHOD_PROCESS)

                val jsonInput = JSONObject()
                jsonInput.put(PROCESS_INPUT_KEY, JSONArray(list))

                mInputSlot.inputJson = jsonInput.toString()
                val code = detector.process(mInputSlot, mOutputSlot)
                if (code != ErrorCode.kErrorNone) {
                    LogUtils.w(TAG, "code = $code")
                    result.code = code
                    result.msg = "embeddingTextList failed: code:$code"
                    return null
                }

                return try {
                    Gson().fromJson(mOutputSlot.jsonResult, ResultBean::class.java)
                } catch (e: Throwable) {
                    LogUtils.w(TAG, "embeddingTextList parse result failed:${e.message}")
                    null
                }
            }

            // If runAction invokes failure, the code and message are kept in result, and whatever
            // super.failure returns becomes dataBean.
            override fun failure(code: ErrorCode, msg: String): ResultBean? {
                LogUtils.w(TAG, "code = $code")
                result.code = code
                result.msg = "embeddingTextList failed ,code:$code -> msg:$msg"
                return super.failure(code, msg)
            }
        })

        result.data = dataBean?.outpus
        return result
    }

    /**
     * Unlike embeddingTextList, this sends the three prompt params and parses the reply with
     * convertJsonToResult, so sparse weights come back alongside the vectors.
     */
    fun embeddingTextList2WithResult(
        list: Collection<String>,
        addPrompt: Boolean = false,
        promptType: Int = 0,
        promptLanguage: String = ""
    ): Result<EmbeddingResult> {
        LogUtils.i(TAG, "processEmbedding: data = ${list.size}")
        val result = Result<EmbeddingResult>()
        val embeddingResult = runAction(object : Action<EmbeddingResult> {
            override fun run(): EmbeddingResult? {
                val mInputSlot = detector.createInputSlot()
                val mOutputSlot = detector.createOutputSlot()
                mInputSlot.setParam(KEY_METHOD, METHOD_PROCESS)
                // Defaults are still sent: addPrompt=false, promptType=0 and promptLanguage=""
                // arrive as the strings "false", "0" and the empty string.
                mInputSlot.setParam(KEY_PARAM_NEED_ADD_PROMPT, addPrompt.toString())
                mInputSlot.setParam(KEY_PARAM_ADD_PROMPT_TYPE, promptType.toString())
                mInputSlot.setParam(KEY_PARAM_ADD_PROMPT_LANGUAGE, promptLanguage)

                val jsonInput = JSONObject()
                jsonInput.put(PROCESS_INPUT_KEY, JSONArray(list))

                mInputSlot.inputJson = jsonInput.toString()
                val code = detector.process(mInputSlot, mOutputSlot)
                if (code != ErrorCode.kErrorNone) {
                    LogUtils.w(TAG, "code = $code")
                    result.code = code
                    result.msg = code.name
                    return null
                }
                // convertJsonToResult returns null on a malformed reply or a weight-count
                // mismatch, and code stays kErrorNone in that case.
                return convertJsonToResult(mOutputSlot.jsonResult)
            }

            override fun failure(code: ErrorCode, msg: String): EmbeddingResult? {
                LogUtils.w(TAG, "code = $code")
                result.code = code
                result.msg = msg
                return super.failure(code, msg)
            }
        })
        // runAction's return, which may be null, is stored as data whatever code was recorded.
        result.data = embeddingResult
        return result
    }


    /**
     * Returns the detector's raw jsonResult for METHOD_GET_VERSION, the same request
     * getModelVersion makes. Errors go to iErrCallback, and null is returned on failure.
     */
    fun getVersion(): String? {
        return runAction(object : Action<String> {
            override fun run(): String? {
                val mInputSlot = detector.createInputSlot()
                val mOutputSlot = detector.createOutputSlot()
                mInputSlot.setParam(KEY_METHOD, METHOD_GET_VERSION)

                val code = detector.process(mInputSlot, mOutputSlot)
                if (code != ErrorCode.kErrorNone) {
                    LogUtils.w(TAG, "code = $code")
                    iErrCallback?.onError(code.value(), code.name)
                    return null
                }
                return mOutputSlot.jsonResult
            }
        })
    }


    /**
     * The reply is read as plain integer text, not JSON. The method falls back to 200 both on a
     * detector error code and when runAction yields null.
     */
    fun getProcessArrayMaxSize(): Int {
        return runAction(object : Action<Int> {
            override fun run(): Int {
                val mInputSlot = detector.createInputSlot()
                val mOutputSlot = detector.createOutputSlot()
                mInputSlot.setParam(KEY_METHOD, METHOD_GET_MAX_INPUT_ARRAY_SIZE)
                val code = detector.process(mInputSlot, mOutputSlot)
                return if (code != ErrorCode.kErrorNone) {
                    LogUtils.w(TAG, "code = $code")
                    200
                } else {
                    val jsonResult = mOutputSlot.jsonResult
                    jsonResult.toInt()
                }
            }
        })?: 200
    }

    /**
     * The reply is read as plain integer text. A failure recorded from either the runAction
     * failure path or a detector error code leaves data null with a non-success code.
     */
    fun getVectorSize(): Result<Int> {
        val result = Result<Int>()
        result.data = runAction(object : Action<Int> {
            override fun failure(code: ErrorCode, msg: String): Int? {
                LogUtils.w(TAG, "getVectorSize start failure:$code->$msg")
                result.code = code
                result.msg = "getVectorSize start failure:$code->$msg"
                return super.failure(code, msg)
            }

            override fun run(): Int? {
                val mInputSlot = detector.createInputSlot()
                val mOutputSlot = detector.createOutputSlot()
                mInputSlot.setParam(KEY_METHOD, METHOD_GET_VECTOR_SIZE)
                val code = detector.process(mInputSlot, mOutputSlot)
                if (code != ErrorCode.kErrorNone) {
                    LogUtils.w(TAG, "getVectorSize failed: code = $code")
                    result.code = code
                    result.msg = "getVectorSize failed: code = $code"
                    return null
                }
                return mOutputSlot.jsonResult.toInt()
            }
        })
        return result
    }

    // 得到建议阈值
    fun getRecommendThreshold(): Result<Float> {
        val result = Result<Float>()
        result.data = runAction(object : Action<Float?> {
            override fun failure(code: ErrorCode, msg: String): Float? {
                LogUtils.w(TAG, "getRecommendThreshold start failure:$code->$msg")
                result.code = code
                result.msg = "getRecommendThreshold start failure:$code->$msg"
                return super.failure(code, msg)
            }

            override fun run(): Float? {
                val mInputSlot = detector.createInputSlot()
                val mOutputSlot = detector.createOutputSlot()
                mInputSlot.setParam(KEY_METHOD, METHOD_GET_RECOMMEND_THRESHOLD)
                val code = detector.process(mInputSlot, mOutputSlot)
                if (code != ErrorCode.kErrorNone) {
                    LogUtils.w(TAG, "getRecommendThreshold failed: code = $code")
                    result.code = code
                    result.msg = "getRecommendThreshold failed: code = $code"
                    return null
                }
                return mOutputSlot.jsonResult.toFloat()
            }
        })
        return result
    }

    /**
     * Same shape as getRecommendThreshold, but the request uses METHOD_GET_MAX_THRESHOLD.
     */
    fun getMaxCompareThreshold(): Result<Float> {
        val result = Result<Float>()
        result.data = runAction(object : Action<Float?> {
            override fun failure(code: ErrorCode, msg: String): Float? {
                LogUtils.w(TAG, "getMaxCompareThreshold start failure:$code->$msg")
                result.code = code
                result.msg = "getMaxCompareThreshold start failure:$code->$msg"
                return super.failure(code, msg)
            }

            override fun run(): Float? {
                val mInputSlot = detector.createInputSlot()
                val mOutputSlot = detector.createOutputSlot()
                mInputSlot.setParam(KEY_METHOD, METHOD_GET_MAX_THRESHOLD)
                val code = detector.process(mInputSlot, mOutputSlot)
                if (code != ErrorCode.kErrorNone) {
                    LogUtils.w(TAG, "getMaxCompareThreshold failed: code = $code")
                    result.code = code
                    result.msg = "getMaxCompareThreshold failed: code = $code"
                    return null
                }
                return mOutputSlot.jsonResult.toFloat()
            }
        })
        return result
    }

    /**
     * Same shape as getRecommendThreshold, but the request uses METHOD_GET_MIN_THRESHOLD.
     */
    fun getMinCompareThreshold(): Result<Float> {
        val result = Result<Float>()
        result.data = runAction(object : Action<Float?> {
            override fun failure(code: ErrorCode, msg: String): Float? {
                LogUtils.w(TAG, "getMinCompareThreshold start failure:$code->$msg")
                result.code = code
                result.msg = "getMinCompareThreshold start failure:$code->$msg"
                return super.failure(code, msg)
            }

            override fun run(): Float? {
                val mInputSlot = detector.createInputSlot()
                val mOutputSlot = detector.createOutputSlot()
                mInputSlot.setParam(KEY_METHOD, METHOD_GET_MIN_THRESHOLD)
                val code = detector.process(mInputSlot, mOutputSlot)
                if (code != ErrorCode.kErrorNone) {
                    LogUtils.w(TAG, "getMinCompareThreshold failed: code = $code")
                    result.code = code
                    result.msg = "getMinCompareThreshold failed: code = $code"
                    return null
                }
                return mOutputSlot.jsonResult.toFloat()
            }
        })
        return result
    }

    /**
     * 获取model的version
     */
    fun getModelVersion(): Result<String?> {
        // Same request as getVersion, but the outcome is returned in a Result instead of going
        // through iErrCallback.
        val result = Result<String?>()
        result.data = runAction(object : Action<String?> {
            override fun failure(code: ErrorCode, msg: String): String? {
                LogUtils.w(TAG, "getModelVersion failure code:$code, msg:$msg")
                result.code = code
                result.msg = "getModelVersion failure code:$code, msg:$msg"
                return super.failure(code, msg)
            }

            override fun run(): String? {
                val mInputSlot = detector.createInputSlot()
                val mOutputSlot = detector.createOutputSlot()
                mInputSlot.setParam(KEY_METHOD, METHOD_GET_VERSION)
                val code = detector.process(mInputSlot, mOutputSlot)
                if (code != ErrorCode.kErrorNone) {
                    LogUtils.w(TAG, "getModelVersion failed, code:$code")
                    result.code = code
                    result.msg = "getModelVersion failed, code:$code"
                    return null
                }
                return mOutputSlot.jsonResult
            }
        })
        return result
    }

    /**
     * 支持的语言
     */
    private fun getSupportLanguageFromJson(jsonStr: String): List<String>? {
        // Expects a JSON array of strings. An empty array gives an empty list, and any parse error
        // gives null; the caller treats both alike and substitutes a default.
        try {
            val jArr = JSONArray(jsonStr)
            val result = mutableListOf<String>()
            for (index in 0 until jArr.length()) {
                val lan = jArr.getString(index)
                result.add(lan)
            }
            return result
        } catch (t: Throwable) {
            LogUtils.w(TAG, "getSupportLanguageFromJson failed:${t.message}")
            return null
        }
    }

    /**
     * 阈值配置
     */
    private fun getThresholdConfigFromJson(jsonStr: String): Map<String, Float> {
        // Expects a flat JSON object with numeric values. One non-numeric value, e.g.
        // {"a":0.5,"b":"x"}, makes getDouble throw, and the whole map becomes empty rather than
        // partial.
        try {
            val jobj = JSONObject(jsonStr)
            val result = HashMap<String, Float>()
            for (k in jobj.keys()) {
                val value = jobj.getDouble(k)
                result[k] = value.toFloat()
            }
            return result
        } catch (t: Throwable) {
            LogUtils.w(TAG, "getThresholdConfigFromJson failed:${t.message}")
            return emptyMap()
        }
    }

    /**
     * 获取支持的语言列表
     */
    fun getSupportLanguage(): Result<List<String>> {
        // The caller never sees an empty or failed language list, because the block after
        // runAction replaces it with a one-entry default and a success code.
        val result = Result<List<String>>()
        result.data = runAction(object : Action<List<String>?> {
            override fun failure(code: ErrorCode, msg: String): List<String>? {
                LogUtils.w(TAG, "getSupportLanguage start failure:$code->$msg")
                result.code = code
                result.msg = "getSupportLanguage start failure:$code->$msg"
                // Unlike the other failure overrides, this one returns null directly without
                // calling super.failure.
                return null
            }

            override fun run(): List<String>? {
                val mInputSlot = detector.createInputSlot()
                val mOutputSlot = detector.createOutputSlot()
                mInputSlot.setParam(KEY_METHOD, METHOD_GET_SUPPORT_LANGUAGE)
                val code = detector.process(mInputSlot, mOutputSlot)
                if (code != ErrorCode.kErrorNone) {
                    LogUtils.w(TAG, "getSupportLanguage failed: code = $code")
                    result.code = code
                    result.msg = "getSupportLanguage failed: code = $code"
                    return null
                }
                return getSupportLanguageFromJson(mOutputSlot.jsonResult)
            }
        })
        // `?.isEmpty() != false` is true both for null data and for an empty list, so either case
        // takes the default path.
        if (result.data?.isEmpty() != false) {
            // 得不到的场景下，给出默认值
            val domestic = isDomestic()
            result.code = ErrorCode.kErrorNone // ignore falied code
            result.msg = null
            LogUtils.i(TAG, "getSupportLanguage failed, use default isDomestic:$domestic")
            // e.g. with the area property equal to "domestic" the list is ["zh-CN"]; for any other
            // value it is ["en"].
            result.data = listOf(if (domestic) { "zh-CN" } else { "en" })
        }
        return result
    }

    /**
     * 获取阈值配置
     * @param sceneType int 获取目标应用场景类型
     * @return Result<Map<String, Float>>
     */
    fun getThresholdConfig(sceneType: Int = 1): Result<Map<String, Float>> {
        val result = Result<Map<String, Float>>()
        result.data = runAction(object : Action<Map<String, Float>?> {
            override fun run(): Map<String, Float>? {
                val mInputSlot = detector.createInputSlot()
                val mOutputSlot = detector.createOutputSlot()
                mInputSlot.setParam(KEY_METHOD, METHOD_GET_THRESHOLD_CONFIG)
                mInputSlot.setParam(KEY_PARAM_THRESHOLD_SCENE_TYPE, sceneType.toString())
                val code = detector.process(mInputSlot, mOutputSlot)
                if (code != ErrorCode.kErrorNone) {
                    LogUtils.w(TAG, "getThresholdConfig failed: code = $code")
                    result.code = code
                    result.msg = "getThresholdConfig failed: code = $code"
                    return null
                }
                return getThresholdConfigFromJson(mOutputSlot.jsonResult)
            }

            override fun failure(code: ErrorCode, msg: String): Map<String, Float>? {
                LogUtils.w(TAG, "getThresholdConfig start failure:$code->$msg")
                result.code = code
                result.msg = "getThresholdConfig start failure:$code->$msg"
                return super.failure(code, msg)
            }
        })

        // A null or empty map, whether from an error or a parse failure, triggers a second
        // detector request through getRecommendThreshold. If that also gives no value, the first
        // failure's code, msg and data are returned unchanged.
        if (result.data?.isEmpty() != false) {
            // 如果不为空，保持不变
            val cachedRec = getRecommendThreshold()
            if (cachedRec.data != null) {
                // The fallback's code and msg overwrite the failure recorded by the first request.
                result.code = cachedRec.code
                result.msg = cachedRec.msg
                // 值是有效的
                val defaultMap = mutableMapOf<String, Float>()
                // e.g. a recommended threshold of 0.62 yields {key_embedding_weight=1.0,
                // key_sparse_weight=0.0, key_final_threshold=0.62}.
                defaultMap["key_embedding_weight"] = 1f
                defaultMap["key_sparse_weight"] = 0f
                defaultMap["key_final_threshold"] = cachedRec.data!!
                result.data = defaultMap
            }
        }
        return result
    }
}
