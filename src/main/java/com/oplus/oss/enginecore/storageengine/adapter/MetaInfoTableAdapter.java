/*
 * Reads and writes the "metainfo" table in each resource's SQLCipher database. That table holds
 * one row per document, keyed by docID, with an identification, a checksum, a valid flag,
 * highlight data and per-field columns whose names end in "Com". Column names and value types come
 * from the resource's IndexConfig. Store fields with name type 3 map to "<name>Com" columns, and
 * getMetaDatas and queryMetaDatas read them back into ProtoItem objects. Deletion is mostly soft:
 * rows get valid=0 and their docIDs are recorded through DeletedMetaInfoTableAdapter. Several
 * methods split long ID lists so that each statement binds at most 999 parameters.
 */
package com.oplus.oss.enginecore.storageengine.adapter;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.SparseArray;

import com.oplus.oss.common.exception.DatabaseReadWriteException;
import com.oplus.oss.common.utils.CollectionUtils;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.common.utils.TimeUtils;
import com.oplus.oss.config.ConfigManager;
import com.oplus.oss.config.IndexConfig;
import com.oplus.oss.config.index.IFieldConfig;
import com.oplus.oss.config.index.StoreFieldConfig;
import com.oplus.oss.enginecore.base.FieldStore;
import com.oplus.oss.enginecore.searchengine.query.extractor.TextExtractor;
import com.oplus.oss.enginecore.storageengine.DatabaseHelper;
import com.oplus.oss.enginecore.storageengine.item.ProtoItem;
import com.oplus.oss.enginecore.storageengine.utils.CursorValues;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

public class MetaInfoTableAdapter {
    private static final String TAG = "MetaInfoTableAdapter";
    /**
     * Cached ConfigManager instance, used to look up the IndexConfig that decides column names and
     * value types for a resource.
     */
    public static final ConfigManager configManager = ConfigManager.getInstance();

    public static Cursor getTodoRepeatCursor() {
        int resID = ConfigManager.getInstance().getResourceId(ConfigManager.getNoteTodoResource());
        String[] projection = {"docID", "alarm_timeCom", "repeat_ruleCom"};
        //noinspection TryFinallyCanBeTryWithResources
        try {
            Cursor cursor = DatabaseHelper.getHelper(resID).openReadable().query("metainfo", projection,
                "valid = 1 and repeat_ruleCom IS NOT NULL",
                null, null, null, null, null);
            // An empty cursor is closed here so that it does not leak, because the caller only
            // ever sees null for the no-rows case.
            if (cursor.getCount() > 0) {
                return cursor;
            }
            cursor.close();
            return null;
        } catch (Exception ex) {
            throw new DatabaseReadWriteException(ex, 5068);
        }
    }

    /**
     * Sets textReviewResult to newResult for every listed docID in a single UPDATE, with no
     * batching, so the list size is bounded by the database's parameter limit. Returns false and
     * reports when no row changed, for example when none of the IDs exist.
     */
    public static boolean updateReviewResults(int resID, List<String> docIDs, int newResult) {
        ContentValues values = new ContentValues();
        values.put("textReviewResult", newResult);

        String selection = "docID IN(" + TableAdapter.buildPlaceholders(docIDs.size()) + ")";
        String[] selectionArgs = docIDs.toArray(String[]::new);
        int updateRet = TableAdapter.update(resID, "metainfo", values, selection, selectionArgs);
        if (updateRet <= 0) {
            DmpLog.report(TAG, "updateReviewResults failed, res=" + resID);
            return false;
        }

        return true;
    }

    /**
     * Maps docID to textReviewResult for the valid rows among docIDs. IDs missing from the table
     * are simply absent from the map.
     */
    public static Map<Integer, Integer> getReviewStatusByDocIds(int resID, int[] docIDs) {
        Map<Integer, Integer> resultMap = new HashMap<>();
        int start = 0;
        while (start < docIDs.length) {
            int end;
            // Batches of 998 IDs plus the trailing valid argument give 999 bound parameters per
            // query. For 2000 IDs the ranges are [0,998), [998,1996) and [1996,2000).
            if (docIDs.length - start > 998) {
                end = start + 998;
            } else {
                end = docIDs.length;
            }
            int length = end - start;
            String selection = "docID IN(" + TableAdapter.buildPlaceholders(length) + ") AND valid=?";
            String[] selectionArgs = new String[length + 1];

            int index = 0;
            while (start < end) {
                selectionArgs[index++] = String.valueOf(docIDs[start]);
                start++;
            }
            // The last slot holds the value for "valid=?", which comes after the IN list in the
            // selection string.
            selectionArgs[index] = String.valueOf(1);

            List<String> projection = new ArrayList<>();
            projection.add("docID");
            projection.add("textReviewResult");

            try (Cursor cursor = DatabaseHelper.getHelper(resID).openReadable().query("metainfo",
                    projection.toArray(new String[0]), selection, selectionArgs, null, null, null)) {
                while (cursor.moveToNext()) {
                    resultMap.put(cursor.getInt(0), cursor.getInt(1));
                }
            } catch (Exception e) {
                // A failure in any batch stops the loop and returns whatever earlier batches
                // already put into the map, so the result can be partial without an exception.
                DmpLog.report(TAG, "getReviewStatusByDocIDs failed, " + e.getMessage());
                return resultMap;
            }

            start = end;
        }
        return resultMap;
    }

    /**
     * Builds a "path|size|date" key from three columns of one docID using the caller's database
     * handle. Null columns are skipped together with their separator: path "/a", size null and
     * date "5" give "/a|5". Returns null when the row is missing or the query fails, and "" when
     * all three columns are null.
     */
    public static String getKeyValueByDocId(SQLiteDatabase db, int docID) {
        StringBuilder keyValue = new StringBuilder();
        try (Cursor cursor = db.rawQuery(
                "SELECT absolutePathCom, sizeCom, date_modifiedCom FROM metainfo WHERE docID=?",
                new String[]{String.valueOf(docID)})) {
            if (cursor == null || !cursor.moveToNext()) {
                return null;
            }
            String path = cursor.getString(0);
            String size = cursor.getString(1);
            String dateModified = cursor.getString(2);
            if (path != null) {
                keyValue.append(path);
            }
            if (size != null) {
                if (keyValue.length() > 0) {
                    keyValue.append("|");
                }
                keyValue.append(size);
            }
            if (dateModified != null) {
                if (keyValue.length() > 0) {
                    keyValue.append("|");
                }
                keyValue.append(dateModified);
            }
            return keyValue.toString();
        } catch (Exception e) {
            DmpLog.error(TAG, "getKeyValueByDocId error: " + e.getMessage());
            return null;
        }
    }

    /**
     * Generic read of metainfo with the caller's projection, filter and order. Errors are logged
     * and turned into null instead of thrown, and the caller owns and must close the cursor.
     */
    public static Cursor getMetaData(int resID, String[] projection, String selection, String[] selectionArgs,
                                     String orderBy) {
        try {
            return DatabaseHelper.getHelper(resID).openReadable().query("metainfo", projection, selection,
                    selectionArgs, null, null, orderBy);
        } catch (Exception e) {
            DmpLog.error(TAG, "getMetaData error: " + e.getMessage());
            return null;
        }
    }

    /**
     * Same as queryByDocIds with the valid filter fixed to "1", so only valid rows are returned.
     */
    public static Cursor queryValidByDocIds(int resID, List<String> docIDs) {
        return queryByDocIds(resID, docIDs, "1");
    }

    /**
     * Queries all columns for the given docIDs. When validValue is null, rows are returned
     * whatever their valid flag. Returns null for a null or empty list, and the list is not
     * batched.
     */
    public static Cursor queryByDocIds(int resID, List<String> docIDs, String validValue) {
        if (docIDs == null || docIDs.isEmpty()) {
            return null;
        }
        String selection = "docID IN(" + TableAdapter.buildPlaceholders(docIDs.size()) + ")";
        int size = docIDs.size();
        // One extra argument slot is reserved only when the valid filter will be appended.
        String[] selectionArgs = new String[validValue != null ? size + 1 : size];
        int index = 0;
        for (String docID : docIDs) {
            selectionArgs[index++] = String.valueOf(docID);
        }
        // only filter by valid when a value is given
        if (validValue != null) {
            selection = selection + " AND valid=?";
            selectionArgs[index] = validValue;
        }
        return DatabaseHelper.getHelper(resID).openReadable().query("metainfo", null, selection, selectionArgs,
                null, null, null);
    }

    /**
     * Returns the first valid row whose identification matches, or null. The valid=? clause and
     * getValidMetaDatas' own filtering both exclude invalid rows.
     */
    public static FieldStore getValidMetaByIdentification(int resID, String identification) {
        String selection = "identification=? AND valid=?";
        String[] selectionArgs = new String[]{String.valueOf(identification), String.valueOf(1)};
        List<FieldStore> metaDataList = getValidMetaDatas(resID, selection, selectionArgs);
        return (metaDataList != null && metaDataList.size() > 0) ? metaDataList.get(0) : null;
    }

    /**
     * Looks up one valid row by docID, returning null when it is absent or invalid.
     */
    public static FieldStore getValidMetaByDocId(int resID, int docID) {
        String selection = "docID=? AND valid=?";
        String[] selectionArgs = new String[]{String.valueOf(docID), String.valueOf(1)};
        List<FieldStore> metaDataList = getValidMetaDatas(resID, selection, selectionArgs);
        return (metaDataList != null && metaDataList.size() > 0) ? metaDataList.get(0) : null;
    }

    /**
     * Unlike getValidMetaByDocId, passes includeInvalid=true and has no valid filter, so a
     * soft-deleted row is still returned.
     */
    public static FieldStore getMetaByDocId(int resID, int docID) {
        String selection = "docID=?";
        String[] selectionArgs = new String[] { String.valueOf(docID) };
        List<FieldStore> metaDataList = getMetaDatas(resID, true, selection, selectionArgs);
        return (metaDataList != null && metaDataList.size() > 0) ? metaDataList.get(0) : null;
    }

    /**
     * Wrapper that drops rows whose valid column is not 1 after the query, whatever the selection
     * says.
     */
    public static List<FieldStore> getValidMetaDatas(int resID, String selection, String[] selectionArgs) {
        return getMetaDatas(resID, false, selection, selectionArgs);
    }

    /**
     * Reads the fixed columns plus every "Com" store column for matching rows and wraps each row
     * in a ProtoItem. Columns 0 to 4 are valid, docID, identification, checksum and highlightType.
     * The Com columns follow in the iteration order of getComColumns' SparseArray, which is
     * ascending by field number. Returns null instead of an empty list, and wraps any error in
     * DatabaseReadWriteException code 5032.
     */
    public static List<FieldStore> getMetaDatas(int resID, boolean includeInvalid,
                                                String selection,
                                                String[] selectionArgs) {
        List<FieldStore> dataRet = new ArrayList<>();
        List<String> projectionList = new ArrayList<>();
        SparseArray<String> comColumnArray = getComColumns(resID);

        projectionList.add("valid");
        projectionList.add("docID");
        projectionList.add("identification");
        projectionList.add("checksum");
        projectionList.add("highlightType");

        // Add computedStoreFieldCom columns
        for (int i = 0; i < comColumnArray.size(); i++) {
            projectionList.add(comColumnArray.valueAt(i));
        }

        String[] projections = projectionList.toArray(new String[0]);

        // querying...
        try (Cursor cursor = DatabaseHelper.getHelper(resID).openReadable().query("metainfo", projections,
                selection, selectionArgs, null, null, null)) {
            if (cursor != null) {
                final IndexConfig indexConfig = configManager.getIndexConfig(resID);
                // The identification column's value type comes from the index config, so
                // CursorValues can read it as the configured type instead of a fixed one.
                int identificationType = indexConfig.getIdentificationConfig().getFieldType();
                while (cursor.moveToNext()) {
                    // skip invalid metadata.
                    boolean valid = 1 == cursor.getInt(0);
                    if (!valid && !includeInvalid) {
                        continue;
                    }

                    // saving meta into FieldStore.
                    ProtoItem item = new ProtoItem(
                            cursor.getInt(1),
                            valid,
                            CursorValues.getValue(identificationType, cursor, 2),
                            cursor.getLong(3),
                            (byte) cursor.getInt(4),
                            null
                    );

                    // Com columns start at cursor index 5, right after the five fixed columns, and
                    // advance in step with i. Reordering the fixed projection entries would shift
                    // every field value.
                    int columnIndex = 5;
                    for (int i = 0; i < comColumnArray.size(); i++, columnIndex++) {
                        // getting field and field type.
                        short field = (short) comColumnArray.keyAt(i);
                        IFieldConfig config = indexConfig.getFieldConfig(field);
                        Object fieldValue = CursorValues.getValue(config.getFieldType(), cursor, columnIndex);
                        item.putFieldValue(field, fieldValue);
                    }
                    dataRet.add(item);
                }
            }
        } catch (Exception ex) {
            throw new DatabaseReadWriteException(ex, 5032);
        }
        return (dataRet.isEmpty()) ? null : dataRet;
    }

    /**
     * Fetches valid rows for docIDs in batches of 998 (+1 valid argument) and returns them in the
     * same order as the input. A docID with no valid row yields a null entry, so the list can
     * contain nulls. If a whole batch returns nothing, that batch adds no entries at all, and
     * later entries no longer line up with input positions.
     */
    public static List<FieldStore> getMetaDatasByDocIds(int resID, int[] docIDs) {
        if (null == docIDs || docIDs.length == 0) {
            DmpLog.report(TAG, "getMetaDatas, docIDs size:" + (docIDs == null ? null : docIDs.length));
            return null;
        }

        List<FieldStore> results = new ArrayList<>();
        int start = 0;
        while (start < docIDs.length) {
            int end = ((docIDs.length - start) > 998) ? start + 998
                        : docIDs.length;
            String selection = "docID IN("
                    + TableAdapter.buildPlaceholders(end - start) + ")"
                    + " AND valid=?";
            String[] docIDStrs = new String[end - start + 1];
            int index = 0;
            for (int begin = start; begin < end;) {
                docIDStrs[index++] = String.valueOf(docIDs[begin++]);
            }
            docIDStrs[index] = String.valueOf(1); // add valid value to selection args
            List<FieldStore> tmpResults = getValidMetaDatas(resID, selection, docIDStrs);
            if (null != tmpResults) {
                // Each input ID is matched with findMetaByDocId's binary search over the batch's
                // results, which relies on those results being ordered ascending by the value
                // size() returns.
                for (; start < end; ++start) {
                    // 如果查不到该docID则返回null
                    results.add(findMetaByDocId(tmpResults, docIDs[start]));
                }
            }
            start = end;
        }
        return (results.isEmpty()) ? null : results;
    }

    /**
     * Same batching and per-ID matching as getMetaDatasByDocIds, but reads only the named columns
     * through queryMetaDatas. Empty docIDs or columnNames return null.
     */
    public static List<FieldStore> getMetaDatasByDocIdsAndColumns(int resID, int[] docIDs,
                                                                  String[] columnNames) {
        if (CollectionUtils.isEmptyObject(docIDs) || CollectionUtils.isEmptyObject(columnNames)) {
            DmpLog.report(TAG, "getMetaDatas, " + "docIDs or columnNames is empty");
            return null;
        }

        List<FieldStore> results = new ArrayList<>();
        int start = 0;
        while (start < docIDs.length) {
            int end = ((docIDs.length - start) > 998) ? start + 998
                        : docIDs.length;
            String selection = "docID IN("
                    + TableAdapter.buildPlaceholders(end - start) + ")"
                    + " AND valid=?";
            String[] docIDStrs = new String[end - start + 1];
            int index = 0;
            for (int begin = start; begin < end;) {
                docIDStrs[index++] = String.valueOf(docIDs[begin++]);
            }
            docIDStrs[index] = String.valueOf(1); // add valid value to selection args
            List<FieldStore> tmpResults = queryMetaDatas(resID, columnNames, selection, docIDStrs, null, null);
            if (null != tmpResults) {
                for (; start < end; ++start) {
                    // 如果查不到该docID则返回null
                    results.add(findMetaByDocId(tmpResults, docIDs[start]));
                }
            }
            start = end;
        }
        return (results.isEmpty()) ? null : results;
    }

    /**
     * Reads the next page of at most limit valid rows with docID greater than docId, ordered by
     * docID, so the last docID of one page is passed in to get the next. For the resource named
     * "file", rows are further restricted to typeCom=4.
     */
    public static List<FieldStore> getMetaDatasAfterDocId(int resID, String[] columnNames, int docId, int limit) {
        String resource = ConfigManager.getInstance().getResource(resID);
        String extraCondition = "valid=1 AND docID>" + docId;
        if ("file".equals(resource)) {
            extraCondition = "typeCom=4 AND " + extraCondition;
        }
        return queryMetaDatas(resID, columnNames, extraCondition, null, "docID", String.valueOf(limit));
    }

    /**
     * Reads the requested columns into ProtoItems, always adding docID and highlightType to the
     * projection. Names unknown to the index config are logged and skipped. Name type 3 columns
     * are read from their "Com" column, and the remaining values are read by their configured
     * type. Returns null for no rows and wraps errors in code 5032.
     */
    public static List<FieldStore> queryMetaDatas(int resID, String[] columnNames, String selection, String[] selectionArgs, String orderBy, String limit) {
        List<FieldStore> dataRet = new ArrayList<>();
        List<String> projectionList = new ArrayList<>();
        List<Integer> typeList = new ArrayList<>();
        List<Integer> fieldList = new ArrayList<>();

        for (String columnName : columnNames) {
            StoreFieldConfig storeFieldConfig = configManager.getIndexConfig(resID).getStoreFieldConfig(columnName);
            if (storeFieldConfig == null) {
                DmpLog.report(TAG, "getMetaDatas ignore unknown column:" + columnName);
                continue;
            }
            // Name type 3 marks a stored field whose database column carries the "Com" suffix, so
            // "title" is queried as "titleCom".
            if (storeFieldConfig.getFieldNameType() == 3) {
                projectionList.add(getComColumnName(columnName));
            } else {
                projectionList.add(columnName);
            }
            // typeList and fieldList are filled in step with projectionList, so index j refers to
            // the same column in all three lists for every requested name that was kept.
            typeList.add(storeFieldConfig.getFieldType());
            fieldList.add(storeFieldConfig.getField());
        }

        // docID is added last if missing. The named switch cases below handle it, so the default
        // branch never looks up its missing typeList or fieldList entry.
        if (!projectionList.contains("docID")) {
            projectionList.add("docID");
        }

        if (!projectionList.contains("highlightType")) {
            projectionList.add("highlightType");
        }

        String[] projections = projectionList.toArray(new String[0]);

        // querying...
        try (Cursor cursor = DatabaseHelper.getHelper(resID).openReadable().query("metainfo", projections,
                selection, selectionArgs, null, null, orderBy, limit)) {
            if (cursor != null) {
                IndexConfig indexConfig = configManager.getIndexConfig(resID);
                int identificationFieldType = indexConfig.getIdentificationConfig().getFieldType();
                while (cursor.moveToNext()) {
                    // saving meta into FieldStore.
                    ProtoItem item = new ProtoItem();

                    // Each projection name selects how its value is stored. Reserved names go to
                    // dedicated setters, and every other column becomes a field value keyed by its
                    // configured field number.
                    for (int j = 0; j < projections.length; j++) {
                        switch (projections[j]) {
                            case "docID":
                                item.setFieldType(cursor.getInt(j));
                                break;
                            case "valid":
                                item.setEnabled(1 == cursor.getInt(j));
                                break;
                            case "identification":
                                item.setData(CursorValues.getValue(identificationFieldType, cursor, j));
                                break;
                            case "checksum":
                                item.setTimestamp(cursor.getLong(j));
                                break;
                            case "highlightType":
                                item.setType((byte) cursor.getInt(j));
                                break;
                            // The highlight text is stored as the item's path with type 1. When
                            // highlightType was appended to the projection after the requested
                            // columns, its case runs later and overwrites that type with the
                            // stored value.
                            case "highlight":
                                item.setTypeAndPath((byte) 1, cursor.getString(j));
                                break;
                            default:
                                item.putFieldValue(fieldList.get(j).shortValue(), CursorValues.getValue(
                                        typeList.get(j), cursor, j));
                        }
                    }
                    dataRet.add(item);
                }
            }
        } catch (Exception ex) {
            throw new DatabaseReadWriteException(ex, 5032);
        }
        return (dataRet.isEmpty()) ? null : dataRet;
    }

    /**
     * Binary search over items ordered ascending by size(), which is the value insertMetaData
     * writes into the docID column. Returns the match or null. With an empty list, high is -1 and
     * the loop never runs.
     */
    public static FieldStore findMetaByDocId(List<FieldStore> items, int docId) {
        // binary search
        int low = 0;
        int high = items.size() - 1;

        while (low <= high) {
            // The unsigned shift halves the sum without going negative if low+high exceeds
            // Integer.MAX_VALUE.
            int mid = (low + high) >>> 1;
            FieldStore midVal = items.get(mid);

            if (midVal.size() > docId) {
                high = mid - 1;
            } else if (midVal.size() < docId) {
                low = mid + 1;
            } else {
                return midVal;
            }
        }
        return null;
    }

    /**
     * Counts valid rows whose highlightType equals 2, with 0 passed as the fallback value to
     * TableAdapter.getLong.
     */
    public static int countHighlighted(int resID) {
        String sql = "SELECT COUNT() FROM metainfo WHERE highlightType=? AND valid=?";
        String[] args = new String[]{String.valueOf(2), String.valueOf(1)};
        return (int) TableAdapter.getLong(resID, sql, args, 0L);
    }

    /**
     * Counts valid rows whose highlight text is at least length characters long. The int is
     * concatenated into the SQL, and only the valid flag is bound.
     */
    public static int countHighlightLengthAtLeast(int resID, int length) {
        String sql = "SELECT COUNT() FROM metainfo WHERE LENGTH(highlight) >=" + length +
                " AND valid=?";
        String[] args = new String[]{String.valueOf(1)};
        return (int) TableAdapter.getLong(resID, sql, args, 0L);
    }


    /**
     * Highest docID in the table, including invalid rows, with -1 passed as the fallback value.
     */
    public static int getMaxDocId(int resID) {
        return (int) TableAdapter.getLong(resID, "SELECT MAX(docID) FROM metainfo", null, -1L);
    }

    /**
     * Returns every valid row's identification read as an int, in ascending order. The array is
     * sized from the row count before reading, and an empty table gives a zero-length array.
     */
    public static int[] getValidIdentifications(int resID) {
        try (Cursor cursor = DatabaseHelper.getHelper(resID).openReadable().query("metainfo",
                new String[] { "identification" }, "valid=?",
                new String[] { String.valueOf(1) }, null, null,
                "identification ASC", null)) {
            if (null != cursor) {
                int[] array = new int[cursor.getCount()];
                for (int index = 0; cursor.moveToNext(); ++index) {
                    array[index] = cursor.getInt(0);
                }
                return array;
            }
            return null;
        } catch (Exception ex) {
            throw new DatabaseReadWriteException(ex, 5066);
        }
    }

    /**
     * Returns the highlight text for docID whatever its valid flag, or null when the row is
     * missing. Errors are thrown with code 5042.
     */
    public static String getHighlight(int resID, int docID) {
        List<String> projectionList = new ArrayList<>();
        projectionList.add("highlight");
        String[] selectionArgs = new String[]{String.valueOf(docID)};
        String[] projections = projectionList.toArray(new String[0]);
        try (Cursor cursor = DatabaseHelper.getHelper(resID).openReadable().query("metainfo", projections,
                "docID=?", selectionArgs, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception ex) {
            throw new DatabaseReadWriteException(ex, 5042);
        }
        return null;
    }

    /**
     * Runs an arbitrary SQL string without arguments on the readable database. Errors are logged
     * and returned as null, and the caller closes the cursor.
     */
    public static Cursor executeRawQuery(int resID, String sql) {
        try {
            return DatabaseHelper.getHelper(resID).openReadable().rawQuery(sql, null);
        } catch (Exception e) {
            DmpLog.error(TAG, "executeQuery: " + sql + " error: " + e.getMessage());
            return null;
        }
    }

    /**
     * Valid calendar rows whose statusCom is not 2 and whose isRepeatCom is set, with their times.
     * Returns null rather than an empty cursor, and the caller closes a non-null one.
     */
    public static Cursor getCalendarCursor() {
        int resID = ConfigManager.getInstance().getResourceId("calendar");
        String[] projection = {"docID", "startTimeCom", "endTimeCom", "isRepeatCom"};
        //noinspection TryFinallyCanBeTryWithResources
        try {
            Cursor cursor = DatabaseHelper.getHelper(resID).openReadable().query("metainfo", projection,
                "valid = 1 and statusCom != 2 and isRepeatCom IS NOT NULL",
                    null, null, null, null, null);
            if (cursor.getCount() > 0) {
                return cursor;
            }
            cursor.close();
            return null;
        } catch (Exception ex) {
            throw new DatabaseReadWriteException(ex, 5067);
        }
    }

    /**
     * Valid calendar rows with statusCom = 2 that belong to the given originIdCom values, one
     * placeholder per ID. Returns null when there are none.
     */
    public static Cursor getCalendarSeriesCursor(String[] originIds) {
        int resID = ConfigManager.getInstance().getResourceId("calendar");
        String[] projection = {"docID", "startTimeCom", "endTimeCom", "originIdCom", "lastDateCom", "statusCom"};
        //noinspection TryFinallyCanBeTryWithResources
        try {
            Cursor cursor = DatabaseHelper.getHelper(resID).openReadable().query("metainfo", projection,
                "valid = 1 and statusCom = 2 and originIdCom in ("
                        + TableAdapter.buildPlaceholders(originIds.length) + ")",
                    originIds, null, null, null, null);
            if (cursor.getCount() > 0) {
                return cursor;
            }
            cursor.close();
            return null;
        } catch (Exception ex) {
            throw new DatabaseReadWriteException(ex, 5067);
        }
    }

    public static Cursor getCalendarTodoCursor(boolean unfinishedOnly) {
        int resID = ConfigManager.getInstance().getResourceId("calendarTodo");
        String[] projection = {"docID", "start_timeCom", "rruleCom"};
        String selection = unfinishedOnly ? "valid = 1 AND rruleCom IS NOT NULL AND (finish_timeCom IS NULL OR finish_timeCom = '0')"
                : "valid = 1 AND rruleCom IS NOT NULL";
        //noinspection TryFinallyCanBeTryWithResources
        try {
            Cursor cursor = DatabaseHelper.getHelper(resID).openReadable().query("metainfo",
                    projection, selection, null, null, null, null, null);
            if (cursor.getCount() > 0) {
                return cursor;
            }
            cursor.close();
            return null;
        } catch (Exception ex) {
            throw new DatabaseReadWriteException(ex, 5068);
        }
    }

    /**
     * Returns the largest value of the resource's last-modified Com column among docIds, or 0 when
     * the resource has no such column, the list is empty, or the query fails. Failures are
     * reported, not thrown.
     */
    public static long calculateLastModified(int resID, List<Integer> docIds) {
        String column = TextExtractor.Companion.getLastModifiedKey(ConfigManager.getInstance().getResource(resID));
        long lastModified = 0L;
        if (column == null || docIds.isEmpty()) {
            return lastModified;
        }

        // Build SQL query
        String sql = "SELECT MAX(" + getComColumnName(column) +  ") "
                + "FROM metainfo"
                + " WHERE docID"
                + " IN(" + TableAdapter.buildPlaceholders(docIds.size()) + ")";
        String[] selectionArgs = docIds.stream().map(String::valueOf).toArray(String[]::new);
        try (Cursor cursor = DatabaseHelper.getHelper(resID).openReadable().rawQuery(sql, selectionArgs)) {
            if (cursor.moveToNext()) {
                lastModified = cursor.getLong(0);
                DmpLog.debug(TAG, "calculateLastModified " + lastModified);
            }
        } catch (Exception e) {
            DmpLog.report(TAG, "calculateLastModified failed " + e.getMessage());
        }
        return lastModified;
    }

    /**
     * Row count that forces SQLite to use metainfo_valid_index, with 0 as the fallback value.
     */
    public static int countValid(int resID) {
        String sql = "SELECT count() FROM metainfo INDEXED BY metainfo_valid_index";
        return (int) TableAdapter.getLong(resID, sql, null, 0L);
    }

    /**
     * Counts rows whose store-field column equals value and whose valid flag matches valid.
     * Returns -1 when the field does not map to a store column.
     */
    public static int countDocsByField(int resID, short field, String value, boolean valid) {
        String columnName = getColumnName(resID, field);
        if (TextUtils.isEmpty(columnName)) {
            DmpLog.error(TAG, "getDocCount, invalid store field:" + field + ", resID:" + resID);
            return -1;
        }
        String sql = "SELECT count() FROM metainfo INDEXED BY metainfo_valid_index"
                + " WHERE " + columnName + "=?"
                + " AND valid=?";

        String[] selectionArgs = new String[] { value, String.valueOf(valid ? 1 : 0) };
        return (int) TableAdapter.getLong(resID, sql, selectionArgs, 0L);
    }

    /**
     * Returns the docIDs of rows matching the selection, or null when none match. Errors are
     * thrown with code 5034.
     */
    public static int[] queryDocIds(int resID, String selection, String[] selectionArgs) {
        String[] projections = new String[] { "docID" };
        try (Cursor cursor = DatabaseHelper.getHelper(resID).openReadable().query("metainfo", projections, selection,
                selectionArgs, null, null, null)) {
            if (cursor != null) {
                int[] ret = new int[cursor.getCount()];
                int index = 0;
                while (cursor.moveToNext()) {
                    ret[index++] = cursor.getInt(0);
                }
                return (ret.length == 0) ? null : ret;
            }
        } catch (Exception ex) {
            throw new DatabaseReadWriteException(ex, 5034);
        }
        return null;
    }

    public static int[] getDocIdsByValid(int resID, boolean isValid) {
        String selection = "valid=?";
        return queryDocIds(resID, selection, new String[] { String.valueOf(isValid ? 1 : 0) });
    }

    /**
     * ORDER BY is appended to the selection text because queryDocIds passes no orderBy. The result
     * is therefore the valid docIDs for the identifications in ascending docID order.
     */
    public static int[] getDocIdsByIdentifications(int resID, List<String> identifications) {
        String selection = "identification"
                + " IN(" + TableAdapter.buildPlaceholders(identifications.size()) + ")"
                + " AND valid=1"
                + " ORDER BY docID";
        String[] selectionArgs = identifications.stream().map(Object::toString).toArray(String[]::new);
        return queryDocIds(resID, selection, selectionArgs);
    }

    /**
     * Joins four title-related columns of one docID with "-", whatever its valid flag.
     * StringBuilder appends a null column as the text "null", so values "a", null, "p", "k" give
     * "a-null-p-k". Returns null when the row is missing.
     */
    public static String getTitleKey(int resID, int docID) {
        List<String> projectionList = new ArrayList<>();
        projectionList.add("data_title_normalizedCom");
        projectionList.add("screen_titleCom");
        projectionList.add("packageCom");
        projectionList.add("data_key_referenceCom");
        String[] selectionArgs = new String[]{String.valueOf(docID)};
        String[] projections = projectionList.toArray(new String[0]);
        try (Cursor cursor = DatabaseHelper.getHelper(resID).openReadable().query("metainfo", projections,
                "docID=?", selectionArgs, null, null, null)) {
            if (cursor.moveToFirst()) {
                StringBuilder titleKey = new StringBuilder();
                for (int i = 0; i < projectionList.size(); i++) {
                    if (i > 0) {
                        titleKey.append("-");
                    }
                    titleKey.append(cursor.getString(i));
                }
                return titleKey.toString();
            }
        } catch (Exception ex) {
            throw new DatabaseReadWriteException(ex, 5042);
        }
        return null;
    }

    /**
     * Generic query on any table of the resource's database with optional grouping. Errors are
     * thrown with code 5043, and the caller closes the cursor.
     */
    public static Cursor queryTable(int resID, String tableName, String[] projection,
                                    String selection, String[] selectionArgs, String groupBy) {
        try {
            return DatabaseHelper.getHelper(resID).openReadable().query(tableName, projection, selection, selectionArgs,
                    groupBy, null, null, null);
        } catch (Exception ex) {
            throw new DatabaseReadWriteException(ex, 5043);
        }
    }

    /**
     * Pages through valid rows using SQLite's "offset,limit" LIMIT form. Offset 20 and limit 10
     * give "20,10", and -1 for either value means no LIMIT.
     */
    public static Cursor queryPage(int resID, String[] projection, int offset, int limit) {
        String selection = "valid=?";
        String[] selectionArgs = new String[]{ String.valueOf(1) };
        String pageLimit = null;
        if (offset != -1 && limit != -1) {
            pageLimit = offset + "," + limit;
        }
        try {
            return DatabaseHelper.getHelper(resID).openReadable().query("metainfo", projection, selection,
                    selectionArgs, null, null, null, pageLimit);
        } catch (Exception ex) {
            throw new DatabaseReadWriteException(ex, 5043);
        }
    }

    /**
     * Projects docID, if asked, plus the column for each store field, always restricting to valid
     * rows. Selection 'x=?' becomes 'valid = 1 and x=?'. Returns null instead of an empty cursor
     * and throws code 5033 on error.
     */
    public static Cursor queryColumns(int resID, boolean includeDocID, short[] storeFields, String selection, String[] selectionArgs,
                                      String sortOrder, String limit) {
        List<String> projectionList = new ArrayList<>();
        if (includeDocID) {
            projectionList.add("docID");
        }
        if (storeFields != null) {
            for (short field : storeFields) {
                projectionList.add(getColumnName(resID, field));
            }
        }

        String[] projections = projectionList.toArray(new String[0]);
        String fullSelection = "valid = 1";
        if (!TextUtils.isEmpty(selection)) {
            fullSelection += " and " + selection;
        }

        // querying...
        try {
            Cursor cursor = DatabaseHelper.getHelper(resID).openReadable().query("metainfo", projections,
                    fullSelection, selectionArgs, null, null, sortOrder, limit);
            if (cursor != null && cursor.getCount() > 0) {
                return cursor;
            }
            if (cursor != null) {
                cursor.close();
            }
            return null;
        } catch (Exception ex) {
            throw new DatabaseReadWriteException(ex, 5033);
        }
    }

    /**
     * Maps a field number to its metainfo column. Only config type 0 is treated as a store field:
     * name type 3 appends "Com" and other types use the bare name. Other config types give null.
     */
    public static String getColumnName(int resID, short field) {
        IFieldConfig fieldConfig = configManager.getIndexConfig(resID).getFieldConfig(field);
        if (fieldConfig.getConfigType() == 0) {
            int nameType = ((StoreFieldConfig) fieldConfig).getFieldNameType();
            if (3 == nameType) {
                return fieldConfig.getFieldName() + "Com";
            } else {
                return fieldConfig.getFieldName();
            }
        }
        // invalid fields
        return null;
    }

    /**
     * Reads up to limit valid rows with textReviewResult -1, ordered by docID. When docIds are
     * given, the search is restricted to those IDs.
     */
    public static List<FieldStore> getUnreviewedMetaDatas(int resID, int limit,
                                                          String[] projection, List<String> docIds) {
        String selection = "valid=1 AND textReviewResult=-1";
        String[] selectionArgs = null;
        if (null != docIds && !docIds.isEmpty()) {
            selectionArgs = docIds.stream().map(Object::toString).toArray(String[]::new);
            selection = "docID IN("
                    + TableAdapter.buildPlaceholders(docIds.size()) + ")"
                    + " AND valid=1 AND textReviewResult=-1";
        }
        return queryMetaDatas(resID, projection, selection, selectionArgs,
                "docID", String.valueOf(limit));
    }

    /**
     * Returns which of the given docIDs have a valid row, or null when none do. The list is not
     * batched.
     */
    public static int[] getValidDocIds(int resID, List<Integer> docIDs) {
        String[] docIDStrs = docIDs.stream().map(Object::toString).toArray(String[]::new);
        String selection = "docID"
                + " IN(" + TableAdapter.buildPlaceholders(docIDs.size()) + ")"
                + " AND valid=1";
        return queryDocIds(resID, selection, docIDStrs);
    }

    /**
     * Joins items with separator, but the separator is added only once something has been
     * appended. Separator "," over ["", "a", "b"] gives "a,b", not ",a,b".
     */
    public static String join(String separator, String[] items) {
        StringBuilder builder = new StringBuilder();
        for (String item : items) {
            if (builder.length() > 0) {
                builder.append(separator);
            }
            builder.append(item);
        }
        return builder.toString();
    }

    /**
     * Deletes the soft-deleted rows, those with valid=0, and then empties the deleted-docs table,
     * since none of its entries refer to existing invalid rows any more.
     */
    public static void invalidateAll(int resID) {
        // remove all invalid metadata rows.
        TableAdapter.delete(resID, "metainfo", "valid=?",
                new String[] { String.valueOf(0) });
        DeletedMetaInfoTableAdapter.clearDeletedDocs(resID);
    }

    /**
     * Removes the rows for docIds from the table in batches of 999 placeholders. It then rebuilds
     * the deleted-docs table from the docIDs still marked invalid, so that table never keeps
     * docIDs that were removed. Empty or null input returns true without touching anything.
     */
    public static boolean deleteByDocIds(int resID, int[] docIds) {
        if (null == docIds || docIds.length == 0) {
            DmpLog.report(TAG, "deleteByIdentification ignored, identifications size:" +
                    (docIds == null ? null : docIds.length));
            return true;
        }

        // delete metadata batch.
        int start = 0;
        while (start < docIds.length) {
            int end = ((docIds.length - start) > 999) ? start + 999
                    : docIds.length;
            String[] args = new String[end - start];
            for (int index = 0; index < args.length; ++index) {
                args[index] = String.valueOf(docIds[index + start]);
            }
            String selection = "docID IN(" + TableAdapter.buildPlaceholders(args.length) + ")";

            try {
                SQLiteDatabase db = DatabaseHelper.getHelper(resID).openWritable();
                db.delete("metainfo", selection, args);
            } catch (Exception ex) {
                throw new DatabaseReadWriteException(ex, 5030);
            }
            start = end;
        }

        try {
            // rebuild the deleted table from the remaining invalid docs
            DeletedMetaInfoTableAdapter.clearDeletedDocs(resID);
            return DeletedMetaInfoTableAdapter.addDeletedDocs(resID,
                    getDocIdsByValid(resID, false));
        } catch (Exception ex) {
            throw new DatabaseReadWriteException(ex, 5031);
        }
    }

    public static boolean deleteByFields(int resID, short[] fields, Object[] args) {
        if (fields == null || args == null || args.length == 0 || fields.length != args.length) {
            DmpLog.report(TAG, "deleteByField ignored, fields size:" +
                    (fields == null ? null : fields.length) + "values size:" + (args == null ? null : args.length));
            return true;
        }

        // valid=? is the first condition, so its argument sits at index 0, where the code below
        // can swap it after the update.
        StringBuilder whereClause = new StringBuilder("valid=?");
        String[] whereArgs = new String[args.length + 1];
        ContentValues values = new ContentValues();
        int argIndex = 0;
        whereArgs[argIndex++] = String.valueOf(1);
        for (int index = 0; index < fields.length; index++, argIndex++) {
            // One "column=?" clause per field, with each value turned to text through toString.
            // Fields [f] and args [7] give "valid=? AND fCom=?" with ["1","7"] when f has name
            // type 3.
            whereClause.append(" AND ").append(getColumnName(resID, fields[index])).append("=?");
            whereArgs[argIndex] = args[index].toString();
        }
        values.put("valid", 0);

        int updateCount;
        try {
            // update metadata valid to false.
            SQLiteDatabase db = DatabaseHelper.getHelper(resID).openWritable();
            updateCount = db.update("metainfo", values, whereClause.toString(), whereArgs);
        } catch (Exception ex) {
            throw new DatabaseReadWriteException(ex, 5029);
        }
        if (updateCount > 0) {
            // The same clause is reused with valid set to 0 to find the rows just marked invalid,
            // and their docIDs are added to the deleted table. Rows that already matched and were
            // invalid before also match this clause.
            whereArgs[0] = String.valueOf(0);
            return addToDeletedTable(resID, whereClause.toString(), whereArgs);
        }

        return true;
    }

    /**
     * Soft-deletes rows by identification, in batches of 998, by setting valid=0, and records each
     * batch's docIDs in the deleted table. Stops and returns false at the first batch that cannot
     * be recorded. Earlier batches stay updated and recorded.
     */
    public static boolean deleteByIdentifications(int resID, String[] identifications) {
        if (identifications == null || identifications.length == 0) {
            DmpLog.report(TAG, "deleteByIdentification ignored, identifications size:" +
                    (identifications == null ? null : identifications.length));
            return true;
        }

        int updateCount;
        ContentValues values = new ContentValues();
        values.put("valid", 0);

        // update identifications valid to false batch.
        int start = 0;
        while (start < identifications.length) {
            int end = ((identifications.length - start) > 998) ? start + 998
                    : identifications.length;
            String[] args = Arrays.copyOfRange(identifications, start, end);
            String selection = "identification" +
                    " IN(" + TableAdapter.buildPlaceholders(args.length) + ")";
            try {
                SQLiteDatabase db = DatabaseHelper.getHelper(resID).openWritable();
                updateCount = db.update("metainfo", values, selection, args);
            } catch (Exception ex) {
                throw new DatabaseReadWriteException(ex, 5028);
            }

            if (updateCount > 0) {
                // 添加至deleted表
                if (!addToDeletedTable(resID, selection, args)) {
                    return false;
                }
            } else {
                DmpLog.report(TAG, "deleteByIdentification deleted null, whereArgs:" +
                        Arrays.toString(args));
            }

            start = end;
        }

        return true;
    }

    /**
     * Inserts one row from a ProtoItem. Its size() value becomes docID and its timestamp becomes
     * the checksum, and lastModified is stamped with the current time in seconds. For each store
     * field config, name type 3 writes the item's field value into the "<name>Com" column and name
     * type 0 writes the record data into identification. Every other name type is skipped.
     */
    public static boolean insertMetaData(int resID, final ProtoItem item) {
        ContentValues values = new ContentValues();
        values.put("docID", item.size());
        values.put("valid", item.isEnabled());
        values.put("checksum", item.getTimestamp());
        values.put("lastModified", TimeUtils.currentTimeSeconds());
        values.put("highlightType", item.getType());
        values.put("highlight", item.getPath());

        IndexConfig indexConfig = configManager.getIndexConfig(resID);
        List<StoreFieldConfig> storeFieldConfigs = indexConfig.getStoreFieldConfigs();
        for (StoreFieldConfig storeFieldConfig : storeFieldConfigs) {
            Object value;
            String name;
            switch (storeFieldConfig.getFieldNameType()) {
                case 3:
                    name = getComColumnName(storeFieldConfig.getFieldName());
                    value = item.getFieldValue((short) storeFieldConfig.getField());
                    break;
                case 0:
                    name = "identification";
                    value = item.getRecordData();
                    break;
                default:
                    continue;
            }
            // CursorValues converts the value according to the configured field type before
            // putting it into ContentValues.
            CursorValues.putValue(storeFieldConfig.getFieldType(), values, name, value);
        }

        try {
            // insert metadata.
            SQLiteDatabase db = DatabaseHelper.getHelper(resID).openWritable();
            // SQLiteDatabase.insert returns -1 when the row could not be inserted, for example on
            // a duplicate key.
            if (-1L == db.insert("metainfo", null, values)) {
                throw new DatabaseReadWriteException("insert error", 5024);
            }
            return true;
        } catch (Exception ex) {
            throw new DatabaseReadWriteException(ex, 5025);
        }
    }

    /**
     * Looks up docID and valid for rows matching the caller's selection and passes the docIDs of
     * the rows that are now invalid to DeletedMetaInfoTableAdapter. Returns false when no row
     * matches or that call fails, and throws code 5041 on query errors.
     */
    public static boolean addToDeletedTable(int resID, String selection, String[] whereArgs) {
        try (Cursor cursor = DatabaseHelper.getHelper(resID).openReadable().query("metainfo",
                new String[] { "docID", "valid" }, selection, whereArgs, null, null, null)) {
            if (null == cursor || cursor.getCount() == 0) {
                DmpLog.error(TAG, "addToDeletedTable failed, cursor is null or empty, "
                        + "resID:" + resID + ", selection:" + selection + ", selectionArgs:" + Arrays.toString(whereArgs));
                return false;
            }

            int index = 0;
            int[] docIds = new int[cursor.getCount()];
            while (cursor.moveToNext()) {
                // 1代表有效数据
                if (cursor.getInt(1) == 0) {
                    docIds[index++] = cursor.getInt(0);
                }
            }
            // The array was sized for all matched rows, so it is trimmed to the invalid ones. With
            // 5 rows of which 3 have valid=0, it becomes length 3.
            docIds = (index < docIds.length) ? Arrays.copyOf(docIds, index) : docIds;
            if (DeletedMetaInfoTableAdapter.addDeletedDocs(resID, docIds)) {
                return true;
            }

            DmpLog.error(TAG, "addToDeletedTable failed, resID:" + resID + ", selection:" + selection + ", selectionArgs:" + Arrays.toString(whereArgs));
        } catch (Exception ex) {
            throw new DatabaseReadWriteException(ex, 5041);
        }

        return false;
    }

    /**
     * Deletes every metainfo row and clears the deleted-docs table, keeping the two consistent.
     */
    public static void deleteAll(int resID) {
        TableAdapter.delete(resID, "metainfo", null, null);
        DeletedMetaInfoTableAdapter.clearDeletedDocs(resID);
    }

    /**
     * Returns the checksum of each valid row, position-matched to identifications, with
     * defaultValue where no valid row exists. Returns null when the input is empty or no batch
     * found any row.
     */
    public static long[] getChecksums(int resID, String[] identifications, long defaultValue) {
        if (identifications == null || identifications.length == 0) {
            DmpLog.report(TAG, "getChecksums, identifications size:" +
                    (identifications == null ? null : identifications.length));
            return null;
        }
        long[] values = new long[identifications.length];
        Map<String, Long> checksumMap = new HashMap<>();

        int start = 0;
        boolean foundOne = false;
        while (start < identifications.length) {
            int end = ((identifications.length - start) > 998) ? start + 998
                    : identifications.length;
            String sql = "SELECT checksum,identification FROM metainfo INDEXED BY metainfo_identification_index"
                    + " WHERE identification IN(" + TableAdapter.buildPlaceholders(end - start) + ")"
                    + " AND valid=?";
            // Copying up to end+1 pads the copy with one extra slot, null when end is the array
            // length, and that slot is then overwritten with the valid value. For a batch of 3
            // identifications the arguments become [id0, id1, id2, "1"].
            String[] selectionArgs = Arrays.copyOfRange(identifications, start, end + 1);
            selectionArgs[selectionArgs.length - 1] = String.valueOf(1); // add valid value
            try (Cursor cursor = DatabaseHelper.getHelper(resID).openReadable()
                    .rawQuery(sql, selectionArgs)) {
                if (null != cursor) {
                    while (cursor.moveToNext()) {
                        checksumMap.put(cursor.getString(1), cursor.getLong(0));
                    }
                }
            } catch (Exception ex) {
                throw new DatabaseReadWriteException(ex, 5037);
            }

            // Each batch records whether it found anything before the map is cleared, so the
            // result is null only if all batches came back empty.
            foundOne |= !checksumMap.isEmpty();
            while (start < end) {
                Long value = checksumMap.get(identifications[start]);
                // For identifications ["a","b"], checksum 7 stored for "a" only, and defaultValue
                // -1, the result is [7, -1].
                values[start++] = (value != null ? value : defaultValue);
            }
            checksumMap.clear();
        }

        return (foundOne ? values : null);
    }

    /**
     * Builds the metainfo column name of a store field from its config name, turning "size" into
     * "sizeCom".
     */
    public static String getComColumnName(String name) {
        return name + "Com";
    }

    /**
     * Collects, keyed by field number, the Com column name of every store field with name type 3.
     * getMetaDatas uses it both to build its projection and to map cursor columns back to fields.
     */
    public static SparseArray<String> getComColumns(int resourceId) {
        SparseArray<String> comColumnArray = new SparseArray<>();
        final IndexConfig indexConfig = configManager.getIndexConfig(resourceId);
        List<StoreFieldConfig> storeFieldConfigs = indexConfig.getStoreFieldConfigs();
        for (StoreFieldConfig storeFieldConfig : storeFieldConfigs) {
            if (storeFieldConfig.getFieldNameType() == 3) {
                comColumnArray.put(storeFieldConfig.getField(), getComColumnName(storeFieldConfig.getFieldName()));
            }
        }
        return comColumnArray;
    }
}
