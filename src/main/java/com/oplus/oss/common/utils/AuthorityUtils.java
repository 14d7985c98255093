/*
 * Checks whether a uid's package signature matches that of the system uid, using the
 * PackageManager of the attached application context.
 */
package com.oplus.oss.common.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

public class AuthorityUtils {
    /**
     * 检测是否为system uid
     */
    public static boolean isPlatformSignature(int permittedUid) {
        Context context = ContextUtils.getContext();
        PackageManager pm = context.getPackageManager();
        if (pm == null) {
            DmpLog.error("AuthorityUtils", "isPlatformSignature pm is null");
            return false;
        }

        // Any result other than SIGNATURE_MATCH, including an unknown uid, yields false.
        boolean match = (pm.checkSignatures(permittedUid, Process.SYSTEM_UID) == PackageManager.SIGNATURE_MATCH);
        DmpLog.info("AuthorityUtils", "isPlatformSignature:" + match + ", uid:" + permittedUid);
        return match;
    }
}
