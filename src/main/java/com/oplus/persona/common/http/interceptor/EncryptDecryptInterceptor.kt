/*
 * Encrypts each request body before it is sent and replaces each response body with its decrypted
 * text. The request body is written out as a UTF-8 string, encrypted to bytes and rebuilt with its
 * original content type. If encryption fails, the call stops with an IOException and nothing is
 * sent. Requests without a body pass through untouched, and so do responses without a body.
 */
package com.oplus.persona.common.http.interceptor

import com.oplus.persona.aiengine.R
import com.oplus.persona.common.aiclient.KmsCryptUtils
import com.oplus.persona.common.context.AppContextHolder
import com.oplus.persona.common.log.PsnLog
import okhttp3.Interceptor
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.Buffer
import java.io.IOException
import java.io.InputStream

/**
 *Data encryption and decryption
 *call chain:request->encrypt->response->decrypt
 */
internal class EncryptDecryptInterceptor : Interceptor {

    companion object {
        private const val TAG = "EncryptDecryptInterceptor"
    }

    /**
     * One encryptor per interceptor, built when the interceptor is constructed from the app
     * context and a string resource, so AppContextHolder must be ready by then.
     */
    private val encryptor: KmsCryptUtils =
        KmsCryptUtils(
            AppContextHolder.appContext,
            true,
            AppContextHolder.appContext.getString(R.string.code_dm)
        )


    /**
     * Writes the whole body into an in-memory buffer, so large bodies are held fully in memory
     * before encryption.
     */
    private fun readRequestBody(body: RequestBody): String {
        val buffer = Buffer()
        body.writeTo(buffer)
        return buffer.readUtf8()
    }

    private fun decryptResponse(inputStream: InputStream): String {
        val data = encryptor.decrypt(inputStream)
        PsnLog.verbose(TAG, "decrypt data  = $data")
        // A null result from decrypt becomes an empty response body rather than an error.
        return data ?: ""
    }

    /**
     * Any Throwable is caught and logged, and null is returned, which intercept turns into an
     * IOException.
     */
    private fun encryptBody(content: String): ByteArray? {
        return try {
            val stream = KmsCryptUtils.toInputStream(content)
            encryptor.encryptToByteArray(stream)
        } catch (ex: Throwable) {
            PsnLog.errorWithThrowable(TAG, "encrypt msg error:${content}", ex)
            null
        }
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        //encrypt request body
        val newRequest = originalRequest.body?.let { body ->
            val data = encryptBody(readRequestBody(body))
                ?: throw IOException("Failed to encrypt request body")

            originalRequest.newBuilder()
                .method(
                    originalRequest.method,
                    data?.toRequestBody(body.contentType())
                )
                .build()
        } ?: originalRequest

        // Decryption reads the whole network body stream, so the caller only ever sees the
        // decrypted replacement body.
        val response = chain.proceed(newRequest)
        return response.body?.let { body ->
            //decrypt response body
            response.body?.byteStream()?.let { inputStream ->
                response.newBuilder()
                    .body(decryptResponse(inputStream).toResponseBody(body.contentType()))
                    .build()
            }
        } ?: response
    }
}
