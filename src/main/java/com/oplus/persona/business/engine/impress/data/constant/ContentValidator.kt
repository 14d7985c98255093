/*
 * Decides whether a piece of text content is worth keeping. It rejects content that is blank, pure
 * punctuation, a run of six identical Chinese characters, digits only, or ASCII letters only.
 * isValidContent is the only public entry: it tries the private checks in a fixed order, logs a
 * warning naming the first one that fires and returns false, and otherwise returns true.
 * Digit-only strings shaped like a mobile number or matching an ID-card length are let through as
 * valid.
 */
package com.oplus.persona.business.engine.impress.data.constant

import com.oplus.persona.common.log.PsnLog

/**
 * @ClassName ContentValidator
 * @Description 手机号、身份证特殊字符校验
 */
object ContentValidator {
    private const val TAG = "ContentValidator"

    /**
     * Applied through matches(), so the whole string must consist of one or more of these ASCII
     * and full-width symbols; any letter, digit or space makes the check fail.
     */
    private val specialCharsRegex =
        Regex("[`~!@#$%^&*()_\\-+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】'；：\"\"'。，、？]+")

    // 手机号校验
    private val phoneRegex = "^1[3-9]\\d{9}$".toRegex()

    // 校验字符串是否有连续的相同汉字
    private fun hasRepeatedChineseChars(str: String, maxRepeat: Int): Boolean {
        // 去除字符串中非中文字符
        val onlyChinese = buildString { str.forEach { if (it.isChinese()) append(it) } }
        // 如果过滤后的字符数小于maxRepeat，直接返回false
        if (onlyChinese.length < maxRepeat) return false

        // 使用正则表达式：([\u4e00-\u9fa5])\1{maxRepeat-1,}
        // 匹配同一字符重复出现至少maxRepeat次的情况
        val regex = "([\\u4e00-\\u9fa5])\\1{${maxRepeat - 1},}".toRegex()
        // The filtered string only serves the length shortcut; the pattern runs on the original
        // input, so with maxRepeat 6 the expression is a Chinese character followed by itself at
        // least five more times, i.e. six identical characters side by side.
        return regex.containsMatchIn(str)
    }

    // 判断是否是中文字符（Unicode范围：基础汉字\u4e00-\u9fa5）
    private fun Char.isChinese(): Boolean {
        return this in '\u4e00'..'\u9fa5'
    }

    // 校验内容是否只包含特殊字符
    private fun isOnlySpecialChars(content: String): Boolean {
        return specialCharsRegex.matches(content)
    }

    // 校验内容是否只包含字母
    private fun isOnlyLetters(content: String): Boolean {
        for (char in content) {
            if (char !in 'A'..'Z' && char !in 'a'..'z') {
                return false
            }
        }
        return true
    }

    // 校验内容是否只包含数字并排除手机号和身份证
    private fun isOnlyDigits(content: String): Boolean {
        for (char in content) {
            // isDigit accepts any Unicode decimal digit, not only ASCII 0-9.
            if (!char.isDigit()) {
                return false
            }
        }

        // 排除手机号和身份证
        return !phoneRegex.matches(content) && !isIdCardLength(content)
    }

    /**
     * 校验内容是否有效
     * @param content 待校验的内容
     * @return true表示内容有效，false表示无效（为空、纯特殊字符、连续重复汉字、纯数字或纯字母组成）
     */
    fun isValidContent(content: String): Boolean {
        // Branch order matters: blank input is rejected here first, before isOnlyLetters, which
        // would return true for an empty string.
        return when {
            content.isBlank() -> {
                PsnLog.instance.warnLazy(tag = TAG) {
                    "content is blank"
                }
                return false
            }
            isOnlySpecialChars(content) -> {
                PsnLog.instance.warnLazy(tag = TAG) {
                    "content is isOnlySpecialChars"
                }
                return false
            }
            hasRepeatedChineseChars(content,6) -> {
                // 有任意中文连续6个相同的汉字则过滤
                PsnLog.instance.warnLazy(tag = TAG) {
                    "content is hasRepeatedChinese"
                }
                return false
            }
            isOnlyDigits(content) -> {
                // 过滤纯数字内容（排除手机号、身份证）
                PsnLog.instance.warnLazy(tag = TAG) {
                    "content is only Digit"
                }
                return false
            }
            isOnlyLetters(content) -> {
                // 过滤纯字母内容
                PsnLog.instance.warnLazy(tag = TAG) {
                    "content is only Letter"
                }
                return false
            }
            else -> true
        }
    }


    // 验证身份证号长度是否为18位或15位
    private fun isIdCardLength(id: String): Boolean {
        return id.length == 18 || id.length == 15
    }
}
