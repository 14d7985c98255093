// Stand-in for the vendor Settings switch controller (com.oplus.settingstilelib.application, its
// obfuscated name "g" kept): one switch that Settings shows for this app, read and set through
// SwitchesProvider.
package com.oplus.settingstilelib.application;

public abstract class g {
    /** The switch's metadata: the Settings category it is listed under. */
    public static class a {
        private final String mCategory;

        public a(String category) {
            mCategory = category;
        }

        public String getCategory() {
            return mCategory;
        }
    }

    public abstract String getSwitchKey();

    public abstract a getMetaData();

    public abstract boolean isChecked();

    public abstract boolean onCheckedChanged(boolean checked);

    public abstract String getErrorMessage(boolean checked);
}
