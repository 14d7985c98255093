/*
 * Cut strategy that ignores the tokens and returns the field value unchanged, null included.
 */
package com.oplus.oss.enginecore.searchengine.explainvalue;

import java.util.List;

/**
 * 返回数据
 */
public class AllSubString implements ICutSubString {

    private static final String TAG = "AllSubString";


    @Override
    public String cut(List<String> contentToken, String metaFieldData) {
        return metaFieldData;
    }

}
