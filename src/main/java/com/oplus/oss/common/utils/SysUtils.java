/*
 * Clears this app's data, either all user data through ActivityManager or selected files in the
 * no-backup directory; both methods return false when ContextUtils has no context.
 */
package com.oplus.oss.common.utils;

import android.app.ActivityManager;
import android.content.Context;

import com.oplus.oss.common.utils.file.FileUtils;

import java.io.File;
import java.io.FilenameFilter;

public class SysUtils {
	private static final String TAG = "SysUtils";

	public static boolean clearAppUserData() {
		Context context = ContextUtils.getContext();
		if (context == null) {
			DmpLog.error(TAG, "clearAppUserData, null context");
			return false;
		}
		try {
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			// Returns false if the service is unavailable; an exception is logged and also gives
			// false.
			return am != null && am.clearApplicationUserData();
		} catch (Exception e) {
			DmpLog.error(TAG, "clearAppUserData, catch exception: " + e.getMessage());
		}
		return false;
	}

	public static boolean clearAppNoBackup(FilenameFilter filter) {
		Context context = ContextUtils.getContext();
		if (context == null) {
			DmpLog.info(TAG, "clearAppNoBackup, null context");
			return false;
		}
		File noBackupFilesDir = context.getNoBackupFilesDir();
		if (noBackupFilesDir.exists()) {
			// With a null filter, File.list returns every file in the directory.
			String[] fileList = noBackupFilesDir.list(filter);
			if (fileList != null && fileList.length > 0) {
				boolean totalResult = true;
				for (String fileName : fileList) {
					// once a deletion has failed, the remaining files are not deleted
					final boolean result = totalResult && FileUtils.deleteFile(noBackupFilesDir, fileName);
					DmpLog.debug(TAG, "removeAppNoBackupFiles:" + fileName + ",result:" + result);
					totalResult = result;
				}
				return totalResult;
			}
		}
		// A missing directory, or one with no matching files, counts as success.
		return true;
	}
}
