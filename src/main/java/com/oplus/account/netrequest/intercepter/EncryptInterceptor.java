/*
 * Replaces the body of POST requests marked with AcNeedEncrypt with the string key.iv.ciphertext
 * built in encryptBodyV1: the AES key and IV from CryptoUtils are each RSA-OAEP encrypted with the
 * public key from RsaUtils and Base64-encoded, and the body is AES/CTR encrypted. Requests that
 * are ignored or debug-skipped, that lack the annotation or that carry neither GET nor POST go on
 * unchanged, as do POST requests with no body; annotated GET requests go on as a rebuilt copy.
 */
package com.oplus.account.netrequest.intercepter;

import android.content.Context;
import android.util.Base64;

import com.oplus.account.netrequest.annotation.AcNeedEncrypt;
import com.oplus.account.netrequest.utils.AnnotationUtils;
import com.oplus.account.netrequest.utils.CryptoUtils;
import com.oplus.account.netrequest.utils.KeyUtils;
import com.oplus.account.netrequest.utils.LogUtils2;
import com.oplus.account.netrequest.utils.RsaUtils;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.nio.charset.StandardCharsets;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;

import retrofit2.http.GET;
import retrofit2.http.POST;

/**
 * Check the @AcNeedEncrypt annotation
 * encrypt the request body.
 */
public class EncryptInterceptor extends BaseInterceptor {

    public Context context;

    private static final String TAG = "AcIntercept.Encrypt";

    public EncryptInterceptor(Context context) {
        this.context = context;
    }

    /**
     * Method to encrypt the completed body using v1 method.
     *
     * @param body The requested body in raw format
     * @return String The encrypted message
     */
    public final String encryptBodyV1(RequestBody body) {

        LogUtils2.debug(TAG, "generateEncryptV1Body begin!!!!");

        // These are the arrays DecryptInterceptor starts with, so responses are decrypted with the
        // key and IV sent here unless either side's arrays are reassigned.
        byte[] aesKey = CryptoUtils.aesKey;
        byte[] aesIv = CryptoUtils.aesIv;

        String result = null;
        try {
            Buffer sink = new Buffer();
            body.writeTo(sink);
            // The body is taken as UTF-8 text, so it is expected to be text such as JSON.
            String bodyContent = sink.readString(StandardCharsets.UTF_8);
            sink.close();

            LogUtils2.debug(TAG, "read body content length:" + bodyContent.length());

            byte[] publicKey = KeyUtils.decodeKey(RsaUtils.getPublicKey(context));


            // Key and IV are encrypted separately; NO_WRAP Base64 contains no '.', so the first
            // two dots in the result separate key, IV and body ciphertext.
            String rsaEncryptedAesKey =
                    Base64.encodeToString(RsaUtils.encrypt("RSA/NONE/OAEPPadding", aesKey, publicKey), Base64.NO_WRAP);

            String rsaEncryptedIvSpec =
                    Base64.encodeToString(RsaUtils.encrypt("RSA/NONE/OAEPPadding", aesIv, publicKey), Base64.NO_WRAP);

            result = rsaEncryptedAesKey + "." + rsaEncryptedIvSpec + "."
                    + CryptoUtils.encrypt("AES/CTR/NoPadding", bodyContent, aesKey, aesIv);

            LogUtils2.debug(TAG, "body length is:" + bodyContent.length() + ",Encrypt result length is:" + result.length());
        } catch (Exception e) {
            LogUtils2.debug(TAG, "generateEncryptV1Body error：" + e.getMessage());
            e.printStackTrace();
            result = "";

        }
        return result;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request original = chain.request();

        if (isIgnoreIntercept(original)) {
            LogUtils2.debug(TAG, "ignore intercept!");
            return chain.proceed(original);
        }

        AcNeedEncrypt encryptNeedAnno = AnnotationUtils.getAnnotation(original, AcNeedEncrypt.class);
        if (null == encryptNeedAnno) {
            LogUtils2.debug(TAG, "ignore intercept! AcNeedEncrypt null");
            return chain.proceed(original);
        }

        // only support @GET and @POST
        Annotation httpMethodAnno = null;
        if (AnnotationUtils.getAnnotation(original, GET.class) != null) {
            httpMethodAnno = AnnotationUtils.getAnnotation(original, GET.class);
        } else {
            httpMethodAnno = AnnotationUtils.getAnnotation(original, POST.class);
        }
        if (null == httpMethodAnno) {
            LogUtils2.debug(TAG, "ignore intercept! httpMethodAnno null");
            return chain.proceed(original);
        }

        if (isDebugSkipInterceptor(original)) {
            LogUtils2.debug(TAG, "ignore intercept! debug skip");
            return chain.proceed(original);
        }

        // A GET carries no body to encrypt, so it only goes on as a copy rebuilt through
        // newBuilder.
        if (httpMethodAnno instanceof GET) {
            LogUtils2.debug(TAG, "ignore intercept! Get Method Request");
            return chain.proceed(original.newBuilder().c().build());
        }

        LogUtils2.debug(TAG, "Post Method Request prepare to encrypt body:" + original.body());

        // A POST with a null body skips encryption and reaches the final proceed unchanged.
        if ((httpMethodAnno instanceof POST) && original.body() != null) {
            LogUtils2.debug(TAG, "begin encrypt........");
            // The encrypted string becomes a new RequestBody given the application/json text as
            // its media type.
            RequestBody body =
                    RequestBody.create(MediaType.g("application/json; charset=UTF-8"), encryptBodyV1(original.body()));
            return chain.proceed(original.newBuilder().g(body).build());
        }

        return chain.proceed(original);
    }

}
