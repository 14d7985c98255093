// Stand-in for the update client's wait/progress dialog base (com.valberen.sau.common.compatible.BaseSauWaitProgressDialog).
package com.valberen.sau.common.compatible;

import android.content.Context;

public class BaseSauWaitProgressDialog {
    protected final Context mContext;

    public BaseSauWaitProgressDialog(Context context) {
        mContext = context;
    }
}
