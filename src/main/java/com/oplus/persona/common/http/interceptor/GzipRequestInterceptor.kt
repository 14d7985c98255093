/*
 * Gzip-compresses a request body only when the caller has already set "Content-Encoding: gzip".
 * All other requests, and requests without a body, pass through unchanged. The body is wrapped so
 * that compression happens as OkHttp writes it out, not in advance.
 */
package com.oplus.persona.common.http.interceptor

import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.Response
import okio.BufferedSink
import okio.GzipSink
import okio.buffer

/**
 * gzip the request
 */
internal class GzipRequestInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        // The header value must equal "gzip" exactly, so "GZIP" or "gzip, br" are not compressed.
        if (originalRequest.body == null || originalRequest.header("Content-Encoding") != "gzip") {
            return chain.proceed(originalRequest)
        }
        return chain.proceed(originalRequest.newBuilder()
            .method(originalRequest.method, gzipBody(originalRequest.body!!))
            .build())
    }

    private fun gzipBody(body: RequestBody): RequestBody = GzipRequestBody(body)

    class GzipRequestBody(private val delegate: RequestBody) : RequestBody() {
        // The compressed size is not known until the body is written, so -1 is reported.
        override fun contentLength(): Long = -1

        override fun contentType(): MediaType? = delegate.contentType()

        override fun writeTo(sink: BufferedSink) {
            val gzipSink: BufferedSink = GzipSink(sink).buffer()
            delegate.writeTo(gzipSink)
            // Closing the gzip sink flushes the remaining compressed data and writes the gzip
            // trailer; without it the body would be truncated.
            gzipSink.close()
        }
    }

}
