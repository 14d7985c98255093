// Stand-in for the update AAR's wait/progress dialog (com.valberen.sauaar.dialog.SauWaitProgressDialog).
package com.valberen.sauaar.dialog;

import android.content.Context;
import com.valberen.sau.common.compatible.BaseSauWaitProgressDialog;

public class SauWaitProgressDialog extends BaseSauWaitProgressDialog {
    public SauWaitProgressDialog(Context context) {
        super(context);
    }
}
