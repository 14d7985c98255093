// Stand-in for the vendor's encrypted preferences (com.oplus.sdp.shortdata.SdpEncryptedSharedPreferences).
// The vendor's secure data service is absent here, so the values are kept in Android's own private
// SharedPreferences of the same name (not encrypted); the security and protection levels given
// with a value are accepted.
package com.oplus.sdp.shortdata;

import android.content.Context;
import android.content.SharedPreferences;
import com.oplus.sdp.utils.DataProtectionLevel;
import com.oplus.sdp.utils.DataSecurityLevel;

public class SdpEncryptedSharedPreferences {
    private final SharedPreferences mPreferences;

    public SdpEncryptedSharedPreferences(Context context, String name) {
        String prefName = name.endsWith(".xml") ? name.substring(0, name.length() - 4) : name;
        mPreferences = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
    }

    public String getString(String key, String defValue) {
        return mPreferences.getString(key, defValue);
    }

    public Editor edit() {
        return new Editor(mPreferences.edit());
    }

    public static class Editor {
        private final SharedPreferences.Editor mEditor;

        Editor(SharedPreferences.Editor editor) {
            mEditor = editor;
        }

        public Editor putString(String key, String value, DataSecurityLevel securityLevel, DataProtectionLevel protectionLevel) {
            mEditor.putString(key, value);
            return this;
        }

        public void apply() {
            mEditor.apply();
        }
    }
}
