// Stand-in for the update client's alert dialog base (com.valberen.sau.common.compatible.
// BaseSauAlertDialog): the dialog and the lines of its message, which the subclass builds and shows.
package com.valberen.sau.common.compatible;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public abstract class BaseSauAlertDialog {
    protected final Context mContext;
    protected Dialog mDialog;
    protected String mMessagePrefix;
    protected String mMessageLine;
    protected String mDetailLine;
    protected String mFooterLine;
    private DialogInterface.OnClickListener mOnClickListener;

    public BaseSauAlertDialog(Context context) {
        mContext = context;
    }

    public abstract void createDialog(int theme);

    public abstract void setButtons(String negativeButton, String positiveButton);

    public abstract void showDialog();

    public DialogInterface.OnClickListener getOnClickListener() {
        return mOnClickListener;
    }

    public void setOnClickListener(DialogInterface.OnClickListener listener) {
        mOnClickListener = listener;
    }

    public void dismiss() {
        if (mDialog != null) mDialog.dismiss();
    }
}
