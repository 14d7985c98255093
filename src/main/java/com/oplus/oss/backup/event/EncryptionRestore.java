/*
 * Restores the encryption key used to open restored databases. The constructor reads the
 * encryption_key field from the JSON content and stores it in DatabasePwdHelper as the restore
 * password. Empty content or unreadable JSON stores an empty string instead. Nothing else is
 * restored: the file count is zero, iterator starts one step on the shared ProcessManager and
 * returns null, and onRestoreConfigure always succeeds.
 */
package com.oplus.oss.backup.event;

import android.content.Context;
import android.text.TextUtils;

import com.oplus.backup.sdk.common.host.BREngineConfig;
import com.oplus.backup.sdk.component.plugin.RestorePlugin;
import com.oplus.oss.backup.IProcess;
import com.oplus.oss.backup.IRestore;
import com.oplus.oss.backup.ProcessManager;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.enginecore.storageengine.DatabasePwdHelper;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class implements the restoring for encryption info
 */
public class EncryptionRestore implements IRestore {

    private static final String TAG = "EncryptionRestore";

    /**
     * Used to store and manage the IProcess instance
     */
    private ProcessManager mProcessManager = new ProcessManager();

    /**
     * construction method
     */
    public EncryptionRestore(String configureContent) {
        // The shared helper is reset to an empty string here, so a key set by an earlier restore
        // is not left in place.
        if (TextUtils.isEmpty(configureContent)) {
            DmpLog.debug(TAG, "configureContent is null");
            DatabasePwdHelper.getInstance().setRestoreDatabasePwd("");
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(configureContent);
            // getString throws JSONException when the field is missing, so content without the key
            // takes the catch branch and also clears the password.
            String encryption = jsonObject.getString("encryption_key");
            DmpLog.debug(TAG, "encryption = "+DmpLog.sanitize(encryption));
            DatabasePwdHelper.getInstance().setRestoreDatabasePwd(encryption);
        } catch (JSONException e) {
            DmpLog.errorWithThrowable(TAG, "json Error", e);
            DatabasePwdHelper.getInstance().setRestoreDatabasePwd("");
        }
    }

    @Override
    public int getFileCount() {
        return 0;
    }

    @Override
    public Iterator<Boolean> iterator(Context context, RestorePlugin restorePlugin,
        BREngineConfig config) {
        // One step is started on the process manager, and null is returned because there are no
        // files to iterate.
        mProcessManager.start(1);
        return null;
    }

    @Override
    public void onCancel() {
        mProcessManager.onCancel();
    }

    @Override
    public void onContinue() {
        mProcessManager.onContinue();
    }

    @Override
    public void onPause() {
        mProcessManager.onPause();
    }

    // The key is already set in the constructor, nothing else to configure
    @Override
    public boolean onRestoreConfigure() {
        return true;
    }

    @Override
    public void preprocess(Context context, RestorePlugin restorePlugin, BREngineConfig config) {
        DmpLog.debug(TAG, "no implement");
    }

    @Override
    public void setProcess(IProcess process) {
        mProcessManager.setProcess(process);
    }
}
