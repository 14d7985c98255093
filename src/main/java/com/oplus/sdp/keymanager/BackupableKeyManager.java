package com.oplus.sdp.keymanager;

import android.content.Context;

import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * The common and full protection managers keep their backups in the shared preferences named
 * __bak_oplus_data_protect, each under its own key, so both backups coexist.
 */
interface BackupableKeyManager {

  /**
   * Backup the ClassKey and provide the data of backuped ClassKey.
   * @param context Application's context.
   * @param publicKey A public key used to encrypt ClassKey.
   * @return If backup successfully, return true. Otherwise, return false.
   */
  boolean backupClassKey(Context context, PublicKey publicKey);

  /**
   * Restoring ClassKey.
   * @param context Application's context.
   * @param privateKey A private key used to decrypt ClassKey.
   * @return If restore successfully, return true. Otherwise, return false.
   */
  boolean restoreClassKey(Context context, PrivateKey privateKey);
}
