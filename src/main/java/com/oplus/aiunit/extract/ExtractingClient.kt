/*
 * Sends strings to an extract detector inside runAction and returns the text the detector writes
 * to its output slot. Both public calls follow the same steps: create fresh input and output
 * slots, put one string under a fixed key, run detector.process, log its return code, then read
 * getResult. They differ only in the key and the value they send.
 */
package com.oplus.aiunit.extract

import android.content.Context
import android.util.Log
import com.oplus.aiunit.core.BaseClient
import com.oplus.aiunit.core.base.BaseAiUnit
import com.oplus.aiunit.core.base.OutputSlot
import com.oplus.aiunit.extract.ExtractDetector.Companion.TAG

/**
 * 提取client，提供提取能力
 */
class ExtractingClient(context: Context) :
    BaseClient<BaseAiUnit, OutputSlot>(
        context, ExtractDetector(context), ExtractDetector.TAG
    ) {

    /**
     * 提取插件中的语义信息
     *
     * @param input 待分析的语句
     */
    fun extractKeywords(input: String): String? {
        Log.i(TAG, "start extracting")
        return runAction {
            // New slots on every call, so results from one request never carry into the next.
            val inputParams = detector.createInputSlot()
            val outputSlot = detector.createOutputSlot()
            // The sentence to analyse travels as the value of this key.
            inputParams.putString("keywords_extract", input)
            val retCode = detector.process(
                inputParams, outputSlot
            )
            // The return code is only logged; the result is read from the output slot whatever
            // that code is.
            Log.i(TAG, "keywords extract code: $retCode")
            outputSlot.getResult()
        }
    }

    /**
     * 获取插件版本号
     */
    fun getVersion(): String? {
        Log.i(TAG, "start get version")
        return runAction {
            val inputParams = detector.createInputSlot()
            val outputSlot = detector.createOutputSlot()
            // Unlike extractKeywords, the value here is a fixed string rather than caller input.
            inputParams.putString("plugin_version", "get_version")
            val retCode = detector.process(
                inputParams, outputSlot
            )
            Log.i(TAG, "get version code: $retCode")
            outputSlot.getResult()
        }
    }
}
