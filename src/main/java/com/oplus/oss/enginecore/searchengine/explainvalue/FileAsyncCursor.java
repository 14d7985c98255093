/*
 * Adds two derived columns, storageType and relativePath, to the columns a file search cursor
 * returns, and fills them for each result row. The constructor appends the two names after the
 * caller's columns and registers their indices. For each row, putCustomColumns reads absolutePath
 * only when the hit comes from the "file" index, and sorts it into inner storage, SD card or
 * unknown by its /storage prefix. It writes the part after that prefix as relativePath. Last, it
 * maps the hit's first field type to a recallType string.
 */
package com.oplus.oss.enginecore.searchengine.explainvalue;

import android.text.TextUtils;
import android.util.SparseArray;

import com.oplus.oss.config.OSSConfig;
import com.oplus.oss.enginecore.base.FieldStore;
import com.oplus.oss.enginecore.searchengine.SearchContext;
import com.oplus.oss.enginecore.searchengine.collector.CombineDocInfo;
import com.oplus.oss.enginecore.searchengine.combine.CombinedResultList;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * FileAsyncCursor
 */
public class FileAsyncCursor extends AsyncCursor {
    // Full path of the file; it is split into two more columns, storageType and relativePath @see below
    public static final String ABSOLUTE_PATH_FIELD_NAME = "absolutePath";

    /**
     * Flag used to initialize storageType column for file search results
     */
    private static final int UNKNOWN_STORAGE_TYPE = -1;

    /**
     * Inner Storage
     */
    private static final int INNER_STORAGE_TYPE = 0;

    /**
     * External Storage(such as SDcard ...)
     */
    private static final int SD_CARD_STORAGE_TYPE = 1;

    /**
     * Matches the emulated inner storage root with its numeric user directory, such as
     * "/storage/emulated/0"; the end of the match is where relativePath begins.
     */
    private static final Pattern INNER_STORAGE_PATTERN = Pattern.compile("^/storage/emulated/[0-9]+");

    /**
     * Tried only after the inner pattern fails, so it takes the first directory under /storage as
     * the volume; "/storage/emulated/legacy/a" would therefore count as an SD card path.
     */
    private static final Pattern SD_CARD_STORAGE_PATTERN = Pattern.compile("^/storage/[^/]+");

    /**
     * The bare emulated root has no user number, so the inner pattern misses it; an exact equality
     * check keeps it from being read as an SD card volume named "emulated".
     */
    private static final String INNER_STORAGE_PREFIX = "/storage/emulated";

    protected static final String STORAGE_TYPE_COLUMN_NAME = "storageType";

    protected static final String RELATIVE_PATH_COLUMN_NAME = "relativePath";

    protected static final String[] ADDITIONAL_COLUMNS = new String[] {
        STORAGE_TYPE_COLUMN_NAME, RELATIVE_PATH_COLUMN_NAME
    };

    /**
     * Store field id of absolutePath, looked up once from the search context's index config and
     * used for every row.
     */
    private final short mAbsolutePathFiledId;

    /**
     * Indicates to the user if the hitted key is precise match.
     */
    private static final String PRECISE_MATCHING_RECALL_TYPE_STRING = "precise";

    /**
     * Indicates to the user if the hitted key is fuzzy match.
     */
    private static final String DEFAULT_RECALL_TYPE_STRING = "fuzzy";

    private static final String UNKNOWN_RECALL_TYPE_STRING = "unknow";


    /**
     * Keys are the first field type of a hit; a key other than -1, 0 or 1 falls back to "unknow"
     * through the default argument of get.
     */
    private static final SparseArray<String> RECALL_TYPE_MAP = new SparseArray<String>() {
        {
            put(-1, UNKNOWN_RECALL_TYPE_STRING);
            put(0, DEFAULT_RECALL_TYPE_STRING);
            put(1, PRECISE_MATCHING_RECALL_TYPE_STRING);
        }
    };

    /**
     * Constructor
     *
     * @param searchContext search context
     * @param resultList    search result list
     * @param columns       the colum name that requires returned
     * @param extras        extras info
     */
    public FileAsyncCursor(SearchContext searchContext, CombinedResultList resultList, String[] columns,
            IExtrasInfo extras) {
        super(searchContext, resultList, columns, extras);

        // The extra columns go after the caller's columns, so the caller's indices stay the same
        // and storageType and relativePath take the last two slots.
        int allColumnsLength = columns.length + ADDITIONAL_COLUMNS.length;
        String[] allColumns = new String[allColumnsLength];

        mAbsolutePathFiledId = (short) searchContext.getIndexConfig().getStoreFieldId(ABSOLUTE_PATH_FIELD_NAME);

        System.arraycopy(columns, 0, allColumns, 0, columns.length);
        if (allColumnsLength - columns.length >= 0) {
            System.arraycopy(ADDITIONAL_COLUMNS, 0, allColumns, columns.length,
                    allColumnsLength - columns.length);
        }

        // Only the appended names go into mColumnsMap here, at indices columns.length and
        // columns.length + 1.
        for (int i = columns.length; i < allColumnsLength; i++) {
            mColumnsMap.put(allColumns[i], i);
        }

        mColumns = allColumns;
    }

    @Override
    public boolean putCustomColumns(int requiredPos, FieldStore fieldStore, CombineDocInfo combineDocInfo) {
        String fullFilePath = "";
        // Resource name of the index the hit came from; hits from any other index keep the empty
        // path and get storage type -1 with an empty relativePath.
        String indexName = OSSConfig.getInstance().getResource(combineDocInfo.getSecondaryRank());
        if (TextUtils.equals(indexName, "file")) {
            fullFilePath = (String) fieldStore.getFieldValue(mAbsolutePathFiledId);
        }
        boolean mark;
        if (TextUtils.isEmpty(fullFilePath)) {
            mark = mWindow.putLong(UNKNOWN_STORAGE_TYPE, requiredPos, getColumnNum(STORAGE_TYPE_COLUMN_NAME));
            mark = mark && mWindow.putString("", requiredPos, getColumnNum(RELATIVE_PATH_COLUMN_NAME));
        } else {
            int storageType;
            int regionEndPos;

            Matcher m1;

            // /storage/XXX/XXXXXX -> storage/XXX
            if ((m1 = INNER_STORAGE_PATTERN.matcher(fullFilePath)).find()) {
                storageType = INNER_STORAGE_TYPE;
                regionEndPos = m1.end();
            } else if (!fullFilePath.equals(INNER_STORAGE_PREFIX)) {
                Matcher m2;
                if ((m2 = SD_CARD_STORAGE_PATTERN.matcher(fullFilePath)).find()) {
                    storageType = SD_CARD_STORAGE_TYPE;
                    regionEndPos = m2.end();
                } else {
                    storageType = UNKNOWN_STORAGE_TYPE; // should not happen unless search results/field values
                    // are not valid,e.g., /storagedata/data/db
                    regionEndPos = 0;
                }
            } else {
                storageType = INNER_STORAGE_TYPE;
                regionEndPos = fullFilePath.length(); // that is , relativePath will be empty
            }

            // relativePath keeps its leading slash; an unknown root leaves regionEndPos at 0, so
            // the whole path is kept.
            String relativePath = fullFilePath.substring(regionEndPos);
            // && short-circuits, so once a put fails no later cell of this row is written and the
            // method returns false.
            mark = mWindow.putLong(storageType, requiredPos, getColumnNum(STORAGE_TYPE_COLUMN_NAME))
                    && mWindow.putString(relativePath, requiredPos, getColumnNum(RELATIVE_PATH_COLUMN_NAME));
        }
        // Only the first entry of the hit's field types decides the recall type: 1 gives
        // "precise", 0 gives "fuzzy".
        String flag = RECALL_TYPE_MAP.get(combineDocInfo.getFieldTypes().get(0).shortValue(),
                UNKNOWN_RECALL_TYPE_STRING);

        // Putting OSS Results into mWindow
        mark = mark && mWindow.putString(flag, requiredPos, getColumnNum("recallType"));

        return mark;
    }
}
