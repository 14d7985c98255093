/*
 * Sends JSON requests asynchronously through one lazily built OkHttp client and turns each outcome
 * into a success or a coarse error code on an HttpCallback. postAsync builds the URL and request
 * and enqueues the call, and PostCallback reports the result on an OkHttp worker thread. The
 * interceptor chain is set once, when the client is first used.
 */
package com.oplus.persona.common.http

import com.oplus.persona.common.aiclient.CloudEnvRouter
import com.oplus.persona.common.http.ext.formatError
import com.oplus.persona.common.http.ext.isClientError
import com.oplus.persona.common.http.ext.isServerError
import com.oplus.persona.common.http.interceptor.AppHeaderInterceptor
import com.oplus.persona.common.http.interceptor.EncryptDecryptInterceptor
import com.oplus.persona.common.http.interceptor.GzipRequestInterceptor
import com.oplus.persona.common.log.PsnLog
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

object OkHttpHelper {

    /**
     * Built on first access, so the environment check runs only once and later environment changes
     * do not alter the interceptors.
     */
    private val client: OkHttpClient by lazy { buildClient() }

    private fun buildClient(): OkHttpClient {
        val builder = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)

        builder.addInterceptor(AppHeaderInterceptor())
        // Interceptors run in the order added: app headers, then EncryptDecryptInterceptor outside
        // the test environment, then GzipRequestInterceptor.
        if (!CloudEnvRouter.isTestEnv()) {
            builder.addInterceptor(EncryptDecryptInterceptor())
        }
        builder.addInterceptor(GzipRequestInterceptor())

        return builder.build()
    }

    fun buildUrl(url: String, params: HashMap<String, Any>?): String {
        val urlBuilder = StringBuilder(url)
        // A separator is always appended, so null or empty params leave a trailing '?' or '&';
        // e.g. "a?x=1" with {y=2} gives "a?x=1&y=2".
        if (url.contains("?")) {
            urlBuilder.append("&")
        } else {
            urlBuilder.append("?")
        }
        val queryString = params?.entries?.joinToString("&") { (key, value) -> "$key=$value" } ?: ""
        urlBuilder.append(queryString)
        return urlBuilder.toString()
    }

    fun buildRequest(
        url: String,
        params: HashMap<String, Any>?,
        headers: Map<String, String>?,
        jsonBody: String?,
    ): Request {
        val finalUrl = buildUrl(url, params)
        val mediaType = "application/json; charset=utf-8".toMediaType()
        // A null body leaves the builder on its default GET; a non-null body makes the request a
        // POST.
        val requestBody = jsonBody?.let {
            it.toRequestBody(mediaType)
        }
        val requestBuilder = Request.Builder().url(finalUrl)
        requestBody?.let {
            requestBuilder.post(it)
        }
        headers?.forEach { (key, value) -> requestBuilder.addHeader(key, value) }
        return requestBuilder.build()
    }

    fun postAsync(url: String, jsonBody: String? = null, callback: HttpCallback, headers: Map<String, String>? = null) {
        PsnLog.verbose("OkHttpHelper", "postAsync requestId: url: $url jsonBody:$jsonBody")
        val request = buildRequest(url = url, params = null, headers = headers, jsonBody = jsonBody)
        client.newCall(request).enqueue(PostCallback(callback))
    }

    private class PostCallback(private val callback: HttpCallback) : Callback {
        override fun onFailure(call: Call, exception: IOException) {
            PsnLog.errorWithThrowable("OkHttpHelper", "postAsync onFailure Exception", exception)
            // Network failures such as timeouts report code 700 with the exception text.
            callback.onError(700, exception.toString())
        }

        override fun onResponse(call: Call, response: Response) {
            val result = runCatching {
                PsnLog.verbose("OkHttpHelper", "onResponse : ${response.formatError()}")

                // A successful response passes its body and the formatted detail; client errors
                // map to 400, server errors to 500, and anything else to 700.
                if (response.isSuccessful) {
                    callback.onSuccess(response.body?.string() ?: "", response.formatError())
                } else if (response.isClientError()) {
                    callback.onError(400, response.formatError())
                } else if (response.isServerError()) {
                    callback.onError(500, response.formatError())
                } else {
                    callback.onError(700, response.formatError())
                }
            }
            // Exceptions from reading the body or thrown by the callback are reported as 700, so
            // onError can follow an onSuccess call.
            result.onFailure {
                PsnLog.errorWithThrowable("OkHttpHelper", "postAsync onResponse Exception", it)
                callback.onError(700, response.formatError() + "  " + it)
            }
            // Closed after both paths, so the response is released even when handling fails.
            response.close()
        }
    }
}
