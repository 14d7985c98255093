/*
 * Configures a CommonHighlighter for one field by packing its five display options into a JSON
 * string, which becomes the highlighter's params.
 */
package com.oplus.oss.server.search.data;

import com.oplus.oss.common.utils.DmpLog;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonHighlighter extends Highlighter {
    public CommonHighlighter(String field,
                             int prefix,
                             int suffix,
                             boolean isEllipsis,
                             boolean isMatchPinYin,
                             int cutSubStringType) {
        super("CommonHighlighter", field);
        // The prefix and suffix arguments are stored under the keys prefixCount and suffixCount.
        // For example, prefix 10 and suffix 5 give "prefixCount":10 and "suffixCount":5 alongside
        // the other three keys.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("isEllipsis", isEllipsis);
            jsonObject.put("isMatchPinYin", isMatchPinYin);
            jsonObject.put("cutSubStringType", cutSubStringType);
            jsonObject.put("prefixCount", prefix);
            jsonObject.put("suffixCount", suffix);
        } catch (JSONException e) {
            // A failed put is only logged, and params still receive whatever keys were added
            // before it.
            DmpLog.error("CommonHighlighter", "put object in json object happen error : " + e.toString());
        }
        setParams(jsonObject.toString());
    }
}
