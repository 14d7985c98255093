/*
 * Loads the native library "datasecuritykit" when the class is initialized. It exposes static
 * wrappers that pass arguments unchanged to native xattr get/set and AES-CMAC functions.
 */
package com.oplus.sdp.file;

import android.system.ErrnoException;

public class SdpLib {
    static {
        System.loadLibrary("datasecuritykit");
    }

    public static native int nativeSetxattr(String path, String key, byte[] value, int flags) throws ErrnoException;
    public static native byte[] nativeGetxattr(String path, String key) throws ErrnoException;
    public static native byte[] nativeAesCmac(byte[] key, byte[] plain, int macLength);

    public static void setXattr(String path, String key, byte[] value, int flags) throws ErrnoException {
        // The native int result is discarded, so failures surface only as ErrnoException.
        nativeSetxattr(path, key, value, flags);
    }

    public static byte[] getXattr(String path, String key) throws ErrnoException {
        return nativeGetxattr(path, key);
    }

    public static byte[] computeAesCmac(byte[] key, byte[] plain, int macLength) {
        return nativeAesCmac(key, plain, macLength);
    }
}
