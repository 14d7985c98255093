/*
 * Common response shape: request id, status code, message and optional choices.
 */
package com.oplus.oss.common.ai.data

interface BaseData {
    val requestID: String?
    val code: Int
    val msg: String
    val choices: List<BaseChoice>?
}
