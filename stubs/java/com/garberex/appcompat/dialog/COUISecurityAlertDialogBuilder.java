// Stand-in for the COUI security dialog builder (com.garberex.appcompat.dialog.COUISecurityAlertDialogBuilder):
// an alert dialog with a positive and a negative button and an optional check box under the message;
// the selected listener gets the button pressed (DialogInterface.BUTTON_*) and the check box state.
package com.garberex.appcompat.dialog;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;

public class COUISecurityAlertDialogBuilder extends COUIAlertDialogBuilder {
    public interface OnSelectedListener {
        void onSelected(int whichButton, boolean isCheck);
    }

    private boolean checked;
    private boolean hasCheckBox;
    private int checkBoxString;
    private int negativeString;
    private int positiveString;
    private OnSelectedListener selectedListener;

    public COUISecurityAlertDialogBuilder(Context context) {
        super(context);
    }

    public COUISecurityAlertDialogBuilder setChecked(boolean checked) {
        this.checked = checked;
        return this;
    }

    public COUISecurityAlertDialogBuilder setHasCheckBox(boolean hasCheckBox) {
        this.hasCheckBox = hasCheckBox;
        return this;
    }

    public COUISecurityAlertDialogBuilder setCheckBoxString(int resId) {
        checkBoxString = resId;
        return this;
    }

    /** The statement line under the check box; this stand-in shows none. */
    public COUISecurityAlertDialogBuilder setShowStatementText(boolean show) {
        return this;
    }

    /** The message and check box share one content area here, as the merged layout does. */
    public COUISecurityAlertDialogBuilder setHasMessageMerge(boolean merge) {
        return this;
    }

    public COUISecurityAlertDialogBuilder setNegativeString(int resId) {
        negativeString = resId;
        return this;
    }

    public COUISecurityAlertDialogBuilder setPositiveString(int resId) {
        positiveString = resId;
        return this;
    }

    public COUISecurityAlertDialogBuilder setOnSelectedListener(OnSelectedListener listener) {
        selectedListener = listener;
        return this;
    }

    @Override
    public AlertDialog create() {
        AppCompatCheckBox box = new AppCompatCheckBox(getContext());
        box.setChecked(checked);
        if (hasCheckBox) {
            if (checkBoxString != 0) {
                box.setText(checkBoxString);
            }
            setView(box);
        }
        DialogInterface.OnClickListener click = (d, which) -> {
            if (selectedListener != null) {
                selectedListener.onSelected(which, hasCheckBox && box.isChecked());
            }
        };
        if (positiveString != 0) {
            setPositiveButton(positiveString, click);
        }
        if (negativeString != 0) {
            setNegativeButton(negativeString, click);
        }
        return super.create();
    }
}
