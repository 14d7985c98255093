// Stand-in for the vendor settings store (com.oplus.providers.AppSettings): reads and writes the
// same keys in Android's own Settings tables (android.provider.Settings).
package com.oplus.providers;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.Settings;

public class AppSettings {
    public static final class Global {
        public static int getInt(ContentResolver resolver, String name) throws Settings.SettingNotFoundException {
            return Settings.Global.getInt(resolver, name);
        }

        public static int getInt(ContentResolver resolver, String name, int def) {
            return Settings.Global.getInt(resolver, name, def);
        }

        public static boolean putInt(ContentResolver resolver, String name, int value) {
            return Settings.Global.putInt(resolver, name, value);
        }

        public static Uri getUriFor(String name) {
            return Settings.Global.getUriFor(name);
        }
    }

    public static final class System {
        public static int getInt(ContentResolver resolver, String name, int def) {
            return Settings.System.getInt(resolver, name, def);
        }

        public static boolean putInt(ContentResolver resolver, String name, int value) {
            return Settings.System.putInt(resolver, name, value);
        }

        public static Uri getUriFor(String name) {
            return Settings.System.getUriFor(name);
        }
    }

    public static final class Secure {
        public static int getInt(ContentResolver resolver, String name, int def) {
            return Settings.Secure.getInt(resolver, name, def);
        }
    }
}
