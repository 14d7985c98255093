/*
 * Adds device, system, app, locale and signature values to each outgoing OkHttp request and passes
 * the rebuilt request down the chain. The signature comes from generateSignature: the body's MD5,
 * the algorithm name and the request time are sorted by key into key=value pairs joined by &,
 * signKey is appended for HMAC1_SK, and the result is signed with HMAC-SHA1 keyed by appKey and
 * Base64-encoded. signKey, appKey and overseasClient are static, so every instance shares them; if
 * the setters have not been called first, null values flow into the request values and the
 * signature.
 */
package com.oplus.account.netrequest.intercepter;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.oplus.account.netrequest.annotation.AcNeedEncrypt;
import com.oplus.account.netrequest.utils.AnnotationUtils;
import com.oplus.account.netrequest.utils.DeviceInfoUtils;
import com.oplus.account.netrequest.utils.Md5Utils;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;

/**
 * Add ACHeader for the request.
 */
public class AcHeaderInterceptor extends BaseInterceptor {
    private static final String TAG = "AcIntercept.AcHeader";
    /**
     * Shared by all instances; intercept passes it as text under the X-App-OverseaClient name and
     * also hands it to getAcceptLanguage.
     */
    public static boolean overseasClient;
    /**
     * Appended to the sign string for HMAC1_SK and also given as the value for both the X-Sign-Key
     * and X-App-AcAppKey names in intercept; when null, the sign string gets the text null
     * appended.
     */
    public static String signKey;
    /**
     * Used only as the HMAC-SHA1 key in generateSignature and never passed with a request
     * directly; when null, hmacSha1Encrypt fails inside its try and the signature is empty.
     */
    public static String appKey;

    public Context context;

    public AcHeaderInterceptor(Context context) {
        this.context = context;
    }

    /**
     * Returns Md5Utils.md5 of the body bytes, obtained by writing the body into a fresh okio
     * Buffer; a null body or an IOException while writing yields the empty string, so the
     * signature still gets a requestBody entry.
     */
    public static String calculateBodyMd5(RequestBody body) {
        byte[] byteArray = null;
        try {
            if (body != null) {
                Buffer sink = new Buffer();
                body.writeTo(sink);
                byteArray = sink.l().P();
                sink.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "calculateBodyMd5 Exception " + e.getMessage());
        }

        // byteArray is still null here only when the body was null or writing it threw.
        if (byteArray != null) {
            String md5 = Md5Utils.md5(byteArray);
            Log.i(TAG, "calculate " + " bytes.length:" + byteArray.length + ", md5:" + md5);
            return md5;
        }

        Log.e(TAG, "calculateBodyMd5 readByteArray empty");
        return "";
    }

    //sort all params.
    //generate sign string
    public static String generateSignature(Request request, String signAlgorithm, String requestTime) {
        //TreeMap sort the map
        Map<String, String> requestParams = new TreeMap<>();

        requestParams.put("signAlgorithm", signAlgorithm);
        requestParams.put("requestBody", calculateBodyMd5(request.body()));
        requestParams.put("requestTime", requestTime);

        // Example: with signAlgorithm HMAC1_SK, body MD5 abc and requestTime 1000, TreeMap order
        // gives requestBody=abc&requestTime=1000&signAlgorithm=HMAC1_SK; entries with a null value
        // are dropped, so a null requestTime leaves only the other two pairs.
        String bodySignString = requestParams.entrySet().stream().
                filter(entry -> entry.getValue() != null).
                map(entry -> entry.getKey() + "=" + entry.getValue()).collect(Collectors.joining("&"));

        String signString = bodySignString;
        // HMAC1_SK algorithm: add 'signKey' in signString
        if ("HMAC1_SK".equalsIgnoreCase(signAlgorithm)) {
            // The key is appended with no separator, so signKey sk turns ...signAlgorithm=HMAC1_SK
            // into ...signAlgorithm=HMAC1_SKsk; the match ignores case, and a null algorithm never
            // matches.
            signString = signString + signKey;
        }
        return hmacSha1Encrypt(signString, appKey);
    }

    /**
     * Encrypt with Hmac-SHA1 Algorithm.
     *
     * @param encryptContent encrypt content
     * @param encryptKey     key, UTF-8 encoding
     * @return Base64 string
     */
    public static String hmacSha1Encrypt(String encryptContent, String encryptKey) {
        // Any exception, such as a NullPointerException from a null key or content or a failure to
        // find HmacSHA1, is logged and turned into the empty string rather than thrown.
        try {
            SecretKeySpec signingKey = new SecretKeySpec(encryptKey.getBytes(StandardCharsets.UTF_8), "HmacSHA1");
            Mac mac = javax.crypto.Mac.getInstance("HmacSHA1");
            mac.init(signingKey);
            byte[] hmacSHA1Bytes = mac.doFinal(encryptContent.getBytes(StandardCharsets.UTF_8));
            // NO_WRAP keeps the Base64 text on one line with no trailing newline.
            return Base64.encodeToString(hmacSHA1Bytes, Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e(TAG, "hmacSHA1Encrypt Exception " + e.getMessage());
        }
        return "";
    }



    /**
     * Sets the signKey used by AcHeaderInterceptor#intercept.
     */
    public static void setSignKey(String key) {
        AcHeaderInterceptor.signKey = key;
    }

    public static void setAppKey(String appKey) {
        AcHeaderInterceptor.appKey = appKey;
    }

    public static void setOverseasClient(boolean flag) {
        AcHeaderInterceptor.overseasClient = flag;
    }

    /**
     * Uses version() of the AcNeedEncrypt annotation that AnnotationUtils finds for the request,
     * and V1 when there is none.
     */
    public final String getEnvelopeVersion(Request orig) {
        AcNeedEncrypt annotation = AnnotationUtils.getAnnotation(orig, AcNeedEncrypt.class);
        if (annotation != null) {
            return annotation.version();
        }
        return "V1";
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request original = chain.request();

        //create builder
        Request.Builder builder = original.newBuilder();

        //AcHeaderInformation
        String deviceModel = "" + DeviceInfoUtils.getDeviceModel();
        // Free-text values such as model, brand and ROM names are URL-encoded as UTF-8, so spaces
        // and non-ASCII characters become %XX escapes; the "" + in front turns a null result into
        // the text null before encoding.
        builder.a("X-Device-Model", URLEncoder.encode(deviceModel, StandardCharsets.UTF_8.name()));
        builder.a("X-Device-HT", "" + DeviceInfoUtils.getScreenHeight(context));
        builder.a("X-Device-WD", "" + DeviceInfoUtils.getScreenWidth(context));
        builder.a("X-Device-Brand", URLEncoder.encode("" + DeviceInfoUtils.getBrand(), StandardCharsets.UTF_8.name()));
        builder.a("X-Device-HardwareType", URLEncoder.encode("" + DeviceInfoUtils.getHardwareType(context), StandardCharsets.UTF_8.name()));
        builder.a("X-Device-LSD", "" + DeviceInfoUtils.getDeviceLsd(context));

        // Values passed without "" + or encoding, such as country, time zone and host package, go
        // through exactly as DeviceInfoUtils returns them, null included.
        builder.a("X-Context-Country", DeviceInfoUtils.getCountry());
        builder.a("X-Context-TimeZone", DeviceInfoUtils.getTimeZone());
        builder.a("X-Context-MaskRegion", DeviceInfoUtils.getMaskRegion());
        builder.a("X-Context-Locale", DeviceInfoUtils.getLocale());

        builder.a("X-Sys-RomVersion", URLEncoder.encode("" + DeviceInfoUtils.getRomVersion(), StandardCharsets.UTF_8.name()));
        builder.a("X-Sys-OsVersion", DeviceInfoUtils.getOsVersion());
        builder.a("X-Sys-AndroidVersion", DeviceInfoUtils.getAndroidVersion());
        builder.a("X-Sys-OsVersionCode", "" + DeviceInfoUtils.getOsVersionCode());
        builder.a("X-Sys-OsBuildTime", "" + DeviceInfoUtils.getOsBuildTime());
        builder.a("X-Sys-RpName", URLEncoder.encode("" + DeviceInfoUtils.getRpName(), StandardCharsets.UTF_8.name()));
        builder.a("X-Sys-Rotaver", URLEncoder.encode("" + DeviceInfoUtils.getRotaVersion(), StandardCharsets.UTF_8.name()));

        builder.a("X-App-AcPackage", "" + DeviceInfoUtils.getAcPackageName(context));
        builder.a("X-App-AcVersion", "" + DeviceInfoUtils.getAcVersion(context));
        builder.a("X-App-OverseaClient", "" + overseasClient);
        builder.a("X-App-HostPackage", DeviceInfoUtils.getHostPackageName(context));
        builder.a("X-App-HostVersion", DeviceInfoUtils.getHostVersion(context));
        builder.a("X-App-FoldMode", DeviceInfoUtils.getFoldMode(context));

        builder.a("X-Safety-DeviceName", URLEncoder.encode("" + DeviceInfoUtils.getDeviceName(context), StandardCharsets.UTF_8.name()));
        builder.a("X-Safety-MarketName", URLEncoder.encode("" + DeviceInfoUtils.getMarketName(), StandardCharsets.UTF_8.name()));

        builder.a("X-Envelope-Version", getEnvelopeVersion(original));
        builder.a("X-Sign-Key", signKey);
        builder.a("X-App-AcAppKey", signKey);

        builder.a("X-Sign-Algorithm", "HMAC1_SK");
        // One timestamp serves both X-RequestTime and the signature, so the two carry the same
        // milliseconds value.
        long requestTime = System.currentTimeMillis();
        builder.a("X-RequestTime", "" + requestTime);
        // The signature covers only the original body's MD5, the algorithm name and the time, not
        // the values above; this literal HMAC1_SK matches the one given for X-Sign-Algorithm, so
        // signKey is appended here.
        builder.a("X-Sign", "" + generateSignature(original, "HMAC1_SK", "" + requestTime));

        builder.a("X-LanguageTag", "" + DeviceInfoUtils.getLanguageTag());
        builder.a("Accept-Language", "" + DeviceInfoUtils.getAcceptLanguage(context, overseasClient));
        return chain.proceed(builder.build());
    }

}
