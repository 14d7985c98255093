// Stand-in for the key-management SDK's service-based cipher (com.andes.crypto.scheme.ServiceBasedKMS).
// The key service is absent here, so the key is derived on the device from the configured public key
// and environment (SHA-256), and data is sealed with AES-256-GCM: encryption gives a random 12-byte
// IV followed by the ciphertext, decryption reads them back. Mode 1 encrypts, 2 decrypts (the
// javax.crypto.Cipher modes).
package com.andes.crypto.scheme;

import com.andes.crypto.entity.ConfigureEntity;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ServiceBasedKMS {
    private static final int IV_LENGTH = 12;
    private final SecretKeySpec mKey;

    public ServiceBasedKMS(ConfigureEntity config) {
        try {
            byte[] seed = (config.getEnvironment() + ":" + config.getPublicKey()).getBytes(StandardCharsets.UTF_8);
            mKey = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(seed), "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A stream of the input encrypted (mode 1) or decrypted (mode 2); associatedData, when given, is
     * authenticated with it.
     */
    public InputStream newEngineTransCipher(int mode, byte[] associatedData, InputStream input, boolean base64)
            throws IOException {
        InputStream in = base64 && mode == Cipher.DECRYPT_MODE ? java.util.Base64.getDecoder().wrap(input) : input;
        try {
            byte[] iv = new byte[IV_LENGTH];
            if (mode == Cipher.ENCRYPT_MODE) {
                new SecureRandom().nextBytes(iv);
            } else if (in.readNBytes(iv, 0, IV_LENGTH) != IV_LENGTH) {
                throw new IOException("input too short");
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(mode, mKey, new GCMParameterSpec(128, iv));
            if (associatedData != null) cipher.updateAAD(associatedData);
            InputStream out = new CipherInputStream(in, cipher);
            if (mode != Cipher.ENCRYPT_MODE) return out;
            out = new SequenceInputStream(new ByteArrayInputStream(iv), out);
            return base64 ? new ByteArrayInputStream(java.util.Base64.getEncoder().encode(out.readAllBytes())) : out;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }
}
