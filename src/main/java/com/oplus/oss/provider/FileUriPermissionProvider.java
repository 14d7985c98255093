/*
 * Exposes grant and revoke of file URI access to other apps through the provider call interface;
 * the query, insert, update, delete and type methods are empty stubs. A caller invokes call with
 * the grant method name and two lists paired by index: URI strings and integer media types. Each
 * pair is passed, with the caller's package name, to ThumbnailWorker.Companion.grantUri, or to
 * revokeUri when the revoke flag is set. The returned strings come back in a Bundle, keyed by the
 * input URI and also as an ordered list.
 */
package com.oplus.oss.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.oplus.oss.bussiness.thumbnail.ThumbnailWorker;
import com.oplus.oss.common.utils.ContextUtils;
import com.oplus.oss.common.utils.DmpLog;

import java.util.ArrayList;
import java.util.Objects;

public class FileUriPermissionProvider  extends ContentProvider {
    private static final String TAG = "FileUriPermissionProvider";

    private static final String GRANT_FILE_URI_PERMISSION_METHOD = "grant_file_uri_permission";
    private static final String FILE_URI_LIST_KEY = "file_uri_list";
    private static final String SUCCESS_FILE_URI_LIST_KEY = "success_file_uri_list";
    private static final String REVOKE_PERMISSION_KEY = "revoke_permission";
    private static final String FILE_URI_MEDIA_LIST_KEY = "file_uri_media_list";

    @Override
    public boolean onCreate() {
        // No setup is done here, so the provider is ready as soon as it is created.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        // Row queries are not served; callers get no cursor.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return "";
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
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return 0;
    }

    @Override
    public Bundle call(String authority, String method, String arg, Bundle extras) {
        // Any method name other than the grant constant falls through and returns null.
        DmpLog.info(TAG, "call, authority[" + authority + "], method[" + method + "]");
        Bundle result = new Bundle();
        if (method.equals(GRANT_FILE_URI_PERMISSION_METHOD)) {
            ArrayList<String> fileUriLists = extras.getStringArrayList(FILE_URI_LIST_KEY);
            ArrayList<Integer> fileMediaList = extras.getIntegerArrayList(FILE_URI_MEDIA_LIST_KEY);
            // A missing flag reads as false, so the default action is grant.
            boolean revokePermission = extras.getBoolean(REVOKE_PERMISSION_KEY);
            DmpLog.debug(TAG, "revokePermission = " + revokePermission);
            ArrayList<String> successUriLists = new ArrayList<>();
            // Both lists are paired by index: uri i has media type i
            if (fileUriLists != null && fileMediaList != null && fileUriLists.size() == fileMediaList.size()) {
                for (int i = 0; i < fileUriLists.size(); i++) {
                    String uri = fileUriLists.get(i);
                    int type = fileMediaList.get(i);
                    String translateUri;
                    if (!revokePermission) {
                        // If getCallingPackage returns null, requireNonNull throws and the whole
                        // call fails with no partial result.
                        translateUri = ThumbnailWorker.Companion.grantUri(ContextUtils.getContext(),
                                Objects.requireNonNull(getCallingPackage()), uri, type);
                    } else {
                        translateUri = ThumbnailWorker.Companion.revokeUri(ContextUtils.getContext(),
                                Objects.requireNonNull(getCallingPackage()), uri, type);
                    }

                    // The list keeps the input order, so entry i answers input URI i, even when
                    // two inputs repeat the same URI.
                    successUriLists.add(translateUri);
                    // A repeated input URI overwrites its earlier key here.
                    result.putString(uri, translateUri);
                }
            }
            // This key is always set, so mismatched or missing lists give an empty list rather
            // than no key.
            result.putStringArrayList(SUCCESS_FILE_URI_LIST_KEY, successUriLists);
            return result;
        }

        DmpLog.debug(TAG, "call other method return null");
        return null;
    }
}
