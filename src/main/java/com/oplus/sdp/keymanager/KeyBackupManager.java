/*
 * Backs up and restores the four protection class keys (AP, FP, RP, CP) under a caller-supplied
 * RSA key pair, choosing which managers run by whether the device has a secure lock screen. Backup
 * touches only the managers whose class key exists in the protection preferences. Results are
 * chained with short-circuit && so a failure skips later managers and yields false. Without a
 * secure lock screen, or in user 999, only the common protection key is handled. Exceptions are
 * logged and turn into a false return.
 */
package com.oplus.sdp.keymanager;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.oplus.sdp.utils.LogUtils;

import java.security.PrivateKey;
import java.security.PublicKey;

public class KeyBackupManager {
    public static boolean backup(Context context, PublicKey rsaPublicKey) {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        ProtectionPrefs protectionPref = new ProtectionPrefs(context);
        SharedPreferences preferences = protectionPref.getPreferences();
        // With a secure lock screen, AP, FP and RP keys may exist alongside CP, so each one
        // present is backed up in that order.
        if (keyguardManager.isDeviceSecure()) {
            try {
                boolean ap_success = true;
                if (preferences.contains("sp_ap_class_key")) {
                    AuthenticationProtectionKeyManager ap_key_manager = new AuthenticationProtectionKeyManager(context);
                    ap_success = ap_key_manager.backupClassKey(context, rsaPublicKey);
                } else {
                    ap_success = true;
                }
                if (preferences.contains("sp_fp_class_key")) {
                    BackupableKeyManager fp_key_manager = new FullProtectionKeyManager(context);
                    // Once ap_success is false, && skips backupClassKey for the remaining managers
                    // and the flag stays false.
                    if (ap_success && fp_key_manager.backupClassKey(context, rsaPublicKey)) {
                        ap_success = true;
                    } else {
                        ap_success = false;
                    }
                }
                if (preferences.contains("sp_rp_class_key")) {
                    BackupableKeyManager rp_key_manager = new ReadProtectionKeyManager(context);
                    if (ap_success && rp_key_manager.backupClassKey(context, rsaPublicKey)) {
                        ap_success = true;
                    } else {
                        ap_success = false;
                    }
                }
                // The CP step ends the secure branch; with no CP key, the accumulated flag is
                // returned as is.
                if (preferences.contains("sp_cp_class_key")) {
                    BackupableKeyManager cp_key_manager = new CommonProtectionKeyManager(context);
                    if ((ap_success && cp_key_manager.backupClassKey(context, rsaPublicKey))) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return ap_success;
                }
            } catch (Exception e) {
                // Exceptions, including failures while constructing a manager, fall through to the
                // final return false.
                e.printStackTrace();
            }
        } else {
            // On a device without a secure lock screen only CP is considered, and an absent CP key
            // counts as success.
            try {
                boolean cp_success = false;
                if (preferences.contains("sp_cp_class_key")) {
                    BackupableKeyManager cp_key_manager = new CommonProtectionKeyManager(context);
                    cp_success = cp_key_manager.backupClassKey(context, rsaPublicKey);
                } else {
                    cp_success = true;
                }
                return cp_success;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public static boolean restore(Context context, PrivateKey rsaPrivateKey) {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        boolean isDevice = keyguardManager.isDeviceSecure();
        // user 999 hosts the cloned (multi) apps
        boolean isMultiApp = android.os.Process.myUid() / 100000 == 999;
        // The uid divided by 100000 is the Android user id: for example uid 99910123 gives 999 and
        // uid 10123 gives 0.
        LogUtils.d("KeyBackupManager", "isDevice: " + isDevice + "; isMultiApp: " + isMultiApp);
        if (isDevice && !isMultiApp) {
            try {
                // Constructing the AP manager first creates a master key and pair when none exist,
                // and restoreClassKey then replaces that pair if a backup is present.
                AuthenticationProtectionKeyManager ap_key_manager = new AuthenticationProtectionKeyManager(context);
                boolean ap_success = ap_key_manager.restoreClassKey(context, rsaPrivateKey);

                BackupableKeyManager fp_key_manager = new FullProtectionKeyManager(context);
                boolean fp_success = false;
                // Each later restore runs only if every earlier one succeeded, because &&
                // short-circuits in the order AP, FP, RP, CP.
                if (ap_success && fp_key_manager.restoreClassKey(context, rsaPrivateKey)) {
                    fp_success = true;
                } else {
                    fp_success = false;
                }

                boolean rp_success = false;
                BackupableKeyManager rp_key_manager = new ReadProtectionKeyManager(context);
                if (fp_success && rp_key_manager.restoreClassKey(context, rsaPrivateKey)) {
                    rp_success = true;
                } else {
                    rp_success = false;
                }

                BackupableKeyManager cp_key_manager = new CommonProtectionKeyManager(context);
                return (rp_success && cp_key_manager.restoreClassKey(context, rsaPrivateKey));
            } catch (Exception e) {
                LogUtils.e("KeyBackupManager", "Failed to restore protection key. Error message: " + e.getMessage());
            }
        } else {
            // Without a secure lock screen, or in user 999, only the common protection key is
            // restored.
            try {
                CommonProtectionKeyManager cp_key_manager = new CommonProtectionKeyManager(context);
                return cp_key_manager.restoreClassKey(context, rsaPrivateKey);
            } catch (Exception e) {
                LogUtils.e("KeyBackupManager", "Failed to restore protection key. Error message: " + e.getMessage());
            }
        }

        // Reached only after an exception in either branch.
        return false;
    }
}
