/*
 * Reads and deletes rows of the "brief" and "brief_value" tables in the database chosen by index,
 * going through DatabaseHelper for queries and TableAdapter for deletes and counts. The valueSet
 * blob is never read in one piece: a first substr chunk is bounded by a size limit, then fixed
 * 2048000-byte chunks are appended until a short chunk arrives. getBrief builds a new RawBrief
 * from a "brief" row, and getBriefByField and getBriefByPosition only supply its filter.
 * loadBriefValues instead fills an existing RawBrief from a "brief_value" row, sizing the first
 * chunk with getValueSizeLimit.
 */
package com.oplus.oss.enginecore.storageengine.adapter;

import android.database.Cursor;

import com.oplus.oss.common.exception.DatabaseReadWriteException;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.enginecore.storageengine.DatabaseHelper;
import com.oplus.oss.enginecore.storageengine.constants.StorageConstants;
import com.oplus.oss.enginecore.storageengine.item.RawBrief;

import java.util.Arrays;

public class BriefTableAdapter {
    private static final String TAG = "BriefTableAdapter";

    /**
     * Empties both tables; a table that does not exist is skipped by TableAdapter.delete rather
     * than failing.
     */
    public static void clearAll(int index) {
        TableAdapter.delete(index, "brief", null, null);
        TableAdapter.delete(index, "brief_value", null, null);
    }

    /**
     * Only "brief" rows are removed here; "brief_value" rows are left in place.
     */
    public static void deleteByField(int index, short field) {
        String[] where = {String.valueOf(field)};
        TableAdapter.delete(index, "brief", "field=?", where);
    }

    public static void deleteByAddress(int index, int address) {
        String[] where = {String.valueOf(address)};
        TableAdapter.delete(index, "brief_value", "address=?", where);
    }

    /**
     * Returns a RawBrief for the first row matching where and pagination, or null when no row
     * matches; pagination is passed as the query's limit clause, and any query failure is rethrown
     * as DatabaseReadWriteException.
     */
    public static RawBrief getBrief(int index, String where, String[] whereValues, String pagination) {
        RawBrief brief = null;
        // need to read the maximum size of blob piecemeal
        int valuesLen = -1;

        byte[] docids = null;
        byte[] offsets = null;
        byte[] values = null;

        byte[] secIdx;
        short field;
        byte type;

        // SQLite substr is 1-based, so this first read takes at most SIZE_LIMIT bytes of valueSet,
        // starting at its first byte.
        try (Cursor cursor = DatabaseHelper.getHelper(index).openReadable().
                query("brief",
                        new String[]{"field", "type", "sectionIndex", "docIDs", "valueIndexes", "substr(valueSet, 1, " + StorageConstants.SIZE_LIMIT + ")"},
                        where, whereValues, null, null, null, pagination)) {

            if (null != cursor && cursor.moveToNext()) {
                field = cursor.getShort(0);
                type = (byte) cursor.getInt(1);
                secIdx = cursor.getBlob(2);
                docids = cursor.getBlob(3);
                offsets = cursor.getBlob(4);
                values = cursor.getBlob(5);
                // A NULL valueSet becomes an empty array so the length checks and copies below
                // need no null case.
                if (values == null) {
                    values = new byte[0];
                }
                valuesLen = values.length;

                brief = new RawBrief(index, field, type, secIdx, docids, offsets, values);
            }
        } catch (Exception e) {
            throw new DatabaseReadWriteException(e, 5014);
        }

        // A first chunk that reached SIZE_LIMIT may have been cut short, so the remainder is
        // fetched; a shorter chunk already holds the whole blob.
        if (null != brief && valuesLen >= StorageConstants.SIZE_LIMIT) {
            DmpLog.debug(TAG, "getBrief, values bigger than " + StorageConstants.SIZE_LIMIT);

            // read the rest by several time if the blob is over large
            int readStep = 2048000;
            // The first read covered positions 1 to SIZE_LIMIT, so the next chunk starts one past
            // it; with readStep 2048000, each pass after that moves startPos by 2048000.
            int startPos = 1 + StorageConstants.SIZE_LIMIT;

            do {
                byte[] readBytes = null;
                try {
                    String readLimitedColumn = "substr(valueSet, " + startPos + ", " + readStep + ")";
                    // Every pass reruns the same filter and pagination, so it relies on the same
                    // row matching as in the first query.
                    try (Cursor cursor = DatabaseHelper.getHelper(index).openReadable().query("brief",
                            new String[]{readLimitedColumn}, where, whereValues, null, null, null, pagination)) {

                        if (null != cursor && cursor.moveToNext()) {
                            int length = values.length;
                            readBytes = cursor.getBlob(0);
                            // The array is regrown and the new chunk appended after the bytes
                            // already read, so each pass copies everything gathered so far.
                            values = Arrays.copyOf(values, readBytes.length + length);
                            System.arraycopy(readBytes, 0, values, length, readBytes.length);
                            valuesLen = values.length;
                        }
                    }
                    startPos += readStep;
                } catch (Exception e) {
                    throw new DatabaseReadWriteException(e, 5015);
                }

                // No row, or a chunk shorter than readStep, means the end of the blob was reached.
                if (null == readBytes || readBytes.length != readStep) {
                    break;
                }
            } while (true);

            DmpLog.debug(TAG, "getBrief, values.length:" + valuesLen);
            // Swaps the truncated first-chunk buffer held by brief for the fully assembled one.
            brief.setBuffers(docids, offsets, values);
        }

        return brief;
    }

    public static RawBrief getBriefByField(int index, short field) {
        String where = "field=?";
        String[] whereValues = {String.valueOf(field)};
        return getBrief(index, where, whereValues, null);
    }

    /**
     * Fills brief from the "brief_value" row at address and returns false when there is no such
     * row or its valueSet is empty; brief must not be null, since its field type is read before
     * any query.
     */
    public static boolean loadBriefValues(int index, RawBrief brief, int address) {
        String where = "address=?";
        String[] whereValues = {String.valueOf(address)};

        // need to read the maximum size of blob piecemeal
        int valuesLenLimit = getValueSizeLimit(brief.getFieldType());
        int valuesLen = -1;

        byte[] docids = null;
        byte[] offsets = null;
        byte[] values = null;

        try (Cursor cursor = DatabaseHelper.getHelper(index).openReadable().
                query("brief_value",
                        new String[]{"docIDs", "valueIndexes", "substr(valueSet, 1, " + valuesLenLimit + ")"},
                        where, whereValues, null, null, null)) {

            if (null != cursor && cursor.moveToNext()) {
                values = cursor.getBlob(2);
                if (values == null) {
                    values = new byte[0];
                }
                docids = cursor.getBlob(0);
                offsets = cursor.getBlob(1);
                valuesLen = values.length;

                // Buffers are set now even if values is only a first chunk; they are set again
                // below once the rest is read.
                brief.setBuffers(docids, offsets, values);
            }
        } catch (Exception e) {
            throw new DatabaseReadWriteException(e, 5012);
        }

        // values stays null when no row matched, which also returns false.
        if (null == values || values.length == 0) {
            return false;
        } else if (valuesLen < valuesLenLimit) {
            return true;
        }

        DmpLog.debug(TAG, "getBrief, values bigger than " + valuesLenLimit + ", read row:" + address);

        // read the rest by several time if the blob is over large
        int startPos = 1 + valuesLenLimit;
        do {
            byte[] readBytes = null;
            try {
                // Follow-up chunks use the same 2048000-byte step as getBrief.
                String readLimitedColumn = "substr(valueSet, " + startPos + ", 2048000)";
                try (Cursor cursor = DatabaseHelper.getHelper(index).openReadable().
                        query("brief_value",
                                new String[]{readLimitedColumn},
                                where, whereValues, null, null, null)) {

                    if (null != cursor && cursor.moveToNext()) {
                        int length = values.length;
                        readBytes = cursor.getBlob(0);
                        values = Arrays.copyOf(values, readBytes.length + length);
                        System.arraycopy(readBytes, 0, values, length, readBytes.length);
                        valuesLen = values.length;
                    }
                }
                startPos += 2048000;
            } catch (Exception e) {
                throw new DatabaseReadWriteException(e, 5013);
            }

            // A chunk shorter than 2048000 bytes, or no row, ends the read.
            if (null == readBytes || readBytes.length != 2048000) {
                break;
            }
        } while (true);
        DmpLog.debug(TAG, "getBrief, values.length:" + valuesLen);
        brief.setBuffers(docids, offsets, values);
        return true;
    }

    /**
     * "pos,1" is SQLite's offset,count limit form, so pos 3 yields the fourth row in the order the
     * query returns, with no ORDER BY applied.
     */
    public static RawBrief getBriefByPosition(int index, int pos) {
        String pagination = pos + ",1";
        return getBrief(index, null, null, pagination);
    }

    public static int countBriefs(int index) {
        return (int) TableAdapter.getLong(index, "SELECT COUNT() FROM brief", null, 0);
    }

    /**
     * MAX over an empty table gives NULL, so TableAdapter.getLong falls back to -1, as it also
     * does on a read error.
     */
    public static int getMaxValueAddress(int index) {
        return (int) TableAdapter.getLong(index, "SELECT MAX(address) FROM brief_value", null, -1);
    }

    /**
     * Types 2 through 8 share one limit; any type not listed falls back to
     * StorageConstants.SIZE_LIMIT.
     */
    public static int getValueSizeLimit(int fieldType) {
        switch (fieldType) {
            case 0:
                return 1598000;
            case 1:
                return 1448000;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                return 1848000;
            case 9:
                return 1548000;
        }
        return StorageConstants.SIZE_LIMIT;
    }
}
