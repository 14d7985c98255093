/*
 * Static bridge to the platform signature verifier: each call picks
 * com.oplus.util.OplusSignatureVerifier on R and later, or ColorSignatureVerifier before R, and
 * passes the arguments through. initUpdater is the one method that adapts its argument, wrapping
 * the app's updater in the version-specific adapter nested in OplusSignatureUpdater.
 */
package com.heytap.addon.util;

import android.content.Context;

import com.color.util.ColorSignatureVerifier;
import com.heytap.addon.utils.VersionUtils;

public class OplusSignatureVerifier {
    public static String getMD5Signature(Context context, String path) {
        // The empty default is always replaced by the value from one of the two branches.
        String result = "";
        if(VersionUtils.greaterOrEqualsToR()) {
            result  = com.oplus.util.OplusSignatureVerifier.getMD5Signature(context, path);
        } else {
            result = ColorSignatureVerifier.getMD5Signature(context, path);
        }
        return result;
    }

    public static void initUpdater(OplusSignatureUpdater updater) {
        if(VersionUtils.greaterOrEqualsToR()) {
            // A new adapter is built on every call, so the platform holds the wrapper rather than
            // the caller's updater object.
            com.oplus.util.OplusSignatureVerifier.initUpdater(new OplusSignatureUpdater.SignatureUpdaterForR(updater));
        } else {
            ColorSignatureVerifier.initUpdater(new OplusSignatureUpdater.SignatureUpdaterForQ(updater));
        }
    }

    public static boolean verificaionPass(Context context) {
        boolean result = false;
        if(VersionUtils.greaterOrEqualsToR()) {
            result  = com.oplus.util.OplusSignatureVerifier.verificaionPass(context);
        } else {
            result = ColorSignatureVerifier.verificaionPass(context);
        }
        return result;
    }
}
