/*
 * Runs one query analysis driven entirely by bundle keys. It picks the text parser named under
 * "textParserName" from TextParserFactory and calls its analyze with the keyword, field, normalize
 * and entity flags, and command. It returns a new bundle carrying the TermList under "termList",
 * or null when the parser, keyword, command or result is missing.
 */
package com.search.queryparser.textparser;

import android.os.Bundle;
import android.util.Log;

import com.search.queryparser.utils.QpLog;

public class TextParserProxy {

    private static final String TAG = TextParserProxy.class.getSimpleName();

    /**
     * analyze the query and return the termList.
     *
     * @param reqId stored in the bundle as index_name.
     * @param bundle extra params.
     * @return bundle and the key is termList.
     */
    public static Bundle analyze(String reqId, Bundle bundle) {
        // bundle must be non-null, since it is read before any check.
        String textParserName = bundle.getString("textParserName");
        ITextParser textParser = TextParserFactory.getTextParser(textParserName);
        if(textParser == null){
            QpLog.e(TAG, "Error! failed to create textParser["+textParserName+"]");
            return null;
        }
        String keyword = bundle.getString("keyword");
        String field = bundle.getString("fieldName");
        String command = bundle.getString("command");
        boolean isNeedNerInfo = bundle.getBoolean("needNerInfos", false);
        // Bundle.getBoolean gives false when "needNormalize" is absent.
        boolean is_need_normalize = bundle.getBoolean("needNormalize");
        // Written into the caller's bundle before validation, so the bundle is changed even when
        // null is returned. The parser also receives this bundle as its params.
        bundle.putString("index_name", reqId);

        if(keyword == null || command == null ){
            QpLog.e(TAG, "textParser's params is null!");
            return null;
        }

        // A missing field is only logged and passed on as null.
        if (field == null) {
            Log.d(TAG, "field is null!");
        }

        TermList termList = textParser.analyze(keyword,field, is_need_normalize, isNeedNerInfo, command, bundle);

        if (termList == null) {
            QpLog.d(TAG, String.format("textParser[%s] get termList is null !", textParserName));
            return null;
        }

        Bundle data = new Bundle();
        data.putSerializable("termList", termList);
        return data;
    }

}
