/*
 * Picks the SearchProcess for an incoming search from the caller package and the request Bundle.
 * createProcess reads the JSON "request" string (or, for one exempt caller with no request, the
 * "resource" key) to get the index name. For two quick-search caller packages it maps a few exact
 * index names to dedicated processes; everything else falls back to NonSdkCommonSearchProcess. The
 * instance keeps the last index name and whether a third-app file process was chosen, which
 * isReady reports, so those fields describe only the most recent createProcess call.
 */
package com.oplus.oss.enginecore.searchengine;

import android.os.Bundle;
import android.text.TextUtils;

import com.oplus.oss.bussiness.framework.search.SearchIndex;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.config.ConfigManager;
import com.oplus.oss.enginecore.exception.IllegalRequestArgumentException;
import com.oplus.oss.enginecore.searchengine.searchprocess.NonSdkCommonSearchProcess;
import com.oplus.oss.enginecore.searchengine.searchprocess.QuickSearchAiMemorySearchProcess;
import com.oplus.oss.enginecore.searchengine.searchprocess.QuickSearchNoteSearchProcess;
import com.oplus.oss.enginecore.searchengine.searchprocess.QuickSearchThirdAppFileSearchProcess;
import com.oplus.oss.enginecore.searchengine.searchprocess.SearchProcess;

import org.json.JSONException;
import org.json.JSONObject;

public class SimpleSearchFactory implements Checkable {
    /**
     * Set true only by createThirdAppFileProcess when it returns the third-app file process, and
     * reset to false at the start of every createProcess.
     */
    public boolean thirdAppFileSearch = false;

    /**
     * Index name from the last createProcess call; it is assigned before the empty check, so it
     * holds the value even when that call then throws.
     */
    public String indexName;

    @Override
    public boolean isReady() {
        return thirdAppFileSearch;
    }

    public boolean isIndexConfigured(SearchIndex index) {
        DmpLog.debug("SimpleSearchFactory", "index = " + this.indexName);
        return ConfigManager.getInstance().getIndexConfig(this.indexName) != null;
    }

    public SearchProcess createProcess(String callPackage, Bundle param) {
        // Reset first so that a previous call's third-app file choice does not leak into isReady
        // for this request.
        this.thirdAppFileSearch = false;
        String request = param.getString("request");
        String searchType = param.getString("searchType", "");

        // An empty request is rejected with code 10 unless the caller is the one exempt package,
        // which supplies the index through the "resource" key instead.
        if (TextUtils.isEmpty(request) && !TextUtils.equals(callPackage, "com.oplus.owork")) {
            String message = "process param fail, request is null";
            DmpLog.error("SimpleSearchFactory", message);
            throw new IllegalRequestArgumentException(message, 10);
        }
        try {
            String index = "";
            if (TextUtils.isEmpty(request)) {
                index = param.getString("resource");
            } else {
                // A missing "index" key or malformed JSON raises JSONException, which the catch
                // below turns into code 7.
                index = (new JSONObject(request)).getString("index");
            }
            this.indexName = index;
            if (TextUtils.isEmpty(index)) {
                String message = "process param fail, index is null";
                DmpLog.error("SimpleSearchFactory", message);
                throw new IllegalRequestArgumentException(message, 10);
            }

            // Only the two quick-search caller packages get index-specific processes, and not when
            // searchType is "ai" (it defaults to ""). The exempt package is not one of these two,
            // so this branch always has a non-empty request.
            if ((TextUtils.equals(callPackage, "com.heytap.quicksearchbox")
                    || TextUtils.equals(callPackage, "com.oplus.dmptool"))
                && !"ai".equals(searchType)) {

                // 0: note, 1: AI memory, 2: file, -1: other
                byte indexType = -1;
                // The switch on the hash is followed by equals, so only an exact index string sets
                // indexType; any other value stays -1 and falls through to the common process.
                switch (index.hashCode()) {
                    case -991557105: {
                        if (index.equals("com.coloros.note#note")) {
                            indexType = 0;
                        }
                        break;
                    }
                    case 3143036: {
                        if (index.equals("file")) {
                            indexType = 2;
                        }
                        break;
                    }
                    case 1933112209: {
                        if (index.equals("com.oplus.aimemory#donate_AIMemory")) {
                            indexType = 1;
                        }
                    }
                }

                switch (indexType) {
                    case 0: {
                        DmpLog.debug("SimpleSearchFactory", "Be quick search request , index is note . index = " + index);
                        return new QuickSearchNoteSearchProcess();
                    }
                    case 1: {
                        DmpLog.debug("SimpleSearchFactory", "Be quick search request , index = " + index);
                        return new QuickSearchAiMemorySearchProcess();
                    }
                    case 2: {
                        // Only the "file" index reaches here; whether it becomes a third-app file
                        // search depends on the request flag and on the file manager switch.
                        return this.createThirdAppFileProcess(request);
                    }
                }
                DmpLog.debug("SimpleSearchFactory", "Be quick search request , but index is not file . index = " + index);
                return new NonSdkCommonSearchProcess();
            } else {
                DmpLog.debug("SimpleSearchFactory", "no quick search request . callPackage = " + callPackage);
                return new NonSdkCommonSearchProcess();
            }
        } catch (JSONException e) {
            String message = "json error : " + "process request json fail, json format not legal";
            DmpLog.error("SimpleSearchFactory", message);
            throw new IllegalRequestArgumentException("process request json fail, json format not legal",
                7);
        }
    }

    /**
     * Parses the request again and returns the third-app file process only when
     * isSearchThirdAppFile is true (optBoolean gives false when the key is absent) and
     * SearchOtherAppFileManager reports search as open; only on that path is thirdAppFileSearch
     * set.
     */
    public final SearchProcess createThirdAppFileProcess(String request) throws JSONException{
        boolean isSearchThirdAppFile = (new JSONObject(request)).optBoolean("isSearchThirdAppFile");
        if (!isSearchThirdAppFile) {
            DmpLog.debug("SimpleSearchFactory", "Be quick search request index is file but be not search third app file");
            return new NonSdkCommonSearchProcess();
        } else if (!SearchOtherAppFileManager.getInstance().isOpenSearch()) {
            DmpLog.debug("SimpleSearchFactory", "file manager does not open switcher of searching third app file");
            return new NonSdkCommonSearchProcess();
        } else {
            this.thirdAppFileSearch = true;
            return new QuickSearchThirdAppFileSearchProcess();
        }
    }
}
