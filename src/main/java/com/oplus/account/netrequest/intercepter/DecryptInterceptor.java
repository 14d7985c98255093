/*
 * Replaces the body of responses to requests marked with AcNeedEncrypt with its AES/CTR
 * decryption, using the static cipherKey and cipherIv, and labels the new body as JSON. Requests
 * picked out by isIgnoreIntercept or isDebugSkipInterceptor, requests without the annotation, null
 * responses and HTTP codes 233 and 222 pass through untouched.
 */
package com.oplus.account.netrequest.intercepter;

import android.text.TextUtils;

import com.oplus.account.netrequest.annotation.AcNeedEncrypt;
import com.oplus.account.netrequest.utils.AnnotationUtils;
import com.oplus.account.netrequest.utils.CryptoUtils;
import com.oplus.account.netrequest.utils.LogUtils2;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Check the @AcNeedEncrypt annotation
 * decrypt the response body.
 */
public class DecryptInterceptor extends BaseInterceptor {

    public final String transformation;

    public final MediaType jsonMediaType = MediaType.g("application/json; charset=UTF-8");

    /**
     * Copied from CryptoUtils when the class initializes, so a later reassignment of
     * CryptoUtils.aesKey or aesIv is not seen here, while EncryptInterceptor reads CryptoUtils
     * afresh on every call.
     */
    public static byte[] cipherKey = CryptoUtils.aesKey; // the key is the aes key
    public static byte[] cipherIv = CryptoUtils.aesIv;

    public DecryptInterceptor() {
        super();
        transformation = "AES/CTR/NoPadding";
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request original = chain.request();

        if (isIgnoreIntercept(original)) {
            LogUtils2.debug("AcIntercept.Decrypt", "ignore intercept!");
            return chain.proceed(original);
        }

        // Once past the ignore check the request goes down the chain first; the annotation only
        // decides what happens to the response.
        Response response = chain.proceed(original);

        AcNeedEncrypt encryptNeedAnno = AnnotationUtils.getAnnotation(original, AcNeedEncrypt.class);
        if (null == encryptNeedAnno) {
            LogUtils2.debug("AcIntercept.Decrypt", "ignore intercept! AcNeedEncrypt null");
            return response;
        }

        if (isDebugSkipInterceptor(original)) {
            LogUtils2.debug("AcIntercept.Decrypt", "ignore intercept! debug skip");
            return response;
        }

        if (null == response || 233 == response.code()) {
            LogUtils2.debug("AcIntercept.Decrypt", "not intercept!, response http code is: "
                    + ((null == response) ? "null" : response.code()));
            return response;
        }

        // skip: ignore http code 222
        if (222 == response.code()) {
            return response;
        }

        // string() reads and consumes the whole body, so the original body cannot be read again;
        // an empty result is only logged and still becomes the new body.
        String decryptedBody = CryptoUtils.decrypt("AES/CTR/NoPadding", response.body().string(), cipherKey, cipherIv);

        if (TextUtils.isEmpty(decryptedBody)) {
            LogUtils2.error("AcIntercept.Decrypt", "intercept decryptedBody is empty" );
        }

        ResponseBody body = ResponseBody.create(jsonMediaType, decryptedBody);
        return response.newBuilder().body(body).build();

    }

}
