/*
 * A file highlighter that handles the "name" and "source_name" fields itself through title
 * highlighting and passes every other field to QuicksearchFileHighlighter. The constructor
 * resolves the resource name and stored-field id from the config for the request's index.
 * isNeededField accepts these two fields only when they are the configured field, and otherwise
 * defers to the superclass.
 */
package com.oplus.oss.enginecore.searchengine.explainvalue;

import android.util.SparseArray;

import com.oplus.oss.config.ConfigManager;
import com.oplus.oss.config.IndexConfig;
import com.oplus.oss.enginecore.base.FieldStore;
import com.oplus.oss.enginecore.searchengine.collector.CombineDocInfo;
import com.oplus.oss.enginecore.searchengine.syntax.SyntaxRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ThirdAppFileFileHighlighter extends QuicksearchFileHighlighter {

    /**
     * Fills the inherited mField, mResourceName and mFieldId from the global ConfigManager, using
     * the request's index id.
     */
    public ThirdAppFileFileHighlighter(SyntaxRequest syntaxRequest, String field) {
        mField = field;
        int indexID = syntaxRequest.getIndexID();
        IndexConfig nearRTIndexConfig = ConfigManager.getInstance().getIndexConfig(indexID);
        mResourceName = nearRTIndexConfig.getResource();
        mFieldId = (short) nearRTIndexConfig.getStoreFieldId(field);
    }

    @Override
    public Map<String, JSONObject> highlight(SyntaxRequest syntaxRequest, FieldStore fieldStore, SparseArray<Long> payload, CombineDocInfo docInfo) {
        Map<String, JSONObject> ret = new HashMap<>();
        List<String> terms = getTerms(syntaxRequest);
        switch (mField) {
            case "source_name": // fall through
            case "name":
                // The stored value is read as a String, and the configured field name becomes the
                // key of the returned map.
                JSONObject titleHighlights = highlightTitle(terms, (String) fieldStore.getFieldValue(mFieldId));
                if (titleHighlights == null) {
                    // No title highlight gives null rather than an empty map, and callers such as
                    // createHighlight skip null maps.
                    return null;
                }
                ret.put(mField, titleHighlights);
                return ret;
            default:
                break;
        }
        return super.highlight(syntaxRequest, fieldStore, payload, docInfo);
    }

    @Override
    public boolean isNeededField(String field) {
        // True only when the requested field equals the configured field for these two names. For
        // example, a highlighter for "name" rejects "source_name" unless the superclass accepts
        // it.
        return (mField.equals("name") && "name".equals(field))
                || (mField.equals("source_name") && "source_name".equals(field))
                || super.isNeededField(field);
    }
}
