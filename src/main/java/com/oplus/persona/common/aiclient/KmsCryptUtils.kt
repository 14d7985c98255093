/*
 * Wraps a ServiceBasedKMS, built lazily from the context, the environment flag and the public key,
 * to encrypt or decrypt whole streams in memory. Both methods open a transforming cipher over the
 * input stream and drain it in 4096-byte chunks into a byte buffer. They then close the buffer and
 * the cipher. toInputStream turns a String into UTF-8 bytes for them.
 */
package com.oplus.persona.common.aiclient

import android.content.Context
import com.andes.crypto.entity.ConfigureEntity
import com.andes.crypto.enums.EnvironmentType
import com.andes.crypto.scheme.ServiceBasedKMS
import com.oplus.persona.common.log.PsnLog
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream

class KmsCryptUtils(private val context: Context, isDevEnv: Boolean, private val publicKey: String) {
    /**
     * Built on the first getKms call, so constructing this object does not yet configure the KMS.
     */
    private val kmsLazy = lazy { createKms(this, isDevEnv) }

    fun getKms(): ServiceBasedKMS {
        return kmsLazy.value
    }

    @Throws(IOException::class)
    fun decrypt(inputStream: InputStream): String? {
        var result: String? = null

        // The cipher is created before the try, so an exception here reaches the caller instead of
        // being logged.
        val cipher = getKms().newEngineTransCipher(2, null, inputStream, false)
        val buffer = ByteArray(4096)
        val byteOut = ByteArrayOutputStream()
        try {
            var count: Int
            while (true) {
                count = cipher.read(buffer)
                // -1 marks end of stream, while a zero-length read just loops again.
                if (count == -1) {
                    break
                }
                byteOut.write(buffer, 0, count)
            }
            byteOut.flush()
            // The decrypted bytes are decoded as UTF-8.
            result = byteOut.toString(Charsets.UTF_8)
        } catch (e: IOException) {
            PsnLog.instance.errorWithThrowable("KMSCryptUtils", "decrypt ", e)
        } finally {
            try {
                byteOut.close()
            } catch (e: IOException) {
                PsnLog.instance.errorWithThrowable("KMSCryptUtils", "decrypt ", e)
            }
            try {
                cipher.close()
            } catch (e: IOException) {
                PsnLog.instance.errorWithThrowable("KMSCryptUtils", "decrypt ", e)
            }
        }
        return result
    }

    @Throws(IOException::class)
    fun encryptToByteArray(inputStream: InputStream): ByteArray? {
        var result: ByteArray? = null
        // Uses the same drain-and-close steps as decrypt but returns raw bytes, since ciphertext
        // need not be valid text. On a read error the result is null.
        val cipher = getKms().newEngineTransCipher(1, null, inputStream, false)
        val buffer = ByteArray(4096)
        val byteOut = ByteArrayOutputStream()
        try {
            var count: Int
            while (true) {
                count = cipher.read(buffer)
                if (count == -1) {
                    break
                }
                byteOut.write(buffer, 0, count)
            }
            byteOut.flush()
            result = byteOut.toByteArray()
        } catch (e: IOException) {
            PsnLog.instance.errorWithThrowable("KMSCryptUtils", "encryptToByteArray ", e)
        } finally {
            try {
                byteOut.close()
            } catch (e: IOException) {
                PsnLog.instance.errorWithThrowable("KMSCryptUtils", "encryptToByteArray ", e)
            }
            try {
                cipher.close()
            } catch (e: IOException) {
                PsnLog.instance.errorWithThrowable("KMSCryptUtils", "encryptToByteArray ", e)
            }
        }
        return result
    }

    companion object {
        fun toInputStream(string: String): InputStream {
            return ByteArrayInputStream(string.toByteArray(Charsets.UTF_8))
        }

        /**
         * Selects the DEVELOP or PRODUCT environment from isDevEnv. It reads the private context
         * and publicKey of the given instance.
         */
        fun createKms(crypt: KmsCryptUtils, isDevEnv: Boolean): ServiceBasedKMS {
            val configureEntity = ConfigureEntity.newBuilder()
                .setContext(crypt.context)
                .setEnvironment(if (isDevEnv) EnvironmentType.DEVELOP else EnvironmentType.PRODUCT)
                .setPublicKey(crypt.publicKey)
                .build()
            return ServiceBasedKMS(configureEntity)
        }
    }
}
