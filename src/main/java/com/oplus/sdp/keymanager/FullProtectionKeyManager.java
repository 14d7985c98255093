/*
 * Manages the full-protection class key with the same scheme as the common-protection manager, but
 * with its own preference key "sp_fp_class_key", its own backup entry and its own keystore alias.
 * A 256-bit AES class key wraps callers' data keys and is itself stored AES-GCM wrapped as JSON
 * under a master KEK in AndroidKeyStore. The constructor and getClassKey create the class key on
 * first use through storeClassKey, and protect and unprotect unwrap it on every call. Here the
 * master KEK may be used only while the device is unlocked, and every storeClassKey call generates
 * a fresh KEK that replaces the one in the keystore before wrapping. backupClassKey and
 * restoreClassKey carry the raw class key through an RSA-OAEP wrapped backup entry.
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

class FullProtectionKeyManager implements DataProtector, BackupableKeyManager {

    private static final String TAG = "FullProtectionKeyManager";

    /**
     * Context kept from construction; getClassKey uses it, not the caller's preferences object, to
     * open the preferences it writes a new class key into.
     */
    private final Context appContext;

    /**
     * Unwraps the current class key, creating one first if it is missing, and encrypts its raw
     * bytes with the given RSA public key using OAEP. The Base64 result is stored under
     * "backup_fp_secret_key" in "__bak_oplus_data_protect". Every failure, including one caused by
     * the device being locked, is printed and reported as false.
     */
    @Override
    public boolean backupClassKey(Context context, PublicKey publicKey) {
        SharedPreferences fullPrefs = new ProtectionPrefs(context).getPreferences();
        SharedPreferences backupPrefs = context.getSharedPreferences("__bak_oplus_data_protect", Context.MODE_PRIVATE);
        try {
            SecretKey secretKey = getClassKey(fullPrefs);
            Cipher cipher = Cipher.getInstance("RSA/None/OAEPPadding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            byte[] rsaEncryptedSecret = cipher.doFinal(secretKey.getEncoded());
            SharedPreferences.Editor ed = backupPrefs.edit();
            ed.putString("backup_fp_secret_key", Base64Utils.encode(rsaEncryptedSecret));
            ed.apply();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Decrypts the backup entry with the RSA private key and stores it as the class key. Because
     * storeClassKey also replaces the master KEK, the restored key becomes the only wrapped value
     * readable afterwards. A missing or empty backup entry returns true with nothing changed.
     */
    @Override
    public boolean restoreClassKey(Context context, PrivateKey privateKey) {
        SharedPreferences fullPrefs = new ProtectionPrefs(context).getPreferences();
        SharedPreferences backupPrefs = context.getSharedPreferences("__bak_oplus_data_protect", Context.MODE_PRIVATE);
        String encryptedBackupedClassKeyString = backupPrefs.getString("backup_fp_secret_key", "");
        if (encryptedBackupedClassKeyString.equals("")) {
            Log.e(TAG, "__bak_oplus_data_protect not contain encrypted full protection class key. No need to restore.");
            return true;
        }
        try {
            Cipher cipher = Cipher.getInstance("RSA/None/OAEPPadding");
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            byte[] encryptedBackupedClassKey = Base64Utils.decode(encryptedBackupedClassKeyString);
            byte[] decryptedBackupedClassKey = cipher.doFinal(encryptedBackupedClassKey);
            // The decrypted bytes become the raw AES key with no length check.
            final SecretKey backupedClassKey = new SecretKeySpec(decryptedBackupedClassKey, "AES");

            /* Add sync lock when store backuped Class key to SharedPreferences to avoid overwriting. */
            synchronized (FullProtectionKeyManager.class) {
                storeClassKey(fullPrefs, backupedClassKey);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * When the keystore holds no full-protection KEK, writes a random class key, and storeClassKey
     * creates the KEK along the way. The check is repeated under the class lock so that concurrent
     * constructors do not each generate a KEK and overwrite the other's class key.
     */
    public FullProtectionKeyManager(Context context)
            throws KeyOperationException, JSONException {
        // hasMasterKek only reads the keystore, so it can run before appContext is set.
        boolean result = hasMasterKek();
        appContext = context;
        if (!result) {
            synchronized (FullProtectionKeyManager.class) {
                if (!hasMasterKek()) {
                    storeClassKey(new ProtectionPrefs(context).getPreferences(), null);
                }
            }
        }
    }

    public boolean hasMasterKek()
            throws KeyOperationException {
        LogUtils.d(TAG, "FullProtectionKeyManager init");
        // Any non-null key under the alias counts as present; the wrapped class key in preferences
        // is not checked here.
        SecretKey secretKek = KeyUtils.loadKekFromKeystore("__sdp_full_protection_master_key__");
        return secretKek != null;
    }

    /**
     * Returns the unwrapped class key, creating a random one under the class lock when
     * "sp_fp_class_key" is absent. An entry that is present but empty throws
     * KeyOperationException, and parse or decryption failures from parseClassKey pass through.
     */
    public SecretKey getClassKey(SharedPreferences preferences)
            throws KeyOperationException, JSONException {
        String string = "";
        // If fullprotection class wrapped secret key is not write to sharedpreferences, then write to sharedpreferences.
        if (!preferences.contains("sp_fp_class_key")) {
            synchronized (FullProtectionKeyManager.class) {
                // The recheck and the write use preferences opened from appContext, while the read
                // below uses the caller's object, so the new key is only seen when both refer to
                // the same store.
                ProtectionPrefs prefs = new ProtectionPrefs(appContext);
                if (!prefs.getPreferences().contains("sp_fp_class_key")) {
                    storeClassKey(prefs.getPreferences(), null);
                }
            }
        }
        string = preferences.getString("sp_fp_class_key", "");
        if (string.equals(""))   {
            throw new KeyOperationException("Full protection secret class key has been deleted in shared prefs.");
        }
        return parseClassKey(string);
    }

    /**
     * Reads the Base64 "iv", "aad" and "encrypted_class_key" fields written by storeClassKey and
     * decrypts them with the master KEK. The keystore refuses that KEK while the device is locked,
     * and a KEK replaced since the write cannot decrypt the value; both cases surface as
     * KeyOperationException.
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
            Log.e(TAG, "Failed to parse full protection class key from SharedPreferences value");
            throw e;
        }
        SecretKey decryptKey = KeyUtils.loadKekFromKeystore("__sdp_full_protection_master_key__");
        byte[] result;
        try {
            result = AesGcm.decrypt(decryptKey, data, aad, iv);
        } catch (Exception e) {
            Log.e(TAG, "Failed to use full protection master kek to decrypt class key");
            throw new KeyOperationException(e);
        }
        return new SecretKeySpec(result, "AES");
    }

    /**
     * Wraps the given key, or 32 random bytes when secretKey is null, with a freshly generated
     * master KEK, a new 12-byte iv and a new 16-byte aad. The resulting JSON replaces
     * "sp_fp_class_key".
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
        // Always generates a new KEK and replaces the keystore entry, so only values wrapped after
        // this point, starting with the one written below, can be unwrapped.
        SecretKey encryptKey = generateMasterKek();
        byte[] result;
        try {
            result = AesGcm.encrypt(encryptKey, classKey, aad, iv);
        } catch (Exception e) {
            Log.e(TAG, "Failed to use full protection master key to encrypt class key");
            throw new KeyOperationException(e);
        }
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
        ed.putString("sp_fp_class_key", jsonObject.toString());
        ed.apply();
    }

    /**
     * Generates a 256-bit AES KEK in software and imports it into AndroidKeyStore under the
     * full-protection alias, limited to GCM with no padding and with caller-supplied IVs allowed.
     * The in-memory copy is returned for immediate wrapping, and any failure becomes
     * KeyOperationException.
     */
    private SecretKey generateMasterKek() throws KeyOperationException {
        try {
            LogUtils.d(TAG, "Begin to generate full protection master kek in AndroidKeyStore");
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
            keyGenerator.init(256);
            SecretKey kek = keyGenerator.generateKey();
            KeyProtection.Builder builder = new KeyProtection.Builder(
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT);
            builder.setBlockModes(KeyProperties.BLOCK_MODE_GCM);
            builder.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE);
            // The keystore permits use of this KEK only while the device is unlocked, which makes
            // getClassKey, protect and unprotect fail on a locked device.
            builder.setUnlockedDeviceRequired(true);
            builder.setRandomizedEncryptionRequired(false);
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            // setEntry replaces any existing entry stored under this alias.
            keyStore.setEntry(
                    "__sdp_full_protection_master_key__",
                    new KeyStore.SecretKeyEntry(kek),
                    builder.build());
            return kek;
        } catch (Exception e) {
            throw new KeyOperationException(
                    "Failed to generate full protection master kek in AndroidKeyStore", e);
        }
    }

    /**
     * Needs exactly three entries and reads "dek", "iv" and "aad"; only the count is checked.
     * Returns a new map holding only "encrypted_dek". Key lookup errors propagate as they are, and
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
     * Same three-entry rule as protect, reading "encrypted_dek", "iv" and "aad" and returning a
     * new map with "dek". The iv and aad must match those used by protect, and decryption errors
     * become CipherOperationException.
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
        return DataProtectionLevel.PROTECTION_LEVEL_FP;
    }

}
