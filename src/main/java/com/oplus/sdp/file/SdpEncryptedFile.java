package com.oplus.sdp.file;

import android.content.Context;
import android.system.ErrnoException;
import android.system.Os;

import com.oplus.sdp.crypto3.SecurityLevelValidator;
import com.oplus.sdp.exception.CipherOperationException;
import com.oplus.sdp.utils.DataProtectionLevel;
import com.oplus.sdp.utils.DataSecurityLevel;
import com.oplus.sdp.utils.LogUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.NullCipher;

/**
 * Provides stream access to encrypted files: data written through the output streams is encrypted
 * before it is stored on disk, and data read through the input stream is decrypted.
 *
 * This class also provides the security and protection levels of a file.
 *
 * Instances of this class cannot be directly created through the new operator.
 */
public class SdpEncryptedFile {

    public static OutputStream getSDPFileOutputStream(Context context, File file) throws IOException {
        if (file == null || !file.exists() || !file.isFile()) {
            throw new FileNotFoundException((file == null ? null : file.getName())
                + " not found or is not a regular file.");
        }
        RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw");
        byte[] fileHeader = SensitiveFileUtils.readHeader(randomAccessFile);
        Cipher cipher = null;
        try {
            Map unwrap = SensitiveFileUtils.unwrapFileKeys(context, fileHeader);
            cipher = SensitiveFileUtils.createAesCtrCipher(unwrap, Cipher.ENCRYPT_MODE);
        } catch (Exception e) {
            randomAccessFile.close();
            LogUtils.d("SdpEncryptedFile", "Failed to get sdp file output stream. Error message: " + e.getMessage());
            throw e;
        }
        randomAccessFile.setLength(0);
        randomAccessFile.seek(0);
        randomAccessFile.write(fileHeader);
        return CipherOutputStreamFactory.createOutputStream(randomAccessFile, cipher);
    }

    public static OutputStream getSDPFileOutputStream(Context context, File file, boolean append) throws IOException {
        if (!append) {
            return getSDPFileOutputStream(context, file);
        }
        if (file == null || !file.exists() || !file.isFile()) {
            throw new FileNotFoundException((file == null ? null : file.getName())
                + " not found or is not a regular file.");
        }
        RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw");
        long fullLength = randomAccessFile.length();
        long encryptedContentLength = fullLength - 206;
        byte[] headerBytes = new byte[206];
        randomAccessFile.seek(0);
        int read = randomAccessFile.read(headerBytes);
        if (read != 206) {
            throw new IOException(file.getName() + " file header parse failed!");
        }
        Map unwrap;
        try {
            unwrap = SensitiveFileUtils.unwrapFileKeys(context, headerBytes);
        } catch (IOException e) {
            randomAccessFile.close();
            throw e;
        }
        Cipher encryptCipher = null;
        // 为 null 时不加密, 直接追加到文件末尾
        if (unwrap == null) {
            randomAccessFile.seek(fullLength);
            return CipherOutputStreamFactory.createOutputStream(randomAccessFile, new NullCipher());
        } else {
            // 计算文件加密的 IV：实际上为密钥材料的 iv 加上 encryptedContentLength / 16
            byte[] fileDataIv = SdpHeaderUtils.getFileDataIv(headerBytes);
            long encryptBlocks = encryptedContentLength / 16L;
            int remainingBytes = (int)(encryptedContentLength % 16L);

            BigInteger resume = new BigInteger(1, fileDataIv);
            BigInteger bigEncryptBlocks = new BigInteger(String.valueOf(encryptBlocks));
            byte[] afterEncryptFileDataIv = SensitiveFileUtils.toFixedLength16(resume.add(bigEncryptBlocks));
            // 取 afterEncryptFileDataIv 末尾 fileDataIv.length 字节
            System.arraycopy(afterEncryptFileDataIv, afterEncryptFileDataIv.length - fileDataIv.length, fileDataIv, 0,
                fileDataIv.length);
            unwrap.remove("fileDataIv");
            unwrap.put("fileDataIv", fileDataIv);

            Cipher decryptCipher = SensitiveFileUtils.createAesCtrCipher(unwrap, Cipher.DECRYPT_MODE);
            byte[] uncachedBlocks = null;
            if (remainingBytes != 0) {
                randomAccessFile.seek(fullLength - remainingBytes);
                byte[] input = new byte[remainingBytes];
                read = randomAccessFile.read(input);
                if (read != remainingBytes) {
                    throw new IOException(file.getName() + " fetch last block bytes failed!");
                }
                try {
                    uncachedBlocks = decryptCipher.doFinal(input);
                } catch (Exception e) {
                    throw new IOException(e);
                }
            }
            try {
                encryptCipher = SensitiveFileUtils.createAesCtrCipher(unwrap, Cipher.ENCRYPT_MODE);
            } catch (Exception e) {
                randomAccessFile.close();
                LogUtils.d("SdpEncryptedFile", "Failed to get sdp file output stream. Error message: " + e.getMessage());
                throw e;
            }
            randomAccessFile.seek(fullLength - remainingBytes);
            if (uncachedBlocks != null) {
                return CipherOutputStreamFactory.createResumedOutputStream(randomAccessFile, encryptCipher, uncachedBlocks,
                    uncachedBlocks.length);
            } else {
                return CipherOutputStreamFactory.createOutputStream(randomAccessFile, encryptCipher);
            }
        }
    }

    private SdpEncryptedFile() {
    }

    /**
     * Get data protection level of the file.
     * @param file The file to get the data protection level.
     * @return Data protection level of the file.
     */
    public static DataProtectionLevel getDataProtectionLevel(File file) {
        if (file == null || !file.exists() || !file.isFile()) {
            LogUtils.e("SdpEncryptedFile", "File " + (file == null ? null : file.getName()) + " not found!");
            return null;
        }
        byte[] fileHeader = null;
        try {
            RandomAccessFile randomAccessFile = new RandomAccessFile(file, "r");
            fileHeader = SensitiveFileUtils.readHeader(randomAccessFile);
            randomAccessFile.close();
        } catch (IOException e) {
            LogUtils.e("SdpEncryptedFile", "Failed to get data protection level form file header. Error message: "
                + e.getMessage());
            return null;
        }
        byte[] levelHeader = SdpHeaderUtils.getLevelHeader(fileHeader);
        String strLevelHeader = new String(levelHeader, 8, 2, StandardCharsets.UTF_8);
        return DataProtectionLevel.fromLevel(strLevelHeader);
    }

    /**
     * Get data security level of the file.
     * @param file The file to get the data security level.
     * @return Data security level of the file.
     */
    public static DataSecurityLevel getDataSecurityLevel(File file) {
        if (file == null || !file.exists() || !file.isFile()) {
            LogUtils.e("SdpEncryptedFile", "File " + (file == null ? null : file.getName()) + " not found!");
            return null;
        }
        byte[] returnValue = null;
        try {
            returnValue = Os.getxattr(file.getAbsolutePath(), "user.securitylevel");
        } catch (Exception e) {
            LogUtils.e("SdpEncryptedFile", "Failed to get data security level form file extend " +
                "attribute. Error message" + e.getMessage());
            return SensitiveFileUtils.getDataSecurityLevel(file);
        }
        String strLevel = new String(returnValue, StandardCharsets.UTF_8);
        return DataSecurityLevel.fromLevel(strLevel);
    }

    /**
     * Get the encrypted file InputStream, the decrypted file content can be read from this input stream.
     * @param context The context of the application.
     * @param file The file to create the InputStream.
     * @return The encrypted file input stream.
     * @throws FileNotFoundException file not found.
     */
    public static InputStream getSDPFileInputStream(Context context, File file) throws IOException {
        // 1.校验文件 2.获取密钥 3.创建 cipher 4.初始化输入流
        if (file == null || !file.exists() || !file.isFile()) {
            throw new FileNotFoundException((file == null ? null : file.getName())
                + " not found or is not a regular file.");
        }
        RandomAccessFile randomAccessFile = new RandomAccessFile(file, "r");
        byte[] fileHeader = SensitiveFileUtils.readHeader(randomAccessFile);

        Cipher cipher = null;
        try {
            Map unwrap = SensitiveFileUtils.unwrapFileKeys(context, fileHeader);
            cipher = SensitiveFileUtils.createAesCtrCipher(unwrap, Cipher.DECRYPT_MODE);
        } catch (Exception e) {
            randomAccessFile.close();
            LogUtils.d("SdpEncryptedFile", "Failed to get sdp file input stream. Error message: " + e.getMessage());
            throw e;
        }
        return CipherInputStreamFactory.createInputStream(randomAccessFile, cipher);
    }

    /**
     * Create a new encrypted file OutputStream, the encrypted file content can be write this output stream.
     * If the file already exists, than {@link IOException} will occur.
     *
     * The input security and protection levels are validated before the file is created.
     *
     * The outputStream must be closed after successful writing.
     * @param context The context of the application.
     * @param file The file to create the OutputStream, can not exists.
     * @param securityLevel see {@link DataSecurityLevel}
     * @param protectionLevel see {@link DataProtectionLevel}
     * @return The encrypted file OutputStream.
     * @throws IOException This exception is thrown when the given arguments which describe security level not
     * applied.
     */
    public static OutputStream newSDPFileOutputStream(Context context, File file,
                                                      DataSecurityLevel securityLevel,
                                                      DataProtectionLevel protectionLevel) throws IOException {
        // 1. check argument 2. create file 3. set label 4. create cipher 5. new file outputStream
        if (file.exists()) {
            throw new IOException(file.getName() + " is already exists");
        }
        // check arguments.
        try {
            SecurityLevelValidator.validate(securityLevel, protectionLevel);
        } catch (CipherOperationException e) {
            throw new IOException(e);
        }
        boolean newFile = file.createNewFile();
        if (!newFile) {
            throw new IOException("Failed to create " + file.getName());
        }
        try {
            SensitiveFileUtils.setSecurityLevelXattr(file, securityLevel);
        } catch (ErrnoException e) {
            // 执行失败打日志即可
            LogUtils.d("SdpEncryptedFile", "Set data security level to file extended attributes " +
                "failed. Failed message: " + e.getMessage());
        }
        RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw");
        Cipher cipher = null;
        try {
            cipher = SensitiveFileUtils.createEncryptCipher(context, protectionLevel, securityLevel,
                randomAccessFile);
        } catch (Exception e) {
            randomAccessFile.close();
            file.delete();
            LogUtils.d("SdpEncryptedFile", "Failed to new sdp file output stream. Error message: " + e.getMessage());
            throw e;
        }
        return CipherOutputStreamFactory.createOutputStream(randomAccessFile, cipher);
    }

    /**
     * Set label of exists file. This method used to change the security level and data protection level.
     * @param context The context of the application.
     * @param file     The file to change the security level and protection level.
     * @param targetSecurityLevel see {@link DataSecurityLevel}
     * @param targetProtectionLevel see {@link DataProtectionLevel}
     * @return The status code of the operation.
     * @throws IOException If an error occurs.
     */
    public static int setLabel(Context context, File file,
                   DataSecurityLevel targetSecurityLevel,
        DataProtectionLevel targetProtectionLevel) throws IOException {

        int status = SensitiveFileUtils.getFileEncryptionStatus(file, targetSecurityLevel, targetProtectionLevel);
        if (status == 0) {
            LogUtils.d("SdpEncryptedFile", "update file label");
            int result = SensitiveFileUtils.updateHeaderProtectionLevel(context, targetProtectionLevel,
                targetSecurityLevel, file);
            try {
                SensitiveFileUtils.setSecurityLevelXattr(file, targetSecurityLevel);
            } catch (ErrnoException e) {
                // 执行失败打日志即可
                LogUtils.d("SdpEncryptedFile", "Set data security level to file extended attributes " +
                    "failed. Failed message: " + e.getMessage());
            }
            return result;
        } else if (status == 2) {
            return status;
        }

        return SensitiveFileUtils.encryptFile(context, file, targetSecurityLevel, targetProtectionLevel);
    }
}
