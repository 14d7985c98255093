// Stand-in for the vendor wrapper of the Settings search-index contract
// (com.oplus.wrapper.provider.SearchIndexablesContract): the columns of Android's own
// android.provider.SearchIndexablesContract.
package com.oplus.wrapper.provider;

public class SearchIndexablesContract {
    public static final String[] INDEXABLES_XML_RES_COLUMNS = android.provider.SearchIndexablesContract.INDEXABLES_XML_RES_COLUMNS;
    public static final String[] INDEXABLES_RAW_COLUMNS = android.provider.SearchIndexablesContract.INDEXABLES_RAW_COLUMNS;
    public static final String[] NON_INDEXABLES_KEYS_COLUMNS = android.provider.SearchIndexablesContract.NON_INDEXABLES_KEYS_COLUMNS;
    public static final int COLUMN_INDEX_RAW_TITLE = android.provider.SearchIndexablesContract.COLUMN_INDEX_RAW_TITLE;
    public static final int COLUMN_INDEX_RAW_KEYWORDS = android.provider.SearchIndexablesContract.COLUMN_INDEX_RAW_KEYWORDS;
    public static final int COLUMN_INDEX_RAW_SCREEN_TITLE = android.provider.SearchIndexablesContract.COLUMN_INDEX_RAW_SCREEN_TITLE;
    public static final int COLUMN_INDEX_RAW_INTENT_ACTION = android.provider.SearchIndexablesContract.COLUMN_INDEX_RAW_INTENT_ACTION;
    public static final int COLUMN_INDEX_RAW_INTENT_TARGET_PACKAGE = android.provider.SearchIndexablesContract.COLUMN_INDEX_RAW_INTENT_TARGET_PACKAGE;
    public static final int COLUMN_INDEX_RAW_INTENT_TARGET_CLASS = android.provider.SearchIndexablesContract.COLUMN_INDEX_RAW_INTENT_TARGET_CLASS;
    public static final int COLUMN_INDEX_RAW_KEY = android.provider.SearchIndexablesContract.COLUMN_INDEX_RAW_KEY;
    public static final int COLUMN_INDEX_NON_INDEXABLE_KEYS_KEY_VALUE = android.provider.SearchIndexablesContract.COLUMN_INDEX_NON_INDEXABLE_KEYS_KEY_VALUE;
}
