// Stand-in for the update client's self-update dialog (com.valberen.sau.common.client.SauDialog):
// asks the system update service whether this app has a new version and, if so, shows the dialog
// the subclass creates. The update service is absent on a plain device, so the check finds no new
// version and no dialog is shown.
package com.valberen.sau.common.client;

import android.content.Context;
import android.os.IBinder;
import android.util.Log;
import com.valberen.sau.common.compatible.BaseSauAlertDialog;
import com.valberen.sau.common.compatible.BaseSauWaitProgressDialog;

public abstract class SauDialog {
    private final Builder mBuilder;
    private BaseSauAlertDialog mDialog;

    public abstract static class Builder {
        protected final Context mContext;
        protected final int mStyle;
        protected int mTextColor;
        protected BaseButtonAction mButtonAction;
        protected String mTitle;
        protected boolean mIsToCheck = true;
        protected String mCheckPackageName;
        protected float mDimAmount;
        protected int mWindowType;
        protected int mFlags;
        protected IBinder mWindowToken;
        protected int mPopInterval;

        public Builder(Context context, int style) {
            mContext = context;
            mStyle = style;
        }

        public Builder setTextColorId(int textColor) {
            mTextColor = textColor;
            return this;
        }

        @Deprecated
        public Builder setTextColorByRID(int textColor) {
            mTextColor = textColor;
            return this;
        }

        public Builder setButtonAction(BaseButtonAction buttonAction) {
            mButtonAction = buttonAction;
            return this;
        }

        public Builder setTitle(String title) {
            mTitle = title;
            return this;
        }

        public Builder setIsToCheck(boolean isToCheck) {
            mIsToCheck = isToCheck;
            return this;
        }

        public Builder setCheckPackageName(String checkPackageName) {
            mCheckPackageName = checkPackageName;
            return this;
        }

        public Builder setDimAmount(float dimAmount) {
            mDimAmount = dimAmount;
            return this;
        }

        public Builder setWindowType(int windowType) {
            mWindowType = windowType;
            return this;
        }

        public Builder setFlags(int flags) {
            mFlags = flags;
            return this;
        }

        public Builder setWindwoToken(IBinder windowToken) {
            mWindowToken = windowToken;
            return this;
        }

        public Builder setPopInterval(int second) {
            mPopInterval = second;
            return this;
        }

        public abstract SauDialog build();
    }

    protected SauDialog(Builder builder) {
        mBuilder = builder;
    }

    public abstract BaseSauAlertDialog createSauAlertDialog(Context context);

    public abstract BaseSauWaitProgressDialog createSauWaitProgressDialog(Context context);

    /** Checks for a new version of the app; none is offered without the update service. */
    public void sauCheckSelfUpdate() {
        Log.i("SauDialog", "no system update service: " + mBuilder.mContext.getPackageName() + " is up to date");
    }

    public void dismissSauDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }
}
