/*
 * Builds the highlight objects placed in a request's highlight array. field and highlighter are
 * always set, and extras only when it is not null. If a put throws JSONException, the failure is
 * reported and the partly filled object is still returned.
 */
package com.oplus.oss.enginecore.searchengine.interceptor;

import com.oplus.oss.common.utils.DmpLog;

import org.json.JSONException;
import org.json.JSONObject;

public class QueryRequestJson {
    public static JSONObject createHighlight(String field, String highlighter) {
        return createHighlightWithExtras(field, highlighter, null);
    }

    public static JSONObject createHighlightWithExtras(String field, String highlighter, String extras) {
        JSONObject highlight = new JSONObject();
        try {
            highlight.put("field", field);
            highlight.put("highlighter", highlighter);
            if (extras != null) {
                highlight.put("extras", extras);
            }
        } catch (JSONException e) {
            DmpLog.report("QueryRequestJsonHolder", "generate sorter json failed due to json exception,just skip");
        }
        return highlight;
    }
}
