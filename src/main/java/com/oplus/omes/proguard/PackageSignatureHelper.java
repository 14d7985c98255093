/*
 * Fingerprints the running app by its signing certificates and returns the bytes of the package
 * name joined to a digest string. The one method asks PackageManager for the signatures and parses
 * each as an X.509 certificate. It hashes each certificate, then folds the distinct hashes into
 * one sorted, length-capped string.
 */
package com.oplus.omes.proguard;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;

public abstract class PackageSignatureHelper {

    // Builds "<package name>^<digest>", where the digest is the sorted, comma-joined
    // MD5 of every signing certificate, cut to 32 characters.
    public static byte[] getSignatureBytes(Context context) {
        Signature[] signatureArr = null;
        // Stays empty unless at least one hash is produced, so the result can be just
        // "<package>^".
        String signatureStr = "";
        String pkgName = context.getPackageName();
        ArrayList<String> md5List = new ArrayList<>();
        if (pkgName != null && pkgName.length() != 0) {
            PackageManager packageManager = context.getPackageManager();
            try {
                // Flag 64 is GET_SIGNATURES, which is what fills packageInfo.signatures.
                PackageInfo packageInfo = packageManager.getPackageInfo(pkgName, 64);
                if (packageInfo != null) {
                    signatureArr = packageInfo.signatures;
                }
            } catch (PackageManager.NameNotFoundException e) {
                signatureArr = null;
            }
        }
        try {
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            for (Signature signature : signatureArr) {
                byte[] byteArray = signature.toByteArray();
                ByteArrayInputStream is = new ByteArrayInputStream(byteArray);
                try {
                    X509Certificate cert = (X509Certificate) certFactory.generateCertificate(is);
                    // MD5 of the upper-case hex form of the DER-encoded certificate
                    byte[] derCert = cert.getEncoded();
                    int length = derCert.length;
                    StringBuffer derKey = new StringBuffer(length);
                    for (int i = 0; i < derCert.length; i++) {
                        // Each byte is masked to 0..255 before conversion, and a one-digit value
                        // gets a leading zero: 0x0A gives "a", which becomes "0A".
                        String byteHEX = Integer.toHexString((derCert[i] & 255) | 0);
                        if (byteHEX.length() < 2) {
                            derKey.append(0);
                        }
                        String byteHEX2 = byteHEX.toUpperCase();
                        derKey.append(byteHEX2);
                    }
                    String key = derKey.toString();
                    MessageDigest messageDigest;
                    try {
                        messageDigest = MessageDigest.getInstance("MD5");
                    } catch (NoSuchAlgorithmException e) {
                        throw new RuntimeException(e.getMessage());
                    }
                    messageDigest.update(key.getBytes());
                    byte[] digest = messageDigest.digest();
                    // Signum 1 makes the digest a positive number, and %032x left-pads it so a
                    // digest starting with 0x00 still gives 32 hex digits.
                    String signStr = String.format("%032x", new BigInteger(1, digest));
                    // The same certificate appearing twice contributes only one hash.
                    if (!md5List.contains(signStr)) {
                        md5List.add(signStr);
                    }
                } finally {
                    is.close();
                }
            }
        } catch (CertificateException | IOException e) {
            // On any parse or stream error, hashes gathered so far are discarded and the digest
            // part is left empty.
            return (pkgName + "^" + signatureStr).getBytes();
        }
        if (!md5List.isEmpty()) {
            Collections.sort(md5List);
            String[] md5Strings = (String[]) md5List.toArray(new String[0]);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < md5Strings.length; i++) {
                sb.append(md5Strings[i]);
                sb.append(",");
            }
            // Removes the trailing comma added after the last hash.
            String str = sb.toString().substring(0, sb.toString().length() - 1);
            if (!TextUtils.isEmpty(str)) {
                // One hash is exactly 32 characters and passes unchanged. Two hashes join to 65
                // characters (32 + 1 + 32), and the cut keeps only the first in sorted order.
                signatureStr = str.length() > 32 ? str.substring(0, 32) : str;
            }
        }
        // getBytes uses the platform default charset.
        return (pkgName + "^" + signatureStr).getBytes();
    }
}
