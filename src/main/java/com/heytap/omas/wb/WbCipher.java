/*
 * Encrypts and decrypts data with white-box AES-GCM routines from WbkitAndr. Each call is keyed by
 * an HMAC derived from a fixed client record and by the app's package signature bytes. init must
 * run before any other method, because every public method first checks the record and Context and
 * throws IllegalArgumentException while either is null. aiEncrypt and aiDecrypt work with an
 * uppercase hex string of concatenated fields, while encrypt and decrypt work with a WbEncryptPack
 * JSON string of Base64 fields. Each encryption draws a fresh IV and AAD from SecureRandom.
 */
package com.heytap.omas.wb;

import android.content.Context;
import android.text.TextUtils;

import com.heytap.omas.wb.been.WbEncryptPack;
import com.oplus.omes.proguard.PackageSignatureHelper;
import com.oplus.omes.proguard.Base64Util;
import com.oplus.omes.proguard.ProguardRecord;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

public class WbCipher {

    private static final String APP_NAME = "omes-sysintegrity";
    private static final String AK = "YOUR_ACCESS_KEY";
    private static final String KEY_ID = "YOUR_KEY_ID";
    private static final String  WB_ID = "YOUR_WB_ID";

    /**
     * Stored in the client record by init, then passed to getSk and to every GCM call.
     */
    private static final int WB_KEY_VERSION = 1;

    /**
     * Field sizes in bytes; aiDecrypt needs at least 12 + 16 + 16 = 44 decoded bytes.
     */
    private static final int IV_LEN = 12;
    private static final int TAG_LEN = 16;
    private static final int AAD_LEN = 16;

    private WbCipher() {
    }

    /**
     * Shared instance, created lazily by getInstance and left uninitialised until init is called
     * on it.
     */
    private static WbCipher sCipher;
    // 客户端静态白盒信息
    private ProguardRecord mClientInfo = null;
    /**
     * Used only to fetch the package signature bytes, which every encrypt and decrypt call passes
     * to the native routine.
     */
    private Context mContext;

    /**
     * 获取HMAC白盒密钥
     */
    private byte[] getClientHash() {
        // Recomputed on every call, with nothing cached: sk comes from the record's value, key and
        // version, and getBytes here uses the platform default charset.
        byte[] sk = WbkitAndr.getSk(mClientInfo.value.getBytes(),
                mClientInfo.key.getBytes(), mClientInfo.version);
        // Concatenates key then extra, so a 3-byte key and a 5-byte extra give an 8-byte array
        // with the key bytes first.
        byte[][] seq = new byte[2][];
        seq[0] = mClientInfo.key.getBytes();
        seq[1] = mClientInfo.extra.getBytes();
        int allLength = 0;
        for (byte[] itemArray : seq) {
            allLength += itemArray.length;
        }
        byte[] resultArray = new byte[allLength];
        int copyPos = 0;
        for (byte[] itemArray : seq) {
            System.arraycopy(itemArray, 0, resultArray, copyPos, itemArray.length);
            copyPos += itemArray.length;
        }

        // The HMAC of that concatenation under sk becomes the first argument of every GCM call in
        // this class.
        return WbkitAndr.hmac(resultArray, sk);
    }


    /**
     * Returns the same object on every call after the first, but does not call init, so callers
     * must still initialise it.
     */
    public static WbCipher getInstance() {
        if (sCipher == null) {
            synchronized (WbCipher.class) {
                if (sCipher == null) {
                    sCipher = new WbCipher();
                }
            }
        }
        return sCipher;
    }

    /**
     * Takes a hex string and decodes it two characters per byte, reading the IV from bytes 0..11,
     * the tag from 12..27, the AAD from 28..43, and the ciphertext from the rest.
     */
    public String aiDecrypt(String encrypted) throws IllegalAccessException {
        if (mClientInfo == null || mContext == null) {
            throw new IllegalArgumentException("cipher uninit");
        }

        if (TextUtils.isEmpty(encrypted)) {
            throw new IllegalArgumentException("input invalid");
        }
        byte[] iv = new byte[IV_LEN];
        byte[] tag = new byte[TAG_LEN];
        byte[] aad = new byte[AAD_LEN];

        int length = encrypted.length();
        // An odd length is rejected here, and a non-hex pair makes Integer.parseInt throw
        // NumberFormatException.
        if (length % 2 != 0) {
            throw new IllegalArgumentException("Hex string length must be even");
        }
        byte[] byteArray = new byte[length / 2];
        for (int i = 0; i < length; i += 2) {
            String hex = encrypted.substring(i, i + 2);
            byteArray[i / 2] = (byte) Integer.parseInt(hex, 16);
        }

        // Input shorter than 44 bytes is rejected, while exactly 44 bytes leaves an empty
        // ciphertext.
        if (byteArray.length < IV_LEN + AAD_LEN + TAG_LEN) {
            throw new IllegalArgumentException("input invalid");
        }

        System.arraycopy(byteArray, 0, iv, 0, IV_LEN);
        System.arraycopy(byteArray, IV_LEN, tag, 0, TAG_LEN);
        System.arraycopy(byteArray, IV_LEN + TAG_LEN, aad, 0, AAD_LEN);
        // For example, 60 decoded bytes leave 60 - 12 - 16 - 16 = 16 bytes of ciphertext.
        int endLength = byteArray.length - IV_LEN - TAG_LEN - AAD_LEN;
        byte[] cipherText = new byte[endLength];
        System.arraycopy(byteArray, IV_LEN + TAG_LEN + AAD_LEN, cipherText, 0, endLength);
        byte[] decryptMsg = WbkitAndr.WBkit_AES_GCM_decrypt(getClientHash(),
                PackageSignatureHelper.getSignatureBytes(mContext), iv, cipherText, tag,
                mClientInfo.key.getBytes(),
                mClientInfo.label.getBytes(), mClientInfo.version);

        // A null or empty result is reported as an authentication failure, so a message that
        // decrypts to zero bytes fails too; the String uses the default charset.
        if (decryptMsg == null || decryptMsg.length < 1) {
            throw new IllegalAccessException("check authentication failed");
        }
        return new String(decryptMsg);
    }

    /**
     * Encrypts the UTF-8 bytes of the input and returns the concatenated fields as uppercase hex,
     * two characters per byte.
     */
    public String aiEncrypt(String encrypted) throws IOException, IllegalAccessException {
        if (mClientInfo == null || mContext == null) {
            throw new IllegalArgumentException("cipher uninit");
        }
        if (TextUtils.isEmpty(encrypted)) {
            throw new IllegalArgumentException("input invalid");
        }
        byte[] iv = new byte[IV_LEN];
        SecureRandom random = new SecureRandom();
        random.nextBytes(iv);

        byte[] aad = new byte[AAD_LEN];
        random.nextBytes(aad);

        byte[] encryptedData = WbkitAndr.WBkit_AES_GCM_encrypt(
                getClientHash(),
                PackageSignatureHelper.getSignatureBytes(mContext),
                iv,
                encrypted.getBytes(StandardCharsets.UTF_8),
                aad,
                mClientInfo.key.getBytes(),
                mClientInfo.label.getBytes(),
                mClientInfo.version
        );
        if (encryptedData == null || encryptedData.length < 1) {
            throw new IllegalAccessException("check authentication failed");
        }

        // Treats the native output as ciphertext followed by a trailing 16-byte tag; output
        // shorter than 16 bytes would make this array size negative and throw.
        byte[] cipherText = new byte[encryptedData.length - TAG_LEN];
        byte[] tag = new byte[TAG_LEN];
        System.arraycopy(encryptedData, 0, cipherText, 0, cipherText.length);
        System.arraycopy(encryptedData, cipherText.length, tag, 0, TAG_LEN);

        // Writes the fields in the order iv, aad, tag, encryptedData.
        byte[][] seq = new byte[4][];
        seq[0] = iv;
        seq[1] = aad;
        seq[2] = tag;
        seq[3] = encryptedData;

        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            for (final byte[] array : seq) {
                outputStream.write(array);
            }
            byte[] combinedArray = outputStream.toByteArray();
            StringBuilder hexString = new StringBuilder();
            for (byte b : combinedArray) {
                // Formats each byte as two uppercase hex digits, so byte -1 becomes "FF" and 10
                // becomes "0A".
                hexString.append(String.format("%02X", b));
            }
            return hexString.toString();
        }
    }


    /**
     * Parses a WbEncryptPack JSON string and appends the tag to the ciphertext before the native
     * call, so 20 data bytes plus a 16-byte tag give a 36-byte buffer.
     */
    public byte[] decrypt(String encrypted) throws IllegalAccessException {
        if (mClientInfo == null || mContext == null) {
            throw new IllegalArgumentException("cipher uninit");
        }

        if (TextUtils.isEmpty(encrypted)) {
            throw new IllegalArgumentException("input invalid");
        }

        WbEncryptPack encryptPackage = WbEncryptPack.build(encrypted);
        byte[] cipherTexts = new byte[encryptPackage.getEncryptedData().length
                + TAG_LEN];
        System.arraycopy(encryptPackage.getEncryptedData(), 0,
                cipherTexts, 0, encryptPackage.getEncryptedData().length);
        System.arraycopy(encryptPackage.getTag(), 0,
                cipherTexts, encryptPackage.getEncryptedData().length,
                encryptPackage.getTag().length);

        byte[] decryptMsg = WbkitAndr.WBkit_AES_GCM_decrypt(getClientHash(),
                PackageSignatureHelper.getSignatureBytes(mContext),
                encryptPackage.getIv(), cipherTexts, encryptPackage.getAad(),
                mClientInfo.key.getBytes(),
                mClientInfo.label.getBytes(), mClientInfo.version);

        // Uses the same rule as aiDecrypt: null or empty output throws IllegalAccessException.
        if (decryptMsg == null || decryptMsg.length < 1) {
            throw new IllegalAccessException("check authentication failed");
        }
        return decryptMsg;
    }

    /**
     * Rejects null or empty input, encrypts the raw bytes with a fresh random IV and AAD, and
     * returns the parts as a WbEncryptPack JSON string.
     */
    public String encrypt(byte[] encrypted) throws IllegalAccessException {
        if (mClientInfo == null || mContext == null) {
            throw new IllegalArgumentException("cipher uninit");
        }
        if (encrypted == null || encrypted.length < 1) {
            throw new IllegalArgumentException("input invalid");
        }
        byte[] iv = new byte[IV_LEN];
        SecureRandom random = new SecureRandom();
        random.nextBytes(iv);

        byte[] aad = new byte[AAD_LEN];
        random.nextBytes(aad);

        byte[] encryptedData = WbkitAndr.WBkit_AES_GCM_encrypt(
                getClientHash(),
                PackageSignatureHelper.getSignatureBytes(mContext),
                iv,
                encrypted,
                aad,
                mClientInfo.key.getBytes(),
                mClientInfo.label.getBytes(),
                mClientInfo.version
        );
        if (encryptedData == null || encryptedData.length < 1) {
            throw new IllegalAccessException("check authentication failed");
        }

        // Splits off the last 16 bytes as the tag and keeps the rest as the ciphertext.
        byte[] cipherText = new byte[encryptedData.length - TAG_LEN];
        byte[] tag = new byte[TAG_LEN];
        System.arraycopy(encryptedData, 0, cipherText, 0, cipherText.length);
        System.arraycopy(encryptedData, cipherText.length, tag, 0, TAG_LEN);

        // Base64-encodes each part separately, in the form that WbEncryptPack's getters later
        // decode.
        WbEncryptPack encryptPackage = new WbEncryptPack();
        encryptPackage.iv = Base64Util.encode(iv);
        encryptPackage.tag = Base64Util.encode(tag);
        encryptPackage.aad = Base64Util.encode(aad);
        encryptPackage.encryptedData = Base64Util.encode(cipherText);
        return encryptPackage.toString();
    }


    /**
     * Builds the client record from the class constants and stores the Context; calling it again
     * replaces both.
     */
    public void init(Context context) {
        ProguardRecord proguardRecord = new ProguardRecord();
        proguardRecord.value = AK;
        proguardRecord.extra = APP_NAME;
        proguardRecord.key = WB_ID;
        proguardRecord.label = KEY_ID;
        proguardRecord.version = WB_KEY_VERSION;
        mClientInfo = proguardRecord;
        mContext = context;
    }

}
