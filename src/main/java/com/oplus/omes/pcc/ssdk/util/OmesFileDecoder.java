/*
 * Reads a packaged file and returns its decrypted contents. The header is checked against the
 * magic bytes and a SHA-256 checksum. The AES key is unwrapped with WbCipher, and the payload is
 * decrypted with AES-GCM. readFile handles file access and turns any failure into a null result,
 * while decryptData does the parsing and throws on malformed or tampered data.
 */
package com.oplus.omes.pcc.ssdk.util;

import android.text.TextUtils;
import android.util.Log;

import com.heytap.omas.wb.WbCipher;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class OmesFileDecoder {
    /**
     * Identifies the format, and every file must begin with these 8 bytes.
     */
    public static final byte[] magic = "OMES.001".getBytes();

    public OmesFileDecoder() {
    }

    public static byte[] readFile(String filePath) {
        byte[] decryptedData = null;
        if (TextUtils.isEmpty(filePath)) {
            return null;
        } else {
            try (FileInputStream fis = new FileInputStream(filePath);
                 BufferedInputStream bis = new BufferedInputStream(fis)) {
                // The buffer is sized by available(), and a short read raises an error so that
                // partial data never reaches the decryptor.
                int bufferSize = bis.available();
                byte[] buffer = new byte[bufferSize];
                int bytesRead = bis.read(buffer);
                if (bytesRead != bufferSize) {
                    throw new IOException("Read unexpected number of bytes, expected: " + bufferSize + ", but got: " + bytesRead);
                }

                decryptedData = decryptData(buffer);
            } catch (Exception e) {
                // Any I/O, format or crypto error is logged, and the method returns null.
                Log.e("", "readFile:" + e.getMessage());
            }

            return decryptedData;
        }
    }

    // Layout: magic, 8 bytes, SHA-256 checksum, 4-byte key length, wrapped key, 12-byte GCM IV, ciphertext
    public static byte[] decryptData(byte[] data) throws Exception {
        // The data must be longer than 92 bytes (8 magic plus 84) and start with the magic bytes.
        if (data.length <= magic.length + 84 || !Arrays.equals(Arrays.copyOfRange(data, 0, magic.length), magic)) {
            throw new Exception("None omes data");
        } else {
            byte[] checksum = new byte[32];
            System.arraycopy(data, magic.length + 8, checksum, 0, 32);
            byte[] checksum2 = new byte[32];
            // The stored checksum field is overwritten with zeros before hashing, so the digest
            // covers the whole buffer with that field blanked. This also changes the caller's
            // array.
            System.arraycopy(checksum2, 0, data, magic.length + 8, 32);
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(data);
            byte[] checksum3 = md.digest();
            if (!Arrays.equals(checksum, checksum3)) {
                throw new Exception("Omes file check failed!");
            } else {
                byte[] keySize1 = new byte[4];
                System.arraycopy(data, magic.length + 40, keySize1, 0, keySize1.length);
                // Big-endian 32-bit length of the wrapped key at offset 48. A negative or
                // oversized value makes the array allocation or copy throw.
                int keySize = keySize1[0] << 24 | (keySize1[1] & 255) << 16 | (keySize1[2] & 255) << 8 | keySize1[3] & 255;
                byte[] encryptedKey = new byte[keySize];
                System.arraycopy(data, magic.length + 44, encryptedKey, 0, encryptedKey.length);
                WbCipher wbCipher = WbCipher.getInstance();
                String encodeStr = new String(encryptedKey);
                // The wrapped key is decoded as a string in the platform charset and unwrapped by
                // WbCipher into the raw AES key bytes.
                byte[] value = wbCipher.decrypt(encodeStr);
                SecretKeySpec secretKeySpec = new SecretKeySpec(value, "AES");
                byte[] gcmIV = new byte[12];
                System.arraycopy(data, magic.length + 44 + encryptedKey.length, gcmIV, 0, gcmIV.length);
                // Everything after the 12-byte IV is ciphertext, with the 16-byte GCM tag at its
                // end as the 128-bit tag length implies.
                int cipherLength = data.length - (magic.length + 44 + encryptedKey.length + gcmIV.length);
                byte[] cipherData = new byte[cipherLength];
                System.arraycopy(data, magic.length + 44 + encryptedKey.length + gcmIV.length, cipherData, 0, cipherData.length);
                Cipher decryptCipher = Cipher.getInstance("AES/GCM/NoPadding");
                decryptCipher.init(Cipher.DECRYPT_MODE, secretKeySpec, new GCMParameterSpec(128, gcmIV));
                // doFinal checks the GCM tag and throws if the ciphertext or IV was altered.
                return decryptCipher.doFinal(cipherData);
            }
        }
    }
}
