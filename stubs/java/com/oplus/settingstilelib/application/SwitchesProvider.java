// Stand-in for the vendor Settings switch provider (com.oplus.settingstilelib.application.
// SwitchesProvider): a ContentProvider through which Settings reads and sets the app's switches.
// call("getSwitches") lists them (key, category, checked); call("isChecked", key) and
// call("onCheckedChanged", key, {checked}) go to the controller of that key.
package com.oplus.settingstilelib.application;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import java.util.ArrayList;
import java.util.List;

public abstract class SwitchesProvider extends ContentProvider {
    public static final String EXTRA_KEY = "key";
    public static final String EXTRA_CATEGORY = "category";
    public static final String EXTRA_CHECKED = "checked";
    public static final String EXTRA_RESULT = "result";
    public static final String EXTRA_ERROR_MESSAGE = "error_message";
    private List<g> mControllers;

    protected abstract List<g> createSwitchControllers();

    @Override
    public boolean onCreate() {
        return true;
    }

    private synchronized List<g> controllers() {
        if (mControllers == null) {
            mControllers = createSwitchControllers();
        }
        return mControllers;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle result = new Bundle();
        if ("getSwitches".equals(method)) {
            ArrayList<Bundle> switches = new ArrayList<>();
            for (g controller : controllers()) {
                Bundle item = new Bundle();
                item.putString(EXTRA_KEY, controller.getSwitchKey());
                item.putString(EXTRA_CATEGORY, controller.getMetaData().getCategory());
                item.putBoolean(EXTRA_CHECKED, controller.isChecked());
                switches.add(item);
            }
            result.putParcelableArrayList(method, switches);
            return result;
        }
        for (g controller : controllers()) {
            if (!controller.getSwitchKey().equals(arg)) continue;
            if ("isChecked".equals(method)) {
                result.putBoolean(EXTRA_CHECKED, controller.isChecked());
            } else if ("onCheckedChanged".equals(method)) {
                boolean checked = extras != null && extras.getBoolean(EXTRA_CHECKED);
                boolean ok = controller.onCheckedChanged(checked);
                result.putBoolean(EXTRA_RESULT, ok);
                if (!ok) result.putString(EXTRA_ERROR_MESSAGE, controller.getErrorMessage(checked));
            }
            return result;
        }
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
