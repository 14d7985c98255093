/*
 * Builds and shows the update alert dialog on a themed context. createDialog makes the builder and
 * the dialog, setButtons attaches the negative and positive buttons, and showDialog sets the
 * joined message text and shows the dialog. setButtons and showDialog do nothing until
 * createDialog has run.
 */
package com.valberen.sauaar.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;

import com.garberex.appcompat.dialog.COUIAlertDialogBuilder;
import com.garberex.appcompat.theme.COUIThemeOverlay;
import com.oplus.sauaar.R;
import com.valberen.sau.common.compatible.BaseSauAlertDialog;

public class SauAlertDialog extends BaseSauAlertDialog {
    /**
     * Holds the same object as the inherited mDialog once createDialog has run, and is null before
     * that.
     */
    public AlertDialog alertDialog;

    public COUIAlertDialogBuilder dialogBuilder;

    public SauAlertDialog(Context context) {
        super(context);
    }

    @Override // com.valberen.sau.common.compatible.BaseSauAlertDialog
    public void createDialog(int theme) {
        // Wraps the stored context in the main theme and applies the theme overlays before the
        // builder is given the context.
        ContextThemeWrapper p = new ContextThemeWrapper(this.mContext, R.style.Theme_COUI_Main);
        COUIThemeOverlay.getInstance().applyThemeOverlays(p);
        // A theme of 0 keeps the builder's default theme, and any other value is passed through as
        // the theme.
        if (theme == 0) {
            this.dialogBuilder = new COUIAlertDialogBuilder(p);
        } else {
            this.dialogBuilder = new COUIAlertDialogBuilder(p, theme);
        }
        AlertDialog dialog = this.dialogBuilder.setTitle(R.string.sau_dialog_new_version).create();
        this.alertDialog = dialog;
        this.mDialog = dialog;
    }

    /** Joins the optional prefix and the message lines, one per line. */
    public final String buildMessage() {
        // Example: prefix "Note" with lines "A", "B" and "C" gives "Note\nA\nB\nC", while a null
        // or empty prefix gives "A\nB\nC".
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(this.mMessagePrefix)) {
            sb.append(this.mMessagePrefix).append("\n");
        }
        sb.append(this.mMessageLine).append("\n").append(this.mDetailLine).append("\n").append(this.mFooterLine);
        return sb.toString();
    }

    @Override // com.valberen.sau.common.compatible.BaseSauAlertDialog
    public void setButtons(String negativeButton, String positiveButton) {
        AlertDialog dialog = this.alertDialog;
        if (dialog != null) {
            // -2 and -1 are the dialog's negative and positive button slots, and both buttons take
            // their listener from getOnClickListener().
            dialog.setButton(-2, negativeButton, getOnClickListener());
            this.alertDialog.setButton(-1, positiveButton, getOnClickListener());
        }
    }

    @Override // com.valberen.sau.common.compatible.BaseSauAlertDialog
    public void showDialog() {
        AlertDialog dialog = this.alertDialog;
        if (dialog != null && this.dialogBuilder != null) {
            // The message is rebuilt and set on both the builder and the dialog before show().
            this.dialogBuilder.setMessage(buildMessage());
            this.alertDialog.setMessage(buildMessage());
            dialog.show();
            // The message view is looked up only after show(), once the dialog's views exist, and
            // a null result is skipped.
            TextView textView = (TextView) dialog.findViewById(android.R.id.message);
            if (textView != null) {
                textView.setFallbackLineSpacing(false);
            }
            this.dialogBuilder.updateViewAfterShown();
        }
    }
}
