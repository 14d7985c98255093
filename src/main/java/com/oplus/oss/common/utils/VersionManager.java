/*
 * Supplies OS version data from OplusBuild and this app's version name. The parsed OS version and
 * the version name are cached in public static fields after the first lookup. getOplusVersion is
 * synchronized, but getAppVersionName is not, so concurrent first calls may each run the lookup.
 */
package com.oplus.oss.common.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.oplus.os.OplusBuild;

public class VersionManager {
	public static Version cachedVersion;
	public static String cachedVersionName;

	public static String getOplusVersionRelease() {
		return OplusBuild.VERSION.RELEASE;
	}

	public static synchronized Version getOplusVersion() {
		if (cachedVersion == null) {
			cachedVersion = new Version(OplusBuild.VERSION.RELEASE);
		}
		return cachedVersion;
	}

	public static int getOplusSdkVersion() {
		try {
			// Any exception here is reported and turned into 0.
			return OplusBuild.VERSION.SDK_VERSION;
		} catch (Exception e) {
			DmpLog.report("VersionManager", "getOplusVersion error" + e);
			return 0;
		}
	}

	public static String getAppVersionName() {
		// The "1.0.0" fallback is also cached, so a failed first lookup fixes that value for every
		// later call.
		if (!TextUtils.isEmpty(cachedVersionName)) {
			return cachedVersionName;
		}

		try {
			Context context = ContextUtils.getContext();
			if (context != null) {
				String packageName = context.getPackageName();
				PackageManager packageManager = context.getPackageManager();
				if (packageManager != null && packageName != null) {
					PackageInfo pi = packageManager.getPackageInfo(packageName, 0);
					// 获取版本号
					if (pi != null) {
						// versionName may be null, in which case the fallback below applies.
						cachedVersionName = pi.versionName;
					}
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			DmpLog.error("VersionManager", "getVersionName error:" + DmpLog.formatThrowable(e));
		}
		if (TextUtils.isEmpty(cachedVersionName)) {
			cachedVersionName = "1.0.0";
		}
		return cachedVersionName;
	}
}
