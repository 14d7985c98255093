/*
 * Converts plain files to and from a fixed format: a 206-byte header followed by the file body,
 * which is AES-CTR encrypted unless the protection level is NP. createEncryptCipher writes the
 * header into a RandomAccessFile and returns the cipher for the body. encryptFile and
 * reencryptFile stream the source through that cipher into a hidden cache file, then swap it in
 * for the original through a backup rename. For reading, readHeader, unwrapFileKeys and
 * createAesCtrCipher turn a header back into a body cipher. updateHeaderProtectionLevel re-wraps
 * the stored data key in place, and all state is passed through arguments and constants.
 */
package com.oplus.sdp.file;

import android.content.Context;
import android.system.ErrnoException;
import android.system.Os;

import com.oplus.sdp.crypto3.SecurityLevelValidator;
import com.oplus.sdp.exception.CipherOperationException;
import com.oplus.sdp.keymanager.KeyManagerFactory;
import com.oplus.sdp.crypto2.DataProtector;
import com.oplus.sdp.utils.DataProtectionLevel;
import com.oplus.sdp.utils.DataSecurityLevel;
import com.oplus.sdp.utils.LogUtils;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.NullCipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Holds only static helpers and constants, so the methods share no mutable state between calls.
 */
class SensitiveFileUtils {
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
    private static final String TAG = "SensitiveFileUtils";
    /**
     * The original file is renamed to its own path plus this suffix while the new file replaces
     * it. The backup is removed once the swap succeeds.
     */
    private static final String BACKUP_POSTFIX = "._sdp_bak_";
    /**
     * The cache is named "." + name + this suffix in the source's directory, so it is hidden and
     * each renameTo stays within that directory.
     */
    private static final String CACHE_POSTFIX = ".sdp_cache";

    /**
     * Accepts null and swallows close failures, so the catch blocks can release every handle and
     * still rethrow the first exception.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
            // Nothing more to do; the original failure is rethrown by the caller.
        }
    }

    /**
     * Returns 2 when the level pair fails validation, 0 when SdpEncryptedFile reads a security
     * level from the file, and -1 otherwise. Levels are checked before the file, so an invalid
     * pair returns 2 even for a missing file.
     */
    public static int getFileEncryptionStatus(File file, DataSecurityLevel securityLevel,
                                              DataProtectionLevel protectionLevel) throws IOException {
        try {
            SecurityLevelValidator.validate(securityLevel, protectionLevel);
        } catch (CipherOperationException e) {
            LogUtils.e(TAG, "File info check failed. Error message: " + e.getMessage());
            return 2;
        }
        if (!file.exists() || file.isFile() == false) {
            throw new FileNotFoundException(file.getName() + " not found or is not a regular file.");
        }

        DataSecurityLevel encryptedFileLevel = SdpEncryptedFile.getDataSecurityLevel(file);

        if (encryptedFileLevel != null) {
            return 0;
        }

        return -1;
    }

    /**
     * Used for NP files: only the level tag and the "0001" version are written, and the key fields
     * are left unwritten.
     */
    public static Cipher writePlainHeader(
            Context context,
            DataProtectionLevel protectionLevel,
            DataSecurityLevel securityLevel,
            RandomAccessFile raf) throws IOException {
        String fileLevel =
                String.format(
                        "valbeRen_%s_%s_File\0", protectionLevel.getLevel(), securityLevel.getLevel());

        raf.seek(0);
        raf.write(fileLevel.getBytes(StandardCharsets.UTF_8), 0, 19);
        raf.write(
                "0001".getBytes(StandardCharsets.UTF_8),
                0,
                4);
        // Moves past the reserved key fields so the body starts at offset 206, the same place as
        // in encrypted files.
        raf.seek(206);

        // NullCipher passes bytes through unchanged, so the body is stored as plaintext.
        return new NullCipher();
    }

    /**
     * Flag 0 makes setxattr create or replace the attribute. Failures surface as ErrnoException,
     * which the callers only log.
     */
    public static void setSecurityLevelXattr(File file, DataSecurityLevel securityLevel)
            throws ErrnoException {

            Os.setxattr(
                    file.getAbsolutePath(),
                    "user.securitylevel",
                    securityLevel.getLevel().getBytes(StandardCharsets.UTF_8),
                    0);
    }

    /**
     * Writes the full 206-byte header and leaves the file pointer where the body begins. The
     * returned cipher must then encrypt the body written from that position. NP is delegated to
     * writePlainHeader.
     */
    public static Cipher createEncryptCipher(
            Context context,
            DataProtectionLevel protectionLevel,
            DataSecurityLevel securityLevel,
            RandomAccessFile raf)
            throws IOException {
        if (protectionLevel == DataProtectionLevel.PROTECTION_LEVEL_NP) {
            return writePlainHeader(context, protectionLevel, securityLevel, raf);
        }

        // The 32-byte key is the AES-256 data key. The 12-byte and 16-byte values go to the
        // protector as "iv" and "aad" together with it, and the last 16 bytes become the CTR IV
        // for the body.
        byte[] fileDataIv = new byte[12];
        byte[] headerDigest = new byte[16];
        byte[] FileDataKey = new byte[32];
        byte[] headerIv = new byte[16];
        SecureRandom secureRandom = new SecureRandom();
        secureRandom.nextBytes(fileDataIv);
        secureRandom.nextBytes(headerDigest);
        secureRandom.nextBytes(FileDataKey);
        secureRandom.nextBytes(headerIv);

        try {
            DataProtector protector = KeyManagerFactory.create(context, protectionLevel);
            // The protector reports the level it actually applies; the tag and the temp-key branch
            // below use that level, not the requested one.
            DataProtectionLevel nextLevel = protector.getProtectionLevel();

            Map<String, byte[]> headerKeys = new HashMap<>();
            headerKeys.put("dek", FileDataKey);
            headerKeys.put("iv", fileDataIv);
            headerKeys.put("aad", headerDigest);
            Map<String, byte[]> encryptedKeys = protector.protect(context, headerKeys);
            String fileLevel =
                    String.format(
                            "valbeRen_%s_%s_File\0", nextLevel.getLevel(), securityLevel.getLevel());

            // Header layout: level tag, version, iv, aad, encrypted dek, temp EC public key, data iv
            raf.seek(0);
            // The tag is exactly 19 bytes when both levels are two characters: "valbeRen_" (8) +
            // protection level (2) + "_" (1) + security level (2) + "_File\0" (6). Readers take
            // the protection level from offset 8 and the security level from offset 11.
            raf.write(fileLevel.getBytes(StandardCharsets.UTF_8), 0, 19);
            raf.write(
                    "0001".getBytes(StandardCharsets.UTF_8),
                    0,
                    4);

            // Offsets: tag 0-18, version 19-22, this iv 23-34, aad 35-50, encrypted key 51-98,
            // temp key 99-189, body IV 190-205. updateHeaderProtectionLevel patches fields by
            // these offsets.
            raf.write(fileDataIv, 0, 12);
            raf.write(headerDigest, 0, 16);
            byte[] encryptedKey = encryptedKeys.get("encrypted_dek");
            raf.write(encryptedKey, 0, 48);
            // Only AP and RP produce a temporary EC public key. FP and CP write 91 zero bytes so
            // the body IV still lands at offset 190.
            if (DataProtectionLevel.PROTECTION_LEVEL_AP == nextLevel
                    || DataProtectionLevel.PROTECTION_LEVEL_RP == nextLevel) {
                byte[] tempKey = encryptedKeys.get("temp_ec_pub_key");
                raf.write(tempKey, 0, 91);
            } else if (DataProtectionLevel.PROTECTION_LEVEL_FP == nextLevel
                    || DataProtectionLevel.PROTECTION_LEVEL_CP == nextLevel) {
                byte[] tempKey = new byte[91];
                raf.write(tempKey, 0, 91);
            }
            // After this write the pointer is at 19+4+12+16+48+91+16 = 206.
            raf.write(headerIv, 0, 16);

            SecretKeySpec fileDataKey =
                    new SecretKeySpec(FileDataKey, "AES");
            IvParameterSpec headerIV = new IvParameterSpec(headerIv);
            // CTR with no padding keeps the ciphertext the same length as the plaintext, so the
            // body length equals the source length.
            Cipher sdpHeaderCipher = Cipher.getInstance("AES/CTR/NoPadding");
            sdpHeaderCipher.init(Cipher.ENCRYPT_MODE, fileDataKey, headerIV);

            return sdpHeaderCipher;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * Like encryptFile, but the source's first 206 bytes are skipped and only the body after them
     * is encrypted. updateHeaderProtectionLevel calls it for NP sources, whose body is plaintext.
     * Returns 1 on success.
     */
    public static int reencryptFile(
            Context context,
            DataProtectionLevel protectionLevel,
            DataSecurityLevel securityLevel,
            File file)
            throws IOException {
        File cacheFile =
                new File(
                        file.getParent() + File.separator + "." + file.getName() + CACHE_POSTFIX);
        // A leftover cache file from an earlier run is reused rather than recreated.
        if (!cacheFile.exists()) {
            cacheFile.createNewFile();
        }
        // The attribute is set before any content is written. A failure is only logged and does
        // not stop encryption.
        try {
            SensitiveFileUtils.setSecurityLevelXattr(cacheFile, securityLevel);
        } catch (ErrnoException e) {
            LogUtils.d(TAG, "Set data security level to file extended attributes failed. Failed message: " + e.getMessage());
        }
        RandomAccessFile raf = null;
        OutputStream encryptedStream = null;
        InputStream inputStream = null;
        try {
            raf = new RandomAccessFile(cacheFile, "rw");
            Cipher sdpHeaderCipher =
                    SensitiveFileUtils.createEncryptCipher(context, protectionLevel, securityLevel, raf);
            encryptedStream = SdpStreamUtils.createOutputStream(raf, sdpHeaderCipher);
            inputStream = new FileInputStream(file);
            BufferedInputStream bis = new BufferedInputStream(inputStream);
            // A source shorter than 206 bytes gives a short skip and fails before anything is
            // copied.
            long real_skip = bis.skip(206);
            if (real_skip != 206) {
                raf.close();
                throw new IOException("Failed to skip file header");
            }
            byte[] buffer = new byte[4096];
            int length = 0;
            // Copies in 4096-byte chunks until end of stream; each chunk passes through the header
            // cipher on its way to the cache file.
            while ((length = bis.read(buffer)) != -1) {
                encryptedStream.write(buffer, 0, length);
            }
            encryptedStream.flush();
            encryptedStream.close();
            bis.close();
            inputStream.close();
        } catch (Exception e) {
            LogUtils.e(TAG, "Failed to encrypt file. Error message: " + e.getMessage());
            closeQuietly(encryptedStream);
            closeQuietly(raf);
            closeQuietly(inputStream);
            // Removes the partial cache so a failed run leaves the original file untouched.
            cacheFile.delete();
            throw e;
        }
        // Swap order: clear the old backup, move the original to the backup, move the cache to the
        // original name. The original exists under one of the two names at every step.
        File backupFile = new File(file.getAbsoluteFile() + BACKUP_POSTFIX);
        if (backupFile.exists()) {
            boolean isDelete = backupFile.delete();
            if (isDelete == false) {
                throw new IOException("Failed to delete exist backup file!");
            }
        }
        boolean isRename = file.renameTo(backupFile);
        if (isRename == false) {
            throw new IOException("Failed to backup file!");
        }
        isRename = cacheFile.renameTo(file);
        if (isRename == false) {
            // Restores the original from the backup when the cache cannot take its name.
            backupFile.renameTo(file);
            cacheFile.delete();
            throw new IOException("Failed to backup file!");
        }
        // The return value of the backup delete is not checked, so a leftover backup does not fail
        // the call.
        backupFile.delete();
        return 1;
    }


    /**
     * Returns null when the file cannot be opened or read. readHeader does not check length, so a
     * short file yields a header padded with zeros.
     */
    public static DataSecurityLevel getDataSecurityLevel(File file) {
        byte[] header;
        try {
            RandomAccessFile raf = new RandomAccessFile(file, "r");
            header = SensitiveFileUtils.readHeader(raf);
            raf.close();
        } catch (IOException e) {
            LogUtils.e(TAG, "Failed to get data protection level form file. Error message: " + e.getMessage());
            return null;
        }
        byte[] levelBytes = SdpHeaderUtils.getLevelHeader(header);
        // The security level is the two characters at offset 11 of the level header; a value
        // fromLevel does not recognise is passed back as it returns it.
        String levelHeader = new String(levelBytes, 11, 2, StandardCharsets.UTF_8);
        LogUtils.d(TAG, "Get data security level from file!");
        return DataSecurityLevel.fromLevel(levelHeader);
    }

    /**
     * Encrypts the whole source from its first byte, so the input is expected to be a plain file
     * without an SDP header. Returns 0 on success, and 1 from reencryptFile tells the paths apart.
     */
    public static int encryptFile(
            Context context,
            File file,
            DataSecurityLevel securityLevel,
            DataProtectionLevel protectionLevel)
            throws IOException {
        File cacheFile =
                new File(
                        file.getParent() + File.separator + "." + file.getName() + CACHE_POSTFIX);
        if (!cacheFile.exists()) {
            cacheFile.createNewFile();
        }
        try {
            SensitiveFileUtils.setSecurityLevelXattr(cacheFile, securityLevel);
        } catch (ErrnoException e) {
            LogUtils.d(TAG, "Set data security level to file extended attributes failed. Failed message: " + e.getMessage());
        }
        RandomAccessFile raf = null;
        OutputStream encryptedStream = null;
        InputStream inputStream = null;
        try {
            raf = new RandomAccessFile(cacheFile, "rw");
            Cipher sdpHeaderCipher =
                    SensitiveFileUtils.createEncryptCipher(context, protectionLevel, securityLevel, raf);
            encryptedStream = SdpStreamUtils.createOutputStream(raf, sdpHeaderCipher);
            inputStream = new FileInputStream(file);
            BufferedInputStream bis = new BufferedInputStream(inputStream);
            byte[] buffer = new byte[4096];
            int length = 0;
            while ((length = bis.read(buffer)) != -1) {
                encryptedStream.write(buffer, 0, length);
            }
            encryptedStream.flush();
            encryptedStream.close();
            bis.close();
            inputStream.close();
        } catch (Exception e) {
            LogUtils.e(TAG, "Failed to encrypt file. Error message: " + e.getMessage());
            closeQuietly(encryptedStream);
            closeQuietly(raf);
            closeQuietly(inputStream);
            cacheFile.delete();
            throw e;
        }
        File backupFile = new File(file.getAbsoluteFile() + BACKUP_POSTFIX);
        if (backupFile.exists()) {
            boolean isDelete = backupFile.delete();
            if (isDelete == false) {
                throw new IOException("Failed to delete exist backup file!");
            }
        }
        boolean isRename = file.renameTo(backupFile);
        if (isRename == false) {
            throw new IOException("Failed to backup file!");
        }
        isRename = cacheFile.renameTo(file);
        if (isRename == false) {
            backupFile.renameTo(file);
            cacheFile.delete();
            throw new IOException("Failed to backup file!");
        }
        backupFile.delete();

        return 0;
    }


    /**
     * Changes a file's protection level and writes the given security level into its tag. For
     * encrypted sources only the header is rewritten and the body is left as it is. Returns 1, or
     * the result of reencryptFile.
     */
    public static int updateHeaderProtectionLevel(
            Context context,
            DataProtectionLevel protectionLevel,
            DataSecurityLevel securityLevel,
            File file)
            throws IOException {
        RandomAccessFile raf = new RandomAccessFile(file, "rw");
        byte[] header = new byte[206];
        int headerLen = raf.read(header);
        if (headerLen != 206) {
            raf.close();
            throw new IOException("Failed to parse sdp file header!");
        }
        byte[] inputLevelBytes = SdpHeaderUtils.getLevelHeader(header);
        String inputProtectionLevel =
                new String(inputLevelBytes, 8, 2, StandardCharsets.UTF_8);

        DataProtectionLevel inputProtectLevel = DataProtectionLevel.fromLevel(inputProtectionLevel);
        // Cases: NP target with a non-NP source is refused. An NP source, including NP to NP,
        // rebuilds the whole file through reencryptFile. Any other pair re-wraps the key below.
        if (protectionLevel == DataProtectionLevel.PROTECTION_LEVEL_NP
                && inputProtectLevel != DataProtectionLevel.PROTECTION_LEVEL_NP) {
            raf.close();
            throw new IOException("Can not downgrade protection level to NP");
        } else if (inputProtectLevel == DataProtectionLevel.PROTECTION_LEVEL_NP) {
            raf.close();
            return SensitiveFileUtils.reencryptFile(
                    context, protectionLevel, securityLevel, file);
        }

        Map<String, byte[]> fileKeys;
        try {
            // Unwraps with the level read from the header, not the requested one, so the current
            // key manager must still be able to open the key.
            fileKeys = unwrapFileKeys(context, header);
        } catch (IOException e) {
            raf.close();
            throw e;
        }
        if (fileKeys == null) {
            raf.close();
            throw new IOException("Failed to parse sdp file header");
        }
        // The same iv and aad header fields are passed again under the same map keys, so those
        // header bytes stay unchanged.
        byte[] fileDiv = SdpHeaderUtils.getNonce(header);
        byte[] digest = SdpHeaderUtils.getEncryptedKey(header);
        Map<String, byte[]> headerKeys = new HashMap<>();
        headerKeys.put("dek", fileKeys.get("fileDataKey"));
        headerKeys.put("iv", fileDiv);
        headerKeys.put("aad", digest);

        DataProtectionLevel nextLevel;
        try {
            DataProtector protector = KeyManagerFactory.create(context, protectionLevel);
            nextLevel = protector.getProtectionLevel();
            Map<String, byte[]> encryptedKeys = protector.protect(context, headerKeys);
            // Replaces bytes 51-98 (19+4+12+16 = 51) with the data key wrapped under the new
            // protector. The key itself does not change, so the body needs no re-encryption.
            System.arraycopy(
                    encryptedKeys.get("encrypted_dek"),
                    0,
                    header,
                    51,
                    48);
            // Same AP/RP versus FP/CP rule as createEncryptCipher: a temp EC key or 91 zero bytes
            // at offsets 99-189.
            if (DataProtectionLevel.PROTECTION_LEVEL_AP == nextLevel
                    || DataProtectionLevel.PROTECTION_LEVEL_RP == nextLevel) {
                System.arraycopy(
                        encryptedKeys.get("temp_ec_pub_key"),
                        0,
                        header,
                        99,
                        91);
            } else if (DataProtectionLevel.PROTECTION_LEVEL_FP == nextLevel
                    || DataProtectionLevel.PROTECTION_LEVEL_CP == nextLevel) {
                byte[] tempKey = new byte[91];
                System.arraycopy(
                        tempKey, 0, header, 99, 91);
            }
        } catch (Exception e) {
            raf.close();
            throw new IOException(e);
        }
        // The tag is rebuilt from the level the new protector reports and overwrites bytes 0-18.
        // The version and body IV bytes are written back as they were read.
        String newLevelTag =
                String.format(
                        "valbeRen_%s_%s_File\0", nextLevel.getLevel(), securityLevel.getLevel());
        System.arraycopy(
                newLevelTag.getBytes(StandardCharsets.UTF_8), 0, header, 0, 19);

        raf.seek(0);
        raf.write(header);
        raf.close();
        return 1;
    }

    /**
     * Reads up to 206 bytes from the current position, normally 0. A short read is only logged,
     * and the bytes not read stay zero.
     */
    public static byte[] readHeader(RandomAccessFile raf)
            throws IOException {
        byte[] header = new byte[206];
        int headerLen = raf.read(header);
        LogUtils.d(TAG, "read header length: " + headerLen);
        return header;
    }

    /**
     * Builds the body cipher from unwrapFileKeys output. A null map, which unwrapFileKeys returns
     * for NP, gives a NullCipher, so plaintext bodies pass through unchanged. Because CTR is
     * symmetric, the same construction serves ENCRYPT_MODE and DECRYPT_MODE.
     */
    public static Cipher createAesCtrCipher(Map<String, byte[]> fileKeys, int mode)
            throws IOException {
        if (fileKeys == null) {
            return new NullCipher();
        }
        byte[] fileDiv = fileKeys.get("fileDataIv");
        byte[] fileDataKey = fileKeys.get("fileDataKey");
        try {
            SecretKeySpec fileDataKeySpec = new SecretKeySpec(fileDataKey, "AES");
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(mode, fileDataKeySpec, new IvParameterSpec(fileDiv));
            return cipher;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * Reads the protection level from the header and unwraps the data key with that level's
     * protector. Returns null for NP and throws IOException for an unknown level. Otherwise the
     * map holds fileDataKey and fileDataIv for createAesCtrCipher.
     */
    public static Map<String, byte[]> unwrapFileKeys(Context context, byte[] sdpHeader)
            throws IOException {
        byte[] levelBytes = SdpHeaderUtils.getLevelHeader(sdpHeader);
        String levelHeader =
                new String(levelBytes, 8, 2, StandardCharsets.UTF_8);
        DataProtectionLevel protectionLevel = DataProtectionLevel.fromLevel(levelHeader);
        if (protectionLevel == null) {
            throw new IOException("Sdp file format error!");
        }
        if (protectionLevel == DataProtectionLevel.PROTECTION_LEVEL_NP) {
            return null;
        }
        byte[] fileDataIv = SdpHeaderUtils.getNonce(sdpHeader);
        byte[] tempEcPubKey = SdpHeaderUtils.getEncryptedKey(sdpHeader);
        byte[] fileIv = SdpHeaderUtils.getFileDataIv(sdpHeader);
        byte[] encryptedKey = SdpHeaderUtils.getMacKey(sdpHeader);
        Map<String, byte[]> headerKeys = new HashMap<>();
        headerKeys.put("encrypted_dek", encryptedKey);
        headerKeys.put("iv", fileDataIv);
        headerKeys.put("aad", tempEcPubKey);

        // Only AP and RP headers carry a temporary EC public key. For FP and CP that field is
        // zeros and is not passed to the protector.
        if (DataProtectionLevel.PROTECTION_LEVEL_AP == protectionLevel
                || DataProtectionLevel.PROTECTION_LEVEL_RP == protectionLevel) {
            byte[] headerDigest = SdpHeaderUtils.getHeaderDigest(sdpHeader);
            headerKeys.put("temp_ec_pub_key", headerDigest);
        }
        Map<String, byte[]> fileKeys = new HashMap<>();
        try {
            DataProtector protector = KeyManagerFactory.create(context, protectionLevel);
            byte[] dek =
                    (byte[]) protector.unprotect(context, headerKeys).get("dek");
            fileKeys.put("fileDataKey", dek);

        } catch (Exception e) {
            throw new IOException(e);
        }
        // The body IV comes straight from the header; only the key needs the protector.
        fileKeys.put("fileDataIv", fileIv);

        return fileKeys;
    }

    /**
     * Turns a non-negative BigInteger into at least 16 big-endian bytes. The sign byte 0x00 from
     * toByteArray is dropped and the result is left-padded with zeros. Example: 255 gives [0x00,
     * 0xFF], then [0xFF], then 15 zeros followed by 0xFF. Zero gives 16 zeros, and results longer
     * than 16 bytes are returned whole, not truncated.
     */
    public static byte[] toFixedLength16(BigInteger bigint) {
        byte[] src = bigint.toByteArray();
        if (src[0] == 0x00) {
            byte[] tmp = new byte[src.length - 1];
            System.arraycopy(src, 1, tmp, 0, tmp.length);
            src = tmp;
        }
        byte[] desc = new byte[16];
        if (src.length < desc.length) {
            System.arraycopy(src, 0, desc, desc.length - src.length, src.length);
        } else {
            desc = src;
        }
        return desc;
    }
}
