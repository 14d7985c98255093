package com.oplus.persona.common.ext

/**
 * 将字符串转换为 Long 类型，如果转换失败，则返回一个可选的默认值。
 *
 * @param defaultVal 如果转换失败，将返回的默认 Long 值。
 * @return 转换后的 Long 值，或者如果转换失败，返回 defaultVal。
 */
fun String?.toLongOr(defaultVal: Long): Long {
    // Null, non-numeric or out-of-range text (beyond Long) returns defaultVal.
    return this?.toLongOrNull() ?: defaultVal
}
