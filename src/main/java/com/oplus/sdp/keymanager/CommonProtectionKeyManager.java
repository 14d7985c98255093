/*
 * Manages the common-protection class key, a 256-bit AES key that wraps callers' data keys. The
 * class key itself is stored AES-GCM wrapped as a JSON string under "sp_cp_class_key" in the
 * ProtectionPrefs preferences, and the master KEK that wraps it lives in AndroidKeyStore under a
 * fixed alias. The constructor and getClassKey create both keys on first use through
 * storeClassKey, which generates the master KEK only if the keystore lacks it, and parseClassKey
 * reverses that wrapping. protect and unprotect fetch the unwrapped class key on every call and
 * apply it to the caller's data key, iv and aad. backupClassKey and restoreClassKey carry the raw
 * class key through a separate preferences file, RSA-OAEP wrapped with a caller-supplied key pair,
 * and writes of the wrapped class key are serialized on the class object.
 */
package com.oplus.sdp.keymanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyProperties;
import android.security.keystore.KeyProtection;
import android.util.Log;

import com.oplus.sdp.crypto.AesGcm;
import com.oplus.sdp.crypto2.DataProtector;
import com.oplus.sdp.crypto3.Base64Utils;
import com.oplus.sdp.crypto3.KeyUtils;
import com.oplus.sdp.exception.CipherOperationException;
import com.oplus.sdp.exception.KeyOperationException;
import com.oplus.sdp.utils.DataProtectionLevel;
import com.oplus.sdp.utils.LogUtils;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

class CommonProtectionKeyManager implements DataProtector, BackupableKeyManager {

    private static final String TAG = "CommonProtectionKeyManager";

    /**
     * Context kept from construction; getClassKey uses it, not the caller's preferences object, to
     * open the preferences it writes a new class key into.
     */
    private final Context appContext;

    /**
     * Unwraps the current class key, creating one first if the preferences lack it, and encrypts
     * its raw bytes with the given RSA public key using OAEP. The Base64 result is saved under
     * "backup_cp_secret_key" in "__bak_oplus_data_protect". Any failure, such as a key that cannot
     * be unwrapped or an unsuitable public key, is printed and reported as false rather than
     * thrown.
     */
    @Override
    public boolean backupClassKey(Context context, PublicKey publicKey) {
        SharedPreferences commonPrefs = new ProtectionPrefs(context).getPreferences();
        SharedPreferences backupPrefs = context.getSharedPreferences("__bak_oplus_data_protect", Context.MODE_PRIVATE);
        try {
            SecretKey secretKey = getClassKey(commonPrefs);
            Cipher cipher = Cipher.getInstance("RSA/None/OAEPPadding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            byte[] rsaEncryptedSecret = cipher.doFinal(secretKey.getEncoded());
            SharedPreferences.Editor ed = backupPrefs.edit();
            ed.putString("backup_cp_secret_key", Base64Utils.encode(rsaEncryptedSecret));
            // apply() updates the in-memory preferences at once and writes the file in the
            // background, so a true result does not mean the backup has reached disk.
            ed.apply();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Reverses backupClassKey: decrypts the stored value with the RSA private key and stores the
     * result as the class key, replacing the current wrapped key. An absent or empty backup entry
     * counts as success with nothing changed, while any decryption or storage failure returns
     * false.
     */
    @Override
    public boolean restoreClassKey(Context context, PrivateKey privateKey) {
        SharedPreferences commonPrefs = new ProtectionPrefs(context).getPreferences();
        SharedPreferences backupPrefs = context.getSharedPreferences("__bak_oplus_data_protect", Context.MODE_PRIVATE);
        String encryptedBackupedClassKeyString = backupPrefs.getString("backup_cp_secret_key", "");
        if (encryptedBackupedClassKeyString.equals("")) {
            Log.e(TAG, "__bak_oplus_data_protect not contain encrypted common protection class key. No need to restore.");
            return true;
        }
        try {
            Cipher cipher = Cipher.getInstance("RSA/None/OAEPPadding");
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            byte[] encryptedBackupedClassKey = Base64Utils.decode(encryptedBackupedClassKeyString);
            byte[] decryptedBackupedClassKey = cipher.doFinal(encryptedBackupedClassKey);
            // The decrypted bytes are taken as the raw AES key with no length check; storeClassKey
            // then re-wraps them with a fresh iv and aad under the current master KEK.
            final SecretKey backupedClassKey = new SecretKeySpec(decryptedBackupedClassKey, "AES");

            /* Add sync lock when store backuped Class key to SharedPreferences to avoid overwriting. */
            synchronized (CommonProtectionKeyManager.class) {
                storeClassKey(commonPrefs, backupedClassKey);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Ensures a master KEK exists before any use. When the keystore has none, a fresh random class
     * key is written, and storeClassKey generates the KEK on the way. The second hasMasterKek
     * check inside the class lock stops two threads that both saw no KEK from each creating one
     * and overwriting the other's class key.
     */
    public CommonProtectionKeyManager(Context context)
            throws KeyOperationException, JSONException {
        // hasMasterKek only reads the keystore, so it can run before appContext is set.
        boolean result = hasMasterKek();
        appContext = context;
        if (!result) {
            synchronized (CommonProtectionKeyManager.class) {
                if (!hasMasterKek()) {
                    LogUtils.d(TAG, "Common protection master kek have not been initial!");
                    storeClassKey(new ProtectionPrefs(context).getPreferences(), null);
                }
            }
        }
    }

    public boolean hasMasterKek()
            throws KeyOperationException {
        LogUtils.d(TAG, "CommonProtectionKeyManager init");
        // Any non-null key under the alias counts as present; whether a wrapped class key exists
        // in preferences is not checked here.
        SecretKey secretKek = KeyUtils.loadKekFromKeystore("__sdp_common_protection_master_key__");
        return secretKek != null;
    }

    /**
     * Returns the unwrapped class key from the given preferences, creating and storing a random
     * one under the class lock when the entry is missing. Throws KeyOperationException when the
     * entry exists but is empty, and passes on JSON or decryption failures from parseClassKey.
     */
    public SecretKey getClassKey(SharedPreferences preferences)
            throws KeyOperationException, JSONException {
        String string = "";
        // If common protection class wrapped secret key is not write to sharedpreferences,
        // then write to sharedpreferences.
        if (!preferences.contains("sp_cp_class_key")) {
            synchronized (CommonProtectionKeyManager.class) {
                // The recheck and the write go through preferences opened from appContext, while
                // the read below uses the caller's object, so the read only sees the new key when
                // both refer to the same store.
                ProtectionPrefs prefs = new ProtectionPrefs(appContext);
                if (!prefs.getPreferences().contains("sp_cp_class_key")) {
                    storeClassKey(prefs.getPreferences(), null);
                }
            }
        }
        string = preferences.getString("sp_cp_class_key", "");
        if (string.equals(""))   {
            throw new KeyOperationException("Common protection secret class key has been deleted in shared prefs.");
        }
        return parseClassKey(string);
    }

    /**
     * Expects the JSON written by storeClassKey, with the Base64 fields "iv", "aad" and
     * "encrypted_class_key". A malformed value rethrows the JSONException, and any failure to
     * decrypt with the master KEK is rethrown as KeyOperationException.
     */
    private SecretKey parseClassKey(String classKeyValue) throws KeyOperationException, JSONException {
        byte[] data;
        byte[] iv;
        byte[] aad;
        try {
            JSONObject jsonObject = new JSONObject(classKeyValue);
            iv = Base64Utils.decode(jsonObject.getString("iv"));
            aad = Base64Utils.decode(jsonObject.getString("aad"));
            data = Base64Utils.decode(jsonObject.getString("encrypted_class_key"));
        } catch (JSONException e) {
            Log.e(TAG, "Failed to parse common protection class key from SharedPreferences value");
            throw e;
        }
        SecretKey decryptKey = KeyUtils.loadKekFromKeystore("__sdp_common_protection_master_key__");
        byte[] result;
        try {
            result = AesGcm.decrypt(decryptKey, data, aad, iv);
        } catch (Exception e) {
           Log.e(TAG, "Failed to use common protection master kek to decrypt class key");
           throw new KeyOperationException(e);
        }
        return new SecretKeySpec(result, "AES");
    }

    /**
     * Wraps either the given key or, when secretKey is null, 32 fresh random bytes (an AES-256
     * key) with the master KEK. Each call uses a new 12-byte iv and a new 16-byte aad from
     * SecureRandom, and the resulting JSON replaces any earlier value under "sp_cp_class_key". The
     * iv and aad are kept in Base64 next to the ciphertext because parseClassKey needs both to
     * decrypt.
     */
    private void storeClassKey(SharedPreferences preferences, SecretKey secretKey)
            throws KeyOperationException, JSONException {
        byte[] classKey;
        byte[] iv;
        byte[] aad;
        SecureRandom random = new SecureRandom();
        if (secretKey == null) {
            classKey = new byte[32];
            random.nextBytes(classKey);
        } else {
            classKey = secretKey.getEncoded();
        }
        iv = new byte[12];
        aad = new byte[16];
        random.nextBytes(aad);
        random.nextBytes(iv);
        // Reuses the existing master KEK when present, so values wrapped earlier stay readable;
        // only a missing KEK causes a new one to be generated.
        SecretKey encryptKey = KeyUtils.loadKekFromKeystore("__sdp_common_protection_master_key__");

        // The master kek is null, we need to generate and init master kek.
        if (encryptKey == null) {
            encryptKey = generateMasterKek();
        }

        byte[] result;
        try {
            result = AesGcm.encrypt(encryptKey, classKey, aad, iv);
        } catch (Exception e) {
            Log.e(TAG, "Failed to use common protection master kek to encrypt class key");
            throw new KeyOperationException(e);
        }

        // Write to sharedpreferences.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("iv", Base64Utils.encode(iv));
            jsonObject.put("aad", Base64Utils.encode(aad));
            jsonObject.put("encrypted_class_key", Base64Utils.encode(result));
        } catch (JSONException e) {
            Log.e(TAG, "Failed to construct json object");
            throw e;
        }
        SharedPreferences.Editor ed = preferences.edit();
        ed.putString("sp_cp_class_key", jsonObject.toString());
        ed.apply();
    }

    /**
     * Generates the 256-bit AES KEK in software and imports it into AndroidKeyStore under the
     * common-protection alias, limited to GCM with no padding. The returned object is the
     * in-memory copy, which storeClassKey uses at once. Randomized encryption is switched off so
     * that callers may supply their own iv, and any failure is wrapped in KeyOperationException.
     */
    private SecretKey generateMasterKek() throws KeyOperationException {
        try {
            LogUtils.d(TAG, "Begin to generate common protection master kek in AndroidKeyStore");
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
            keyGenerator.init(256);
            SecretKey kek = keyGenerator.generateKey();

            KeyProtection.Builder builder = new KeyProtection.Builder(
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT);
            builder.setBlockModes(KeyProperties.BLOCK_MODE_GCM);
            builder.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE);
            builder.setRandomizedEncryptionRequired(false);
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            // setEntry replaces any existing entry stored under this alias.
            keyStore.setEntry(
                    "__sdp_common_protection_master_key__",
                    new KeyStore.SecretKeyEntry(kek),
                    builder.build());
            return kek;
        } catch (Exception e) {
            throw new KeyOperationException(
                    "Failed to generate common protection master kek in AndroidKeyStore", e);
        }
    }

    /**
     * Requires exactly three map entries and reads "dek", "iv" and "aad". Only the count is
     * checked, so a map with other names yields null arrays that are passed on to AesGcm. Returns
     * a new map holding only "encrypted_dek". Class-key lookup errors propagate unchanged, while
     * encryption errors become CipherOperationException.
     */
    @Override
    public Map<String, byte[]> protect(Context context, Map<String, byte[]> params)
            throws JSONException, KeyOperationException, CipherOperationException {
        if (params.size() != 3) {
            throw new CipherOperationException("The input map size is wrong, the expected size is 3"
                    + " but actual is " + params.size());
        }
        byte[] originalData = params.get("dek");
        byte[] iv = params.get("iv");
        byte[] aad = params.get("aad");
        Map<String, byte[]> result = null;
        byte[] encryptedData;

        SecretKey classKey = getClassKey(new ProtectionPrefs(context).getPreferences());
        try {
            encryptedData = AesGcm.encrypt(classKey, originalData, aad, iv);
            result = new HashMap<String, byte[]>();
            result.put("encrypted_dek", encryptedData);
        } catch (Exception e) {
            throw new CipherOperationException(e);
        }
        return result;
    }

    /**
     * Mirrors protect, with the same three-entry rule and "encrypted_dek" in place of "dek", and
     * returns a new map holding the decrypted "dek". The iv and aad must match those given to
     * protect, and any decryption error becomes CipherOperationException.
     */
    @Override
    public Map<String, byte[]> unprotect(Context context, Map<String, byte[]> params)
            throws CipherOperationException, JSONException, KeyOperationException {
        if (params.size() != 3) {
            throw new CipherOperationException("The input map size is wrong, the expected size is 3"
                    + " but actual is " + params.size());
        }
        byte[] encryptedDek = params.get("encrypted_dek");
        byte[] iv = params.get("iv");
        byte[] aad = params.get("aad");
        Map<String, byte[]> result = null;
        byte[] dek;

        SecretKey classKey = getClassKey(new ProtectionPrefs(context).getPreferences());
        try {
            dek = AesGcm.decrypt(classKey, encryptedDek, aad, iv);
            result = new HashMap<>();
            result.put("dek", dek);
        } catch (Exception e) {
            throw new CipherOperationException(e);
        }
        return result;
    }

    @Override
    public DataProtectionLevel getProtectionLevel() {
        return DataProtectionLevel.PROTECTION_LEVEL_CP;
    }

}
