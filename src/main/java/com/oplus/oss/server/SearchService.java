/*
 * Answers query calls with a Cursor. call reads options from the Bundle and rejects an unknown
 * resource, then takes one of two paths. Without a request string, it pages the stored document
 * metadata of the index named by the index key. With one, it builds an SdkSearchHandler for the
 * caller's apiVersion and runs the search.
 */
package com.oplus.oss.server;

import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import com.oplus.oss.common.eventtrack.AIAskEvent;
import com.oplus.oss.common.eventtrack.BuriedManager;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.config.ConfigManager;
import com.oplus.oss.enginecore.storageengine.DatabaseManager;
import com.oplus.oss.enginecore.storageengine.RecordTextRewriter;
import com.oplus.oss.server.impl.CursorHandler;
import com.oplus.oss.server.search.SdkSearchHandler;
import com.oplus.oss.server.search.SearchFactory;
import com.oplus.oss.util.DebugLogger;

public class SearchService implements CursorHandler {
    private static final String TAG = "SearchService";

    /**
     * Serves only the queryDocuments method, so any other method, or a missing index name, yields
     * null.
     */
    public final Cursor queryByIndex(Bundle bundle) {
        String string = bundle.getString("index");
        if (TextUtils.isEmpty(string)) {
            DmpLog.error(TAG, "onQuery no index");
            return null;
        }
        String string2 = bundle.getString("method");
        Bundle bundle2 = bundle.getBundle("data");
        if ("queryDocuments".equals(string2)) {
            return queryDocuments(string, bundle2);
        }
        return null;
    }

    /**
     * The message context is set before the search runs, and exceptions from the factory or the
     * handler propagate to the caller.
     */
    public final Cursor queryBySearch(Bundle bundle) throws Exception {
        int i = bundle.getInt("apiVersion");
        String string = bundle.getString("callingPackage");
        SdkSearchHandler createHandler = SearchFactory.createHandler(i, string, bundle);
        BuriedManager.getInstance().setMessageContext(string);
        return createHandler.executeSearch(bundle);
    }

    /**
     * A null Bundle returns null at once. A non-empty language is passed to
     * RecordTextRewriter.setSharedSuffix before routing, and an empty one skips that call. A
     * non-empty resource whose id is -1 or that has no index config returns null before either
     * query path runs.
     */
    @Override
    public Cursor call(String str, Bundle bundle) throws Exception {
        DebugLogger.log(TAG, "onQuery arg: " + str + ", info: " + DmpLog.sanitize(bundle));
        if (bundle == null) {
            DmpLog.error(TAG, "onQuery bundle is null");
            return null;
        }
        String string = bundle.getString("language");
        if (!TextUtils.isEmpty(string)) {
            RecordTextRewriter.setSharedSuffix(string);
        }
        AIAskEvent.Companion.traceMixSearchQuery(String.valueOf(System.currentTimeMillis()), bundle);
        String string2 = bundle.getString("request");
        String string3 = bundle.getString("resource");
        if (!TextUtils.isEmpty(string3) && (ConfigManager.getInstance().getResourceId(string3) == -1 || ConfigManager.getInstance().getIndexConfig(string3) == null)) {
            DmpLog.error(TAG, "index do not exist, resource = " + string3);
            return null;
        } else if (TextUtils.isEmpty(string2)) {
            return queryByIndex(bundle);
        } else {
            return queryBySearch(bundle);
        }
    }

    /**
     * offset and length default to -1 when they are absent or when no data Bundle was sent, and
     * they are handed to queryMetaPaged as they are. Only the identification and checksum columns
     * are requested.
     */
    public final Cursor queryDocuments(String str, Bundle bundle) {
        int resourceId = ConfigManager.getInstance().getResourceId(str);
        int i = -1;
        int i2 = -1;
        if (bundle != null) {
            i2 = bundle.getInt("offset", -1);
            i = bundle.getInt("length", -1);
        }
        DmpLog.info(TAG, "queryDocuments index:" + str + ", id:" + resourceId + ", offset: " + i2 + ", length: " + i);
        return DatabaseManager.getInstance().queryMetaPaged(resourceId, new String[]{"identification", "checksum"}, i2, i);
    }
}
