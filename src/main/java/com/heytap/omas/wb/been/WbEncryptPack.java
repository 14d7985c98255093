/*
 * Holds the four Base64 parts of an encrypted message as JSON fields. build parses a JSON string
 * with the shared Gson instance, the getters decode one field each on every call, and toString
 * serialises the object back to JSON.
 */
package com.heytap.omas.wb.been;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Keep;

import com.google.gson.Gson;
import com.oplus.omes.proguard.Base64Util;
import com.oplus.omes.proguard.GsonHolder;

@Keep
public class WbEncryptPack {
    public String encryptedData; // 密文数据，Base64
    public String iv; // 混淆向量，Base64
    public String tag; // tag 用作完整性校验，Base64
    public String aad;

    /**
     * 将json数据转为对象
     */
    public static WbEncryptPack build(String json) {
        final Gson gson = GsonHolder.gson;
        // A cheap pre-check: empty text, or text without both braces, is rejected before Gson
        // runs.
        if (TextUtils.isEmpty(json) || !(json.contains("{") && json.contains("}"))) {
            Log.e("pcc-sdk", "not a valid json data:" + json);
            throw new IllegalArgumentException("not json format");
        }
        try {
            return GsonHolder.gson.fromJson(json, WbEncryptPack.class);
        } catch (Exception e) {
            Log.e("pcc-sdk", e.getMessage());
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    /**
     * Decodes on every call, with no caching, so repeated calls repeat the Base64 work.
     */
    public byte[] getAad() {
        return Base64Util.decode(aad);
    }

    public byte[] getEncryptedData() {
        return Base64Util.decode(encryptedData);
    }

    public byte[] getIv() {
        return Base64Util.decode(iv);
    }

    public byte[] getTag() {
        return Base64Util.decode(tag);
    }

    @Override
    public String toString() {
        return GsonHolder.gson.toJson(this);
    }

}
