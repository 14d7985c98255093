/*
 * Shows its layout and then finishes right away in onCreate. onStop dismisses the update dialog
 * when selfUpdateAgent is set, then clears tasks through CallingPackageUtil.
 */
package com.oplus.oss.dynamicpermission.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.oplus.oss.R;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.dynamicpermission.utils.CallingPackageUtil;
import com.valberen.sauaar.client.SauSelfUpdateAgent;

/**
 * 自动升级
 */
public class AutoUpdateDialogActivity extends AppCompatActivity {

    private static final String TAG = "AutoUpdateDialogActivity";

    public SauSelfUpdateAgent selfUpdateAgent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auto_update_dialog);

        DmpLog.info(TAG, "onCreate ignore");
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DmpLog.info(TAG, "onDestroy");
    }

    @Override
    public void onStop() {
        super.onStop();
        // The null check keeps onStop from failing whenever no agent has been assigned.
        if (null != selfUpdateAgent) {
            selfUpdateAgent.dismissSauDialog();
        }
        // Runs on every stop, including the one caused by the finish() call in onCreate.
        CallingPackageUtil.clearTasks(AutoUpdateDialogActivity.this);
    }
}
