package com.oplus.persona.common.http.ext

import okhttp3.Response

fun Response.formatError(): String {
    return "code:$code  message:$message"
}

/**
 * response code in [400,500) means error from client.
 */
fun Response.isClientError(): Boolean {
    return code in 400..499
}

/**
 * Any code of 500 or above counts, with no upper bound.
 */
fun Response.isServerError(): Boolean {
    return code >= 500
}
