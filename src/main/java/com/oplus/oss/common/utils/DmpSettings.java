/*
 * Wraps one private SharedPreferences file named "DmpSettings" with typed getters and setters, and
 * registers ContentObservers on global app-settings URIs. The preferences object and a single
 * Editor are created lazily on first use and kept in public static fields, so remove and every
 * setter share the same Editor. An empty or null key is refused with a logged error: getters
 * return the caller's default and setters return false. Each write commits at once and returns the
 * result of commit. ContextUtils must already hold a context before the first call.
 */
package com.oplus.oss.common.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.ContentObserver;
import android.text.TextUtils;

import com.oplus.providers.AppSettings;

import java.util.Set;

public class DmpSettings {

  private static final String TAG = "DmpSettings";
  private static final String NAME = "DmpSettings";

  /**
   * Shared by remove and every setter; each of them puts one change and commits it right away, so
   * no change stays pending between calls.
   */
  public static Editor editor;
  public static SharedPreferences preferences;

  // getBoolean from preferences
  public static boolean getBoolean(String key, boolean def) {
    // The key check runs before SharedPreferences is touched, so an empty key never opens the
    // file; the other getters and setters repeat this pattern.
    if (TextUtils.isEmpty(key)) {
      DmpLog.error(TAG, "getBoolean error: key can not be empty or null");
      return def;
    }
    return getPreferences().getBoolean(key, def);
  }

  /**
   * Created from getPreferences() on the first call and reused afterwards.
   */
  public static Editor getEditor() {
    if (editor == null) {
      editor = getPreferences().edit();
    }
    return editor;
  }

  // getInt from preferences
  public static int getInt(String key, int def) {
    if (TextUtils.isEmpty(key)) {
      DmpLog.error(TAG, "getInt error: key can not be empty or null");
      return def;
    }
    return getPreferences().getInt(key, def);
  }

  // getLong from preferences
  public static long getLong(String key, long def) {
    if (TextUtils.isEmpty(key)) {
      DmpLog.error(TAG, "getLong error: key can not be empty or null");
      return def;
    }
    return getPreferences().getLong(key, def);
  }

  public static SharedPreferences getPreferences() {
    if (preferences == null) {
      // MODE_PRIVATE keeps the file private to this app; if ContextUtils returns null here, this
      // line throws NullPointerException.
      preferences = ContextUtils.getContext()
          .getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }
    return preferences;
  }

  // getString from preferences
  public static String getString(String key, String def) {
    if (TextUtils.isEmpty(key)) {
      DmpLog.error(TAG, "getString error: key can not be empty or null");
      return def;
    }
    return getPreferences().getString(key, def);
  }

  // getStringSet from preferences
  public static Set<String> getStringSet(String key, Set<String> def) {
    if (TextUtils.isEmpty(key)) {
      DmpLog.error(TAG, "getStringSet error: key can not be empty or null");
      return def;
    }
    return getPreferences().getStringSet(key, def);
  }

  public static void registerObserver(final String settingsName,
      final ContentObserver observer) {
    DmpLog.debug(TAG, "register setting change " + settingsName + " " + observer
        .hashCode());
    // The last argument is notifyForDescendants, so changes to URIs below the settings URI also
    // reach the observer.
    ContextUtils.getContext().getContentResolver().registerContentObserver(
        AppSettings.Global.getUriFor(settingsName), true, observer);
  }

  // remove from preferences
  public static boolean remove(String key) {
    // Unlike the setters, the key is not checked for emptiness and goes straight to the shared
    // editor.
    Editor editor = getEditor();
    editor.remove(key);

    // commit writes synchronously and reports success, which is why these methods can return a
    // boolean.
    return editor.commit();
  }

  // setBoolean into preferences
  public static boolean setBoolean(String key, boolean value) {
    if (TextUtils.isEmpty(key)) {
      DmpLog.error(TAG, "setBoolean error: key can not be empty or null");
      return false;
    }
    Editor editor = getEditor();
    editor.putBoolean(key, value);

    return editor.commit();
  }

  // setInt into preferences
  public static boolean setInt(String key, int value) {
    if (TextUtils.isEmpty(key)) {
      DmpLog.error(TAG, "setInt error: key can not be empty or null");
      return false;
    }
    Editor editor = getEditor();
    editor.putInt(key, value);

    return editor.commit();
  }

  // setLong into preferences
  public static boolean setLong(String key, long value) {
    if (TextUtils.isEmpty(key)) {
      DmpLog.error(TAG, "setLong error: key can not be empty or null");
      return false;
    }
    Editor editor = getEditor();
    editor.putLong(key, value);

    return editor.commit();
  }

  // setString into preferences
  public static boolean setString(String key, String value) {
    if (TextUtils.isEmpty(key)) {
      DmpLog.error(TAG, "setString error: key can not be empty or null");
      return false;
    }
    Editor editor = getEditor();
    editor.putString(key, value);

    return editor.commit();
  }

  // setStringSet into preferences
  public static boolean setStringSet(String key, Set<String> value) {
    if (TextUtils.isEmpty(key)) {
      DmpLog.error(TAG, "setStringSet error: key can not be empty or null");
      return false;
    }
    Editor editor = getEditor();
    editor.putStringSet(key, value);

    return editor.commit();
  }

  public static void unregisterObserver(final ContentObserver observer) {
    DmpLog.debug(TAG, "unregister setting change " + observer.hashCode());
    ContextUtils.getContext().getContentResolver().unregisterContentObserver(
        observer);
  }
}
