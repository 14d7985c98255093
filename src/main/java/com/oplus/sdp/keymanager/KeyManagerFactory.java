/*
 * Picks and builds the key manager for a requested protection level. The request is downgraded to
 * common protection when the device has no secure lock screen or the process runs as user 999.
 * Each call constructs a new manager, and its constructor may create a master key.
 */
package com.oplus.sdp.keymanager;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Process;

import com.oplus.sdp.crypto2.DataProtector;
import com.oplus.sdp.exception.KeyOperationException;
import com.oplus.sdp.utils.DataProtectionLevel;
import com.oplus.sdp.utils.LogUtils;

import org.json.JSONException;

public class KeyManagerFactory {

  private static final String TAG = "e";

  public static DataProtector create(Context context, DataProtectionLevel level)
      throws KeyOperationException, JSONException {
    // 申请传入的key为何种level。每种key对应一个Key Manager
    LogUtils.init(context);
    KeyguardManager keyguardManager =
        (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
    // 如果设备未设置锁屏密码，则keyguardManager.isDeviceSecure为False
    boolean result = keyguardManager.isDeviceSecure();

    // Android gives each user a block of 100000 UIDs, so integer division yields the user id: UID
    // 10123 gives 0, and UID 99910123 gives 999.
    int userId = Process.myUid() / 100000;

    // 只有当设备未设置锁屏密码，或者userId为999（多app模式）时才会降级为CP处理。
    if (!result || userId == 999) {
      DataProtectionLevel targetDpl = DataProtectionLevel.PROTECTION_LEVEL_CP;
      if (level != targetDpl) { // 判断当前申请的key是否是CP
        if (!result) {
          LogUtils.d(TAG, "PIN, pattern or password have not set."
              + " Protection level downgrade from " +
              level.getLevel() + " to " + targetDpl.getLevel());
        } else if (userId == 999) {
          LogUtils.d(TAG, "In multi app mode, protection level downgrade from " +
              level.getLevel() + " to " + targetDpl.getLevel());
        }
        level = targetDpl;
      }
    }
    // Any level not listed here throws KeyOperationException.
    switch (level) {
      case PROTECTION_LEVEL_FP:
        return new FullProtectionKeyManager(context);
      case PROTECTION_LEVEL_RP:
        return new ReadProtectionKeyManager(context);
      case PROTECTION_LEVEL_CP:
        return new CommonProtectionKeyManager(context);
      case PROTECTION_LEVEL_AP:
        return new AuthenticationProtectionKeyManager(context);
      default:
        throw new KeyOperationException("Failed to get key manager in KeyManagerFactory!");
    }
  }

}
