/*
 * Manages an EC P-256 class key pair used to wrap data encryption keys, where unwrapping needs
 * recent user authentication. Both halves are stored AES-GCM encrypted in one JSON string under
 * the preference key sp_ap_class_key. The private half is encrypted under an AndroidKeyStore
 * master key that requires authentication within 10 seconds. The public half is encrypted under
 * the common protection master key. protect derives a wrapping key by ECDH plus HKDF between a
 * fresh ephemeral pair and the class public key, and unprotect repeats that derivation with the
 * class private key. The constructor creates the master key and pair on first use, and backup and
 * restore move the pair under a caller-supplied RSA key.
 */
package com.oplus.sdp.keymanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyProperties;
import android.security.keystore.KeyProtection;
import android.util.Log;

import com.oplus.sdp.crypto.AesGcm;
import com.oplus.sdp.crypto.EcdhHkdf;
import com.oplus.sdp.crypto2.DataProtector;
import com.oplus.sdp.crypto3.Base64Utils;
import com.oplus.sdp.crypto3.KeyUtils;
import com.oplus.sdp.exception.CipherOperationException;
import com.oplus.sdp.exception.KeyOperationException;
import com.oplus.sdp.utils.DataProtectionLevel;
import com.oplus.sdp.utils.LogUtils;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECGenParameterSpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

class AuthenticationProtectionKeyManager implements DataProtector, BackupableKeyManager {
    private static final String TAG = "AuthenticationProtectionKeyManager";

    /**
     * Used to open ProtectionPrefs when the class key is missing, and to build a
     * CommonProtectionKeyManager when the common master key is absent.
     */
    private final Context context;

    /**
     * Encrypts the class key pair and stores it in the given preferences;
     * a new pair is generated when none is given.
     */
    private void storeKeyPair(SharedPreferences sp, KeyPair decodeKeyPair)
            throws KeyOperationException, JSONException {
        // Each call draws a fresh 16-byte AAD and 12-byte IV, the usual GCM nonce length, so no IV
        // is reused under a newly created master key.
        KeyPair keyPair = decodeKeyPair;
        byte[] priv_aad = new byte[16];
        byte[] priv_iv = new byte[12];

        SecureRandom random = new SecureRandom();
        random.nextBytes(priv_aad);
        random.nextBytes(priv_iv);

        // Only a null argument generates a new pair; restoreClassKey passes a pair decoded from
        // the backup, so the same class key survives a restore.
        if (keyPair == null) {
            keyPair = generateKeyPair();
        }

        // the new master key can only be used after user authentication
        SecretKey masterKek = createMasterKey();

        // createMasterKey also replaces any keystore entry under the same alias, so a private key
        // stored under the previous master key can no longer be decrypted; that is why the pair is
        // always re-encrypted here.
        byte[] encryptedPrivateKey = null;
        try {
            // Encrypts with the in-memory key returned by createMasterKey, not with a copy loaded
            // back from the keystore.
            encryptedPrivateKey = AesGcm.encrypt(masterKek,
                    keyPair.getPrivate().getEncoded(), priv_aad,
                    priv_iv);
        } catch (Exception e) {
            Log.e(TAG, "Failed to use authentication protection master key to encrypt class key");
            throw new KeyOperationException(e);
        }

        // The IV, AAD and ciphertext are Base64 strings; decryptPrivateKey reads these same three
        // field names.
        JSONObject json = new JSONObject();
        try {
            json.put("priv_iv", Base64Utils.encode(priv_iv));
            json.put("priv_aad", Base64Utils.encode(priv_aad));
            json.put("encrypted_priv_key", Base64Utils.encode(encryptedPrivateKey));
        } catch (JSONException e) {
            Log.e(TAG, "Failed to construct json object");
            throw e;
        }

        // The public half gets its own IV and AAD, drawn from the same SecureRandom.
        byte[] pub_aad = new byte[16];
        byte[] pub_iv = new byte[12];
        random.nextBytes(pub_aad);
        random.nextBytes(pub_iv);
        // The public half is bound to the common protection master key, not the
        // authentication-bound one, so getPublicKey and protect never touch the
        // authentication-bound key.
        SecretKey commonProtectionMasterKey = KeyUtils.loadKekFromKeystore("__sdp_common_protection_master_key__");
        if (commonProtectionMasterKey == null) {
            // constructing the common protection manager sets up its master key
            new CommonProtectionKeyManager(context);
            commonProtectionMasterKey = KeyUtils.loadKekFromKeystore("__sdp_common_protection_master_key__");
        }

        byte[] encryptedPublicKey = null;
        try {
            encryptedPublicKey = AesGcm.encrypt(commonProtectionMasterKey,
                    keyPair.getPublic().getEncoded(), pub_aad,
                    pub_iv);
        } catch (Exception e) {
            Log.e(TAG, "Failed to use authentication protection master key to encrypt class key");
            throw new KeyOperationException(e);
        }

        try {
            json.put("pub_iv", Base64Utils.encode(pub_iv));
            json.put("pub_aad", Base64Utils.encode(pub_aad));
            json.put("encrypted_pub_key", Base64Utils.encode(encryptedPublicKey));
        } catch (JSONException e) {
            Log.e(TAG, "Failed to construct json object");
            throw e;
        }

        // Both halves sit in one preference value, so a later write replaces the whole pair. apply
        // updates the in-memory preferences at once, so a getString right after this call sees the
        // new value even though the disk write is asynchronous.
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("sp_ap_class_key", json.toString());
        editor.apply();
    }

    /**
     * Serves both as the class pair generator and as the per-call ephemeral pair generator in
     * protect; any provider or curve failure is wrapped in KeyOperationException.
     */
    private KeyPair generateKeyPair() throws KeyOperationException {
        KeyPair keyPair = null;
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            ECGenParameterSpec ecSpec = new ECGenParameterSpec("secp256r1");
            generator.initialize(ecSpec);
            keyPair = generator.generateKeyPair();
        } catch (Exception e) {
            throw new KeyOperationException("Failed to generate read protection ec class key pair.", e);
        }

        return keyPair;
    }

    /**
     * Takes the whole JSON string and uses only the pub_* fields. A parse failure is rethrown as
     * JSONException, a missing common master key gives KeyOperationException, and a failed GCM
     * check also becomes KeyOperationException.
     */
    private PublicKey decryptPublicKey(String publicKey) throws KeyOperationException, JSONException {
        byte[] iv = null;
        byte[] aad = null;
        byte[] encryptedKey = null;
        try {
            JSONObject json = new JSONObject(publicKey);
            iv = Base64Utils.decode(json.getString("pub_iv"));
            aad = Base64Utils.decode(json.getString("pub_aad"));
            encryptedKey = Base64Utils.decode(json.getString("encrypted_pub_key"));
        } catch (JSONException e) {
            Log.e(TAG, "Failed to parse authentication protection class key from SharedPreferences value");
            throw e;
        }

        SecretKey masterKEK = KeyUtils.loadKekFromKeystore("__sdp_common_protection_master_key__");
        Log.d(TAG, "masterKEK == null ? " + (masterKEK == null));
        if (masterKEK == null) {
            throw new KeyOperationException("Failed to get master kek from android keystore!");
        }
        byte[] key = null;
        try {
            key = AesGcm.decrypt(masterKEK,
                    encryptedKey, aad,
                    iv);
        } catch (Exception e) {
            Log.e(TAG, "Failed to use common protection master key to decrypt public class key");
            throw new KeyOperationException(e);
        }

        // The decrypted bytes are the encoding that storeKeyPair took from
        // getPublic().getEncoded().
        return KeyUtils.parsePublicKey(key);
    }

    /**
     * If the class key is missing, the pair is created under a class-wide lock, with a second
     * check inside the lock so concurrent instances do not each generate and overwrite a pair.
     * Creation writes to the ProtectionPrefs store while the read uses the argument; the callers
     * in this file pass that same store.
     */
    public PublicKey getPublicKey(SharedPreferences preferences) throws KeyOperationException, JSONException {
        if (!preferences.contains("sp_ap_class_key")) {
            synchronized (AuthenticationProtectionKeyManager.class) {
                ProtectionPrefs protectionPrefs = new ProtectionPrefs(context);
                if (!protectionPrefs.getPreferences().contains("sp_ap_class_key")) {
                    storeKeyPair(protectionPrefs.getPreferences(), null);
                }
            }
        }
        String encryptPublicKey = preferences.getString("sp_ap_class_key", "");
        // The empty default covers a value that is still missing after the creation step, or one
        // stored as an empty string.
        if (encryptPublicKey.equals("")) {
            throw new KeyOperationException("Authentication protection public class key has been deleted in shared prefs.");
        }
        return decryptPublicKey(encryptPublicKey);
    }

    /**
     * Expects exactly four entries: encrypted_dek, iv and aad, plus temp_ec_pub_key from protect's
     * output. Only the entry count is checked, so a wrongly named key yields a null array further
     * on.
     */
    @Override
    public Map<String, byte[]> unprotect(Context context, Map<String, byte[]> inputs) throws CipherOperationException, JSONException, KeyOperationException {
        if (inputs.size() != 4) {
            throw new CipherOperationException("The input map size is wrong, the expected size is 4 but actual is " + inputs.size());
        }

        byte[] encryptedDEK = inputs.get("encrypted_dek");
        byte[] iv = inputs.get("iv");
        byte[] aad = inputs.get("aad");
        byte[] ephemeralECPubKey = inputs.get("temp_ec_pub_key");

        // Reading the private key decrypts it under the authentication-bound master key; if the
        // keystore refuses, for example because no authentication happened in the last 10 seconds,
        // this throws KeyOperationException before any DEK work.
        PrivateKey privateKey = getPrivateKey(new ProtectionPrefs(context).getPreferences());

        PublicKey publicKey = KeyUtils.parsePublicKey(ephemeralECPubKey);

        // ECDH of the class private key with the ephemeral public key gives the same secret that
        // protect derived from the ephemeral private key and the class public key, so both sides
        // build the same AES wrapping key.
        byte[] sharedSecret = EcdhHkdf.deriveKey((ECPrivateKey) privateKey, publicKey);
        SecretKeySpec wrapperKey = new SecretKeySpec(sharedSecret, "AES");
        byte[] rawDEK = null;
        try {
            rawDEK = AesGcm.decrypt(wrapperKey, encryptedDEK, aad, iv);
        } catch (Exception e) {
            throw new CipherOperationException(e);
        }
        // The output map holds only the unwrapped DEK under the key dek.
        Map<String, byte[]> outputs = new HashMap<>();
        outputs.put("dek", rawDEK);
        return outputs;
    }

    /**
     * Mirror of decryptPublicKey for the priv_* fields, decrypting under the authentication-bound
     * master key.
     */
    private PrivateKey decryptPrivateKey(String encryptPrivateKey) throws KeyOperationException, JSONException {
        byte[] iv = null;
        byte[] aad = null;
        byte[] encryptedKey = null;
        try {
            JSONObject json = new JSONObject(encryptPrivateKey);
            iv = Base64Utils.decode(json.getString("priv_iv"));
            aad = Base64Utils.decode(json.getString("priv_aad"));
            encryptedKey = Base64Utils.decode(json.getString("encrypted_priv_key"));
        } catch (JSONException e) {
            Log.e(TAG, "Failed to parse authentication protection class key from SharedPreferences value");
            throw e;
        }

        // A null result from the keystore is not checked here; the decrypt step below then fails
        // and is reported as KeyOperationException.
        SecretKey masterKEK = KeyUtils.loadKekFromKeystore("__sdp_authentication_protection_master_key__");
        byte[] key = null;
        try {
            key = AesGcm.decrypt(masterKEK,
                    encryptedKey, aad,
                    iv);
        } catch (Exception e) {
            Log.e(TAG, "Failed to use authentication protection master key to decrypt class key");
            throw new KeyOperationException(e);
        }

        return KeyUtils.parsePrivateKey(key);
    }

    /**
     * Same lazy creation and double-checked locking as getPublicKey; both read the same JSON
     * value, so creation from either method serves the other.
     */
    public PrivateKey getPrivateKey(SharedPreferences preferences) throws KeyOperationException, JSONException {
        if (!preferences.contains("sp_ap_class_key")) {
            synchronized (AuthenticationProtectionKeyManager.class) {
                ProtectionPrefs protectionPrefs = new ProtectionPrefs(context);
                if (!protectionPrefs.getPreferences().contains("sp_ap_class_key")) {
                    storeKeyPair(protectionPrefs.getPreferences(), null);
                }
            }
        }
        String encryptPrivateKey = preferences.getString("sp_ap_class_key", "");
        if (encryptPrivateKey.equals("")) {
            throw new KeyOperationException("Authentication protection private class key has been deleted in shared prefs.");
        }
        return decryptPrivateKey(encryptPrivateKey);
    }

    /**
     * Expects exactly three entries: dek, iv and aad. The caller supplies the IV and AAD and must
     * keep them, because unprotect needs them again alongside this method's two outputs.
     */
    @Override
    public Map<String, byte[]> protect(Context context, Map<String, byte[]> inputs) throws JSONException, KeyOperationException, CipherOperationException {
        if (inputs.size() != 3) {
            throw new CipherOperationException("The input map size is wrong, the expected size is 3 but actual is " + inputs.size());
        }

        byte[] rawDEK = inputs.get("dek");
        byte[] iv = inputs.get("iv");
        byte[] aad = inputs.get("aad");

        PublicKey authenticationProtectionPublicKey = getPublicKey((new ProtectionPrefs(context)).getPreferences());

        // A new ephemeral pair on every call gives every wrapped DEK its own wrapping key, even
        // when the same IV is passed twice.
        KeyPair tempKeyPair = generateKeyPair();

        byte[] sharedSecret = EcdhHkdf.deriveKey((ECPrivateKey) tempKeyPair.getPrivate(), authenticationProtectionPublicKey);
        SecretKeySpec wrapperKey = new SecretKeySpec(sharedSecret, "AES");
        byte[] encryptedDEK = null;
        try {
            encryptedDEK = AesGcm.encrypt(wrapperKey, rawDEK, aad, iv);
        } catch (Exception e) {
            throw new CipherOperationException(e);
        }
        Map<String, byte[]> outputs = new HashMap<>();
        outputs.put("encrypted_dek", encryptedDEK);
        // The ephemeral public key goes out in its standard encoded form, which unprotect parses
        // with KeyUtils.parsePublicKey.
        outputs.put("temp_ec_pub_key", tempKeyPair.getPublic().getEncoded());
        return outputs;
    }

    @Override
    public DataProtectionLevel getProtectionLevel() {
        return DataProtectionLevel.PROTECTION_LEVEL_AP;
    }

    /**
     * Each key half is encrypted separately with RSA-OAEP under the backup key. Any failure,
     * including a refused private-key decryption, is caught and reported as false.
     */
    @Override
    public boolean backupClassKey(Context context, PublicKey rsaPublicKey) {
        ProtectionPrefs protectionPrefs = new ProtectionPrefs(context);
        SharedPreferences preferences = protectionPrefs.getPreferences();
        // Mode 0 is Context.MODE_PRIVATE; backups go to a preference file separate from the live
        // class keys.
        SharedPreferences backup_preference = context.getSharedPreferences("__bak_oplus_data_protect", 0);
        try {
            Cipher cipher = Cipher.getInstance("RSA/None/OAEPPadding");
            cipher.init(Cipher.ENCRYPT_MODE, rsaPublicKey);

            // Encrypt the class key pair with the backup RSA key
            PublicKey publicKey = getPublicKey(preferences);
            // Fetching the private key needs the authentication-bound master key, so a backup
            // depends on a recent user authentication.
            PrivateKey privateKey = getPrivateKey(preferences);
            byte[] encryptedPublicKey = cipher.doFinal(publicKey.getEncoded());
            byte[] encryptedPrivateKey = cipher.doFinal(privateKey.getEncoded());

            SharedPreferences.Editor editor = backup_preference.edit();
            editor.putString("backup_ap_public_key", Base64Utils.encode(encryptedPublicKey));
            editor.putString("backup_ap_private_key", Base64Utils.encode(encryptedPrivateKey));
            editor.apply();

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Missing backup entries count as success, so a device that never backed up this key does not
     * fail the whole restore chain.
     */
    @Override
    public boolean restoreClassKey(Context context, PrivateKey rsaPrivateKey) {
        ProtectionPrefs protectionPrefs = new ProtectionPrefs(context);
        SharedPreferences preferences = protectionPrefs.getPreferences();
        SharedPreferences backup_preferences = context.getSharedPreferences("__bak_oplus_data_protect", 0);
        String BAK_AP_public_key = backup_preferences.getString("backup_ap_public_key", "");
        String BAK_AP_private_key = backup_preferences.getString("backup_ap_private_key", "");
        if (BAK_AP_private_key.equals("") || BAK_AP_public_key.equals("")) {
            Log.e(TAG, "__bak_oplus_data_protect not contain encrypted authentication protection class key. No need to restore.");
            return true;
        }

        PublicKey ap_public_key = null;
        PrivateKey ap_private_key = null;
        try {
            Cipher cipher = Cipher.getInstance("RSA/None/OAEPPadding");
            // The same RSA-OAEP transformation as backupClassKey is required, or decryption fails.
            cipher.init(Cipher.DECRYPT_MODE, rsaPrivateKey);
            // Decrypt the backed-up class key pair
            byte[] decrypt_ap_public_key = cipher.doFinal(Base64Utils.decode(BAK_AP_public_key));
            byte[] decrypt_ap_private_key = cipher.doFinal(Base64Utils.decode(BAK_AP_private_key));

            ap_public_key = KeyUtils.parsePublicKey(decrypt_ap_public_key);
            ap_private_key = KeyUtils.parsePrivateKey(decrypt_ap_private_key);
            KeyPair ap_keypair = new KeyPair(ap_public_key, ap_private_key);
            // storeKeyPair creates a new master key and re-encrypts the restored pair under it,
            // replacing the current value of sp_ap_class_key. The class lock keeps it from racing
            // with lazy creation in getPublicKey or getPrivateKey.
            synchronized (AuthenticationProtectionKeyManager.class) {
                storeKeyPair(preferences, ap_keypair);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        // Reached only when parsing returned null without throwing.
        if (ap_public_key == null || ap_private_key == null) {
            Log.e(TAG, "Failed to transform authentication protection class key.");
            return false;
        }
        return true;
    }

    /**
     * Creation is keyed on the master key alone. If it is missing, a new pair is generated and
     * stored, overwriting any pair already in preferences, since that pair could no longer be
     * decrypted anyway.
     */
    public AuthenticationProtectionKeyManager(Context context) throws KeyOperationException, JSONException {
        this.context = context;
        if (!isMasterKeyReady()) {
            synchronized (AuthenticationProtectionKeyManager.class) {
                if (!isMasterKeyReady()) {
                    LogUtils.d(TAG, "Authentication protection master kek have not been initial!");
                    ProtectionPrefs protectionPrefs = new ProtectionPrefs(context);
                    storeKeyPair(protectionPrefs.getPreferences(), null);
                }
            }
        }
    }

    /**
     * An AES-256 key is generated in software and then imported under KeyProtection: GCM, no
     * padding, user authentication required with a 10 second validity window. Randomized
     * encryption is turned off so the keystore accepts the caller-chosen IVs from storeKeyPair's
     * stored JSON.
     */
    private SecretKey createMasterKey() throws KeyOperationException {
        SecretKey key;

        try {
            LogUtils.d(TAG, "Begin to generate authentication protection master kek in AndroidKeyStore");
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
            keyGenerator.init(256);

            key = keyGenerator.generateKey();
            KeyProtection.Builder builder = new KeyProtection.Builder(KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT);
            builder.setBlockModes(KeyProperties.BLOCK_MODE_GCM);
            builder.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE);
            builder.setUserAuthenticationRequired(true);
            builder.setUserAuthenticationValidityDurationSeconds(10);
            builder.setRandomizedEncryptionRequired(false);

            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // A KeyStore must be loaded before setEntry; for AndroidKeyStore the parameter is
            // null.
            keyStore.load(null);
            keyStore.setEntry("__sdp_authentication_protection_master_key__",
                    new KeyStore.SecretKeyEntry(key),
                    builder.build());
        } catch (Exception e) {
            String msg = "Failed to generate authentication protection master kek in AndroidKeyStore";
            throw new KeyOperationException(msg, e);
        }

        return key;
    }

    /**
     * Only checks that the alias resolves to a key, not that the key is currently usable without
     * authentication.
     */
    public boolean isMasterKeyReady() throws KeyOperationException {
        LogUtils.d(TAG, "AuthenticationProtectionKeyManager init");
        SecretKey masterKEK = KeyUtils.loadKekFromKeystore("__sdp_authentication_protection_master_key__");
        if (masterKEK != null) {
            return true;
        } else {
            return false;
        }
    }
}
