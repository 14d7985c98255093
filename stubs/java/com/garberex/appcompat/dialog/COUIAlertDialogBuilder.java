// Stand-in for the COUI alert dialog builder (com.garberex.appcompat.dialog.COUIAlertDialogBuilder): an
// androidx AlertDialog.Builder whose setters return this builder (so COUI-only calls chain), themed
// with the COUI dialog style by default; its buttons are COUIButtons, as in the library's dialog. A
// button set with isEmphasized true gets its text in the theme's accent colour; a blurred background
// blurs what lies behind the window (Android 12+); a list set together with a message is shown under
// the message.
package com.garberex.appcompat.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.view.LayoutInflaterCompat;

import com.garberex.appcompat.button.COUIButton;
import com.garberex.appcompat.contextutil.COUIContextUtil;

public class COUIAlertDialogBuilder extends AlertDialog.Builder {
    private final boolean[] emphasized = new boolean[3];
    private boolean blurBackground;
    private boolean hasMessage;
    private ListAdapter listAdapter;
    private DialogInterface.OnClickListener listListener;
    private AlertDialog dialog;

    public COUIAlertDialogBuilder(Context context) {
        this(context, com.support.dialog.R.style.COUIAlertDialog_Center);
    }

    public COUIAlertDialogBuilder(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    public COUIAlertDialogBuilder setTitle(int titleId) {
        super.setTitle(titleId);
        return this;
    }

    @Override
    public COUIAlertDialogBuilder setTitle(CharSequence title) {
        super.setTitle(title);
        return this;
    }

    @Override
    public COUIAlertDialogBuilder setMessage(int messageId) {
        hasMessage = true;
        super.setMessage(messageId);
        return this;
    }

    @Override
    public COUIAlertDialogBuilder setMessage(CharSequence message) {
        hasMessage = message != null;
        super.setMessage(message);
        return this;
    }

    @Override
    public COUIAlertDialogBuilder setView(View view) {
        super.setView(view);
        return this;
    }

    @Override
    public COUIAlertDialogBuilder setCancelable(boolean cancelable) {
        super.setCancelable(cancelable);
        return this;
    }

    @Override
    public COUIAlertDialogBuilder setOnDismissListener(DialogInterface.OnDismissListener listener) {
        super.setOnDismissListener(listener);
        return this;
    }

    @Override
    public COUIAlertDialogBuilder setAdapter(ListAdapter adapter, DialogInterface.OnClickListener listener) {
        listAdapter = adapter;
        listListener = listener;
        return this;
    }

    @Override
    public COUIAlertDialogBuilder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
        super.setPositiveButton(textId, listener);
        return this;
    }

    @Override
    public COUIAlertDialogBuilder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        super.setPositiveButton(text, listener);
        return this;
    }

    public COUIAlertDialogBuilder setPositiveButton(int textId, DialogInterface.OnClickListener listener, boolean isEmphasized) {
        emphasized[0] = isEmphasized;
        return setPositiveButton(textId, listener);
    }

    public COUIAlertDialogBuilder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener, boolean isEmphasized) {
        emphasized[0] = isEmphasized;
        return setPositiveButton(text, listener);
    }

    @Override
    public COUIAlertDialogBuilder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
        super.setNegativeButton(textId, listener);
        return this;
    }

    @Override
    public COUIAlertDialogBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
        super.setNegativeButton(text, listener);
        return this;
    }

    public COUIAlertDialogBuilder setNegativeButton(int textId, DialogInterface.OnClickListener listener, boolean isEmphasized) {
        emphasized[1] = isEmphasized;
        return setNegativeButton(textId, listener);
    }

    @Override
    public COUIAlertDialogBuilder setNeutralButton(int textId, DialogInterface.OnClickListener listener) {
        super.setNeutralButton(textId, listener);
        return this;
    }

    public COUIAlertDialogBuilder setNeutralButton(int textId, DialogInterface.OnClickListener listener, boolean isEmphasized) {
        emphasized[2] = isEmphasized;
        return setNeutralButton(textId, listener);
    }

    public COUIAlertDialogBuilder setBlurBackgroundDrawable(boolean blur) {
        blurBackground = blur;
        return this;
    }

    @Override
    public AlertDialog create() {
        ListView list = null;
        if (listAdapter != null && hasMessage) {
            // AlertDialog drops the list when a message is set, so the list goes in as the view.
            list = new ListView(getContext());
            list.setAdapter(listAdapter);
            super.setView(list);
        } else if (listAdapter != null) {
            super.setAdapter(listAdapter, listListener);
        }
        dialog = super.create();
        installButtonFactory(dialog);
        if (list != null) {
            final AlertDialog shown = dialog;
            list.setOnItemClickListener((parent, view, position, id) -> {
                if (listListener != null) {
                    listListener.onClick(shown, position);
                }
                shown.dismiss();
            });
        }
        if (blurBackground && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && dialog.getWindow() != null) {
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.flags |= WindowManager.LayoutParams.FLAG_BLUR_BEHIND;
            lp.setBlurBehindRadius(Math.round(24 * getContext().getResources().getDisplayMetrics().density));
            dialog.getWindow().setAttributes(lp);
        }
        return dialog;
    }

    /**
     * The dialog's layout inflates its Buttons as COUIButtons; other views as AppCompat makes them.
     * The dialog's inflater is its own (a clone of the activity's), so the factory goes ahead of
     * any it took over from the activity.
     */
    private static void installButtonFactory(AlertDialog dialog) {
        LayoutInflater inflater = LayoutInflater.from(dialog.getContext());
        final AppCompatDelegate delegate = dialog.getDelegate();
        LayoutInflaterCompat.setFactory2(inflater, new LayoutInflater.Factory2() {
            @Override
            public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
                if ("Button".equals(name)) {
                    return new COUIButton(context, attrs);
                }
                return delegate.createView(parent, name, context, attrs);
            }

            @Override
            public View onCreateView(String name, Context context, AttributeSet attrs) {
                return onCreateView(null, name, context, attrs);
            }
        });
    }

    @Override
    public AlertDialog show() {
        AlertDialog shown = create();
        shown.show();
        updateViewAfterShown();
        return shown;
    }

    /** Applies what needs the dialog's views, which exist only once it is shown. */
    public void updateViewAfterShown() {
        if (dialog == null) {
            return;
        }
        int accent = COUIContextUtil.getAttrColor(dialog.getContext(), androidx.appcompat.R.attr.colorAccent);
        int[] which = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL};
        for (int i = 0; i < which.length; i++) {
            Button button = dialog.getButton(which[i]);
            if (emphasized[i] && button != null) {
                button.setTextColor(accent);
            }
        }
    }
}
