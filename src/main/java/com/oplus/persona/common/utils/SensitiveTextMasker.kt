/*
 * Hides sensitive parts of text by asking a recognizer for matched ranges and overwriting each
 * range with asterisks. The recognizer is built from the application context on first use and kept
 * afterwards.
 */
package com.oplus.persona.common.utils

import com.oplus.omes.pcc.ssdk.core.IRecognizedManager
import com.oplus.omes.pcc.ssdk.core.RecognizedBuilder
import com.oplus.omes.pcc.ssdk.entity.MatchedText
import com.oplus.persona.common.context.AppContextHolder

/**
 * ## 含义
 * 对于一段文本, 将其中的敏感内容隐藏起来 (比如手机号码等)
 *
 * ## 用法示例
 * ```
 * val result = maskSensitiveText(input)
 * ```
 * 结果中识别出的敏感内容会被替换为等长的 `*`
 *
 */
object SensitiveTextMasker {

    // TODO 何时初始化, 进行性能评估
    private val recognizerLazy: Lazy<IRecognizedManager> = lazy { createRecognizedManager() }

    /**
     * 将输入的文本中, 敏感内容隐藏起来并返回
     *
     * @param input 需要隐藏的文本
     * @return 隐藏好的文本
     */
    @JvmStatic
    fun maskSensitiveText(input: String): String {
        val matchedTextList = recognizeText(input)

        var sb = StringBuilder(input)
        for (it in matchedTextList) {
            // StringBuilder.replace swaps the characters from start up to, but not including, end.
            // With start 3, end 6 and length 3, the text keeps its length, so the offsets of later
            // matches still line up.
            sb = sb.replace(it.start, it.end, "*".repeat(it.length))
        }
        return sb.toString()
    }

    /**
     * 仅允许在 [maskSensitiveText] 中调用
     */
    @JvmStatic
    fun recognizeText(input: String): List<MatchedText> {
        return getRecognizedManager().recognize(input)
    }

    private fun createRecognizedManager(): IRecognizedManager {
        val appContext = AppContextHolder.getAppContext().applicationContext
        return RecognizedBuilder.build(appContext)
    }

    fun getRecognizedManager(): IRecognizedManager {
        return recognizerLazy.value
    }
}
