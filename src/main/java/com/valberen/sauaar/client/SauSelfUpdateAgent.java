/*
 * Builds a self-update dialog agent through a fluent builder, and supplies the agent with this
 * package's alert and waiting-progress dialogs. Each builder setter forwards its value to the
 * shared dialog builder and returns this builder's own type, so a chain of setters can still end
 * in build(). build() hands the configured builder to the private constructor, which is the only
 * way to create the agent.
 */
package com.valberen.sauaar.client;

import android.content.Context;
import android.os.IBinder;

import com.valberen.sau.common.client.BaseButtonAction;
import com.valberen.sau.common.client.SauDialog;
import com.valberen.sau.common.compatible.BaseSauAlertDialog;
import com.valberen.sau.common.compatible.BaseSauWaitProgressDialog;
import com.valberen.sauaar.dialog.SauAlertDialog;
import com.valberen.sauaar.dialog.SauWaitProgressDialog;

public class SauSelfUpdateAgent extends SauDialog {

    /**
     * Each override calls the parent setter and only narrows the return type so that chained calls
     * keep this subtype.
     */
    public static class SauSelfUpdateBuilder extends SauDialog.Builder {

        public SauSelfUpdateBuilder(Context context, int style) {
            super(context, style);
        }

        /**
         * Uses a style of 0 when none is given.
         */
        public SauSelfUpdateBuilder(Context context) {
            this(context, 0);
        }

        @Override
        public SauSelfUpdateBuilder setTextColorId(int textColor) {
            super.setTextColorId(textColor);
            return this;
        }

        /**
         * Still marked deprecated, and it forwards to the parent in the same way as the other
         * setters.
         */
        @Override
        @Deprecated
        public SauSelfUpdateBuilder setTextColorByRID(int textColor) {
            super.setTextColorByRID(textColor);
            return this;
        }

        @Override
        public SauSelfUpdateBuilder setButtonAction(BaseButtonAction buttonAction) {
            super.setButtonAction(buttonAction);
            return this;
        }

        @Override
        public SauSelfUpdateBuilder setTitle(String title) {
            super.setTitle(title);
            return this;
        }

        @Override
        public SauSelfUpdateBuilder setIsToCheck(boolean isToCheck) {
            super.setIsToCheck(isToCheck);
            return this;
        }

        @Override
        public SauSelfUpdateBuilder setCheckPackageName(String checkPackageName) {
            super.setCheckPackageName(checkPackageName);
            return this;
        }

        @Override
        public SauSelfUpdateBuilder setDimAmount(float dimAmount) {
            super.setDimAmount(dimAmount);
            return this;
        }

        @Override
        public SauSelfUpdateBuilder setWindowType(int windowType) {
            super.setWindowType(windowType);
            return this;
        }

        @Override
        public SauSelfUpdateBuilder setFlags(int flags) {
            super.setFlags(flags);
            return this;
        }

        @Override
        public SauSelfUpdateBuilder setWindwoToken(IBinder imageToken) {
            super.setWindwoToken(imageToken);
            return this;
        }

        @Override
        public SauSelfUpdateBuilder setPopInterval(int second) {
            super.setPopInterval(second);
            return this;
        }

        /**
         * Returns the agent subtype rather than the parent dialog type.
         */
        @Override
        public SauSelfUpdateAgent build() {
            return new SauSelfUpdateAgent(this);
        }
    }

    /**
     * Factory hooks that give the shared dialog code this package's alert dialog and
     * waiting-progress dialog classes.
     */
    @Override
    public BaseSauAlertDialog createSauAlertDialog(Context context) {
        return new SauAlertDialog(context);
    }

    @Override
    public BaseSauWaitProgressDialog createSauWaitProgressDialog(Context context) {
        return new SauWaitProgressDialog(context);
    }

    /**
     * Private, so build() on the builder is the only way to create an agent.
     */
    private SauSelfUpdateAgent(SauSelfUpdateBuilder builder) {
        super(builder);
    }
}
