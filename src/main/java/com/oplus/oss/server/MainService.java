/*
 * Answers general control calls chosen by the arg string. The SDK version handshake is handled
 * here, while remote-dictionary and external-resource queries go to their managers with the arg
 * and Bundle unchanged. An empty or unknown arg yields a null reply.
 */
package com.oplus.oss.server;

import android.os.Bundle;
import android.text.TextUtils;

import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.initialization.AppInitializer;
import com.oplus.oss.server.config.ExternalConfigManager;
import com.oplus.oss.server.impl.BundleHandler;
import com.oplus.oss.server.remotedict.RemoteDictManager;
import com.oplus.oss.server.version.VersionSequence;

import java.util.Arrays;

public class MainService implements BundleHandler {
    private static final String TAG = "MainService";

    /**
     * Returns null for a missing Bundle or when the app is not ready. Otherwise it always replies
     * with result 1 and the full VersionSequence array, and the caller's versions are only logged
     * and do not change the reply.
     */
    public Bundle checkSdkVersion(Bundle bundle) {
        if (bundle == null) {
            DmpLog.warn(TAG, "receive sdk version check fail: not enough info");
            return null;
        } else if (!AppInitializer.getInstance().waitForAppReady()) {
            return null;
        } else {
            DmpLog.info(TAG, "receive sdk version check versions: " + Arrays.toString(bundle.getIntArray("versions")));
            int[] iArr = VersionSequence.versionSequence;
            DmpLog.info(TAG, "return api versions: result: 1, api_versions: " + Arrays.toString(iArr));
            Bundle bundle2 = new Bundle();
            bundle2.putInt("result", 1);
            bundle2.putIntArray("api_versions", iArr);
            return bundle2;
        }
    }

    @Override
    public Bundle call(String str, Bundle bundle) {
        if (TextUtils.isEmpty(str)) {
            DmpLog.warn(TAG, "onCall failed, invalid arg");
            return null;
        }
        switch (str) {
            case "checkVersion":
                return checkSdkVersion(bundle);
            case "processRemoteDict":
                return RemoteDictManager.getInstance().handleRequest(str, bundle);
            case "queryExternalResources":
                return ExternalConfigManager.getInstance().getExternalResources(str, bundle);
            default:
                DmpLog.info(TAG, "onCall, unknown arg:" + str);
                return null;
        }
    }
}
