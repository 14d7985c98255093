/*
 * Filters out hidden files unless the request asks for them. Param "true" makes filter return
 * false for every document. Param "false" makes filter return true for documents whose flag brief
 * equals 1. Any other non-null string rejects the request at construction.
 */
package com.oplus.oss.enginecore.searchengine.filter;

import com.oplus.oss.enginecore.exception.IllegalRequestArgumentException;
import com.oplus.oss.enginecore.searchengine.collector.CombineDocInfo;

public class HiddenFileFilter extends GeneralBriefLoader implements IFilter {

    private static final int IS_HIDDEN_FILE_FLAG = 1;
    /**
     * When true, filter keeps every document without reading the brief.
     */
    private final boolean mNeedHiddenFileFlag;

    public HiddenFileFilter(String field, String param) {
        super(field);
        switch (param) {
            case "true":
                mNeedHiddenFileFlag = false;
                break;
            case "false":
                mNeedHiddenFileFlag = true;
                break;
            default:
                throw new IllegalRequestArgumentException("HiddenFileFilter param is neither true nor false!", 10);
        }

    }

    @Override
    public boolean filter(CombineDocInfo docInfo) {
        if (mNeedHiddenFileFlag) {
            return false;
        } else {
            Object hiddenFileFlagObj = docInfo.getObjects()[getPos()];
            // The slot must hold an Integer, and any value other than 1, such as 0, keeps the
            // document.
            int hiddenFileFlag = (int) hiddenFileFlagObj;
            return hiddenFileFlag == IS_HIDDEN_FILE_FLAG;
        }
    }
}
