/*
 * Static helpers over two SQLite tables of an inverted index: invlist, keyed by term and field and
 * holding docFreq, sectionIndex and a docList blob, and invlist_doclist, holding docList blobs
 * keyed by an integer address. Lookups such as findInvList and findByTermPrefix build a RawInvList
 * or PrefixInvList without its docList, and the load methods then fill its data from the blob.
 * Blobs are read through SQLite substr in 2048000-byte slices, and a slice of full length triggers
 * another read further on, so a large docList is assembled from several queries. Direct queries
 * get the database from DatabaseHelper.getHelper(engineID) on each call, close their Cursor with
 * try-with-resources, and most wrap failures in DatabaseReadWriteException with a numeric code.
 */
package com.oplus.oss.enginecore.storageengine.adapter;

import android.database.Cursor;
import android.util.ArrayMap;

import com.oplus.oss.common.exception.DatabaseReadWriteException;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.enginecore.storageengine.DatabaseHelper;
import com.oplus.oss.enginecore.storageengine.item.RawInvList;
import com.oplus.oss.enginecore.storageengine.item.PrefixInvList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class InvListTableAdapter {

    private static final String TAG = "InvListTableAdapter";
    private static final String TABLE_INV_LIST = "invlist";
    private static final String TABLE_INV_LIST_DOCLIST = "invlist_doclist";
    private static final String COLUMN_TERM = "term";
    private static final String COLUMN_FIELD = "field";
    private static final String COLUMN_DOC_FREQ = "docFreq";
    private static final String COLUMN_SECTION_INDEX = "sectionIndex";
    private static final String COLUMN_DOC_LIST = "docList";
    /**
     * Opening of an SQLite substr(docList, start, length) expression; callers append the 1-based
     * start, the length and the closing parenthesis to select one slice of the blob.
     */
    private static final String COLUMN_SUB_DOC_LIST = "substr(" + COLUMN_DOC_LIST + ", ";

    private static final String WHERE_TERM_AND_FIELD = COLUMN_TERM + "=? AND " + COLUMN_FIELD + "=?";
    /**
     * Among invlist rows in the given field whose term matches the LIKE pattern, picks the one
     * with the shortest term and joins back to return its docFreq, sectionIndex, term and field;
     * with pattern "ab%" and terms ab and abc, the row for ab wins.
     */
    private static final String WHERE_TERM_LIKE_AND_FIELD = "SELECT table1.docFreq,table1.sectionIndex,table1.term,table1.field FROM invlist table1 JOIN(SELECT term,field,LENGTH(term) AS len FROM invlist WHERE term LIKE ? AND field = ? ORDER BY len ASC LIMIT 1) table2 ON table1.term = table2.term AND table1.field = table2.field";

    private static final String WHERE_ADDRESS = "address=?";
    /**
     * Slice size in bytes for every docList read and the threshold for chunked reading: a first
     * slice shorter than this is the whole blob, while a slice of exactly this length means more
     * bytes may follow.
     */
    private static final int DEFAULT_DOC_LIST_LENGTH_CHECK = 2048000;

    public static void clearInvList(int engineID) {
        // No where clause is given, so every row of both tables is removed.
        TableAdapter.delete(engineID, TABLE_INV_LIST, null, null);
        TableAdapter.delete(engineID, TABLE_INV_LIST_DOCLIST, null, null);
    }

    /**
     * Deletes only the invlist row for this term and field; rows in invlist_doclist are not
     * touched here.
     */
    public static void deleteTermInvList(int engineID, String term, short field) {
        String whereClause = WHERE_TERM_AND_FIELD;
        String[] whereArgs = {String.valueOf(term),String.valueOf(field)};
        TableAdapter.delete(engineID, TABLE_INV_LIST, whereClause, whereArgs);
    }

    public static void deleteDocListByAddress(int engineID, int address) {
        TableAdapter.delete(engineID, TABLE_INV_LIST_DOCLIST, WHERE_ADDRESS, new String[]{String.valueOf(address)});
    }


    /**
     * Fills invList's data with the whole docList of its row, found either by exact term and field
     * or by the shortest term starting with invList's term, and returns whether any bytes were
     * found. The first slice starts at position 1; if it is full length, later slices start at
     * 2048001, 4096001 and so on and are appended until one comes back shorter. A 5000000-byte
     * blob takes three reads of 2048000, 2048000 and 904000 bytes.
     */
    public static boolean loadDocList(boolean isExactMatch, int engineID, RawInvList invList) {
        byte[] chunkBytes;
        try {
            if (isExactMatch) {
                chunkBytes = readDocListTermChunk(engineID, invList, 1);
            } else {
                chunkBytes = readDocListPrefixChunk(engineID, invList, 1);
            }
        } catch (Exception e) {
            throw new DatabaseReadWriteException(e, 5020);
        }

        // Data is set before the checks, so for a missing or empty row invList ends up holding
        // that null or empty array.
        invList.setData(chunkBytes);

        if (chunkBytes == null || chunkBytes.length == 0) {
            return false;
        } else if (chunkBytes.length < DEFAULT_DOC_LIST_LENGTH_CHECK) {
            return true;
        } else {
            DmpLog.debug(TAG, "getInvList, docList bigger than " + DEFAULT_DOC_LIST_LENGTH_CHECK);
            // read the rest of docList chunk by chunk via substr(docList, startPos, fetchSize)
            int startPos = 1;
            byte[] preChunkBytes;
            byte[] currChunkBytes;
            do {
                // Advances past the bytes already read; substr positions are 1-based, so the
                // second slice begins at 2048001.
                startPos += DEFAULT_DOC_LIST_LENGTH_CHECK;
                try {
                    if (isExactMatch) {
                        currChunkBytes = readDocListTermChunk(engineID, invList, startPos);
                    } else {
                        currChunkBytes = readDocListPrefixChunk(engineID, invList, startPos);
                    }
                    preChunkBytes = currChunkBytes;
                    if (currChunkBytes != null) {
                        int currentLength = chunkBytes.length;
                        // Grows the buffer to hold both parts, then copies the new slice after the
                        // bytes already collected.
                        chunkBytes = Arrays.copyOf(chunkBytes, currentLength + currChunkBytes.length);
                        System.arraycopy(currChunkBytes, 0, chunkBytes, currentLength, currChunkBytes.length);
                    }
                } catch (Exception e) {
                    throw new DatabaseReadWriteException(e, 5021);
                }
            } while (null != preChunkBytes && preChunkBytes.length == DEFAULT_DOC_LIST_LENGTH_CHECK);
            DmpLog.debug(TAG, "getInvList, docList.length:" + chunkBytes.length);
            invList.setData(chunkBytes);
            return true;
        }
    }

    /**
     * Reads one 2048000-byte slice starting at startPos from the docList of the shortest term in
     * invList's field that begins with invList's term, using the same shortest-match subquery as
     * findByTermPrefix; returns null when nothing matches. Exceptions are not caught here;
     * loadDocList wraps them.
     */
    public static byte[] readDocListPrefixChunk(int engineID, RawInvList invList, int startPos) {
        byte[] result = null;
        String sql = "SELECT substr(docList, " + startPos
                + ", 2048000) FROM invlist table1 JOIN(SELECT term,field,LENGTH(term) AS len FROM invlist WHERE term LIKE ? AND field = ? ORDER BY len ASC LIMIT 1) table2 ON table1.term = table2.term AND table1.field = table2.field";
        // The trailing % turns the stored term into a prefix pattern for LIKE.
        String[] whereArgs = {invList.getTerm() + "%", String.valueOf(invList.getField())};
        try (Cursor cursor = DatabaseHelper.getHelper(engineID).getDatabase().rawQuery(sql, whereArgs)) {
            result = cursor.moveToNext() ? cursor.getBlob(0) : null;
        }
        return result;
    }

    /**
     * Same slice read as the prefix variant, but the row is matched by exact term and field.
     */
    public static byte[] readDocListTermChunk(int engineID, RawInvList invList, int startPos) {
        byte[] result = null;
        String[] selectionArgs = {invList.getTerm(), String.valueOf(invList.getField())};
        String[] columns = {COLUMN_SUB_DOC_LIST + startPos + ", " + DEFAULT_DOC_LIST_LENGTH_CHECK + ")"};
        try (Cursor cursor = DatabaseHelper.getHelper(engineID).getDatabase().query(TABLE_INV_LIST, columns, WHERE_TERM_AND_FIELD, selectionArgs, null, null, null, null)) {
            result = cursor.moveToNext() ? cursor.getBlob(0) : null;
        }
        return result;
    }

    /**
     * Collects the docFreq of every invlist row into one list per field, in the order the cursor
     * returns rows; an empty table gives an empty map.
     */
    public static Map<Integer, List<Integer>> getDocFreqsByField(int engineID) {
        Map<Integer, List<Integer>> docFreqsByField = new ArrayMap<>();
        String[] columns = {COLUMN_FIELD, COLUMN_DOC_FREQ};
        try (
                Cursor cursor = DatabaseHelper.getHelper(engineID).getDatabase().query(TABLE_INV_LIST, columns, null, null, null, null, null)) {
            if (null != cursor) {
                while (cursor.moveToNext()) {
                    int field = cursor.getInt(0);
                    int docFreq = cursor.getInt(1);
                    // computeIfAbsent creates the list the first time a field is seen, so later
                    // rows of that field append to the same list.
                    List<Integer> docFreqs = docFreqsByField.computeIfAbsent(field, key -> new ArrayList<>());
                    docFreqs.add(docFreq);
                }
            }
        } catch (Exception e) {
            throw new DatabaseReadWriteException(e, 5061);
        }
        return docFreqsByField;
    }

    /**
     * Finds the invlist row of a term in a field, without its docList.
     */
    public static RawInvList findInvList(int engineID, String term, short field) {
        RawInvList invList = null;
        String[] selectionArgs = {String.valueOf(term), String.valueOf(field)};
        String[] columns = {COLUMN_DOC_FREQ, COLUMN_SECTION_INDEX};
        try (Cursor cursor = DatabaseHelper.getHelper(engineID).getDatabase().query(TABLE_INV_LIST, columns, WHERE_TERM_AND_FIELD, selectionArgs, null, null, null)) {
            if (null != cursor) {
                // Only the first matching row is used; no match leaves the result null.
                if (cursor.moveToNext()) {
                    int docFreq = cursor.getInt(0);
                    byte[] sectionIndex = cursor.getBlob(1);
                    // docList is passed as null; a later load call such as loadExactDocList or
                    // loadDocListByAddress fills it.
                    invList = new RawInvList(engineID, term, field, docFreq, sectionIndex, null);
                }
            }
        } catch (Exception e) {
            throw new DatabaseReadWriteException(e, 5019);
        }
        return invList;
    }

    public static boolean loadExactDocList(int engineID, RawInvList invList) {
        return loadDocList(true, engineID, invList);
    }

    /**
     * Same chunked read as loadDocList, but against invlist_doclist, where the row is chosen by
     * address instead of term and field; returns false and leaves null or empty data when the row
     * is missing or empty.
     */
    public static boolean loadDocListByAddress(int engineID, RawInvList invList, int address) {
        byte[] jByteArrayValue = null;
        String[] whereArgs = {String.valueOf(address)};
        String[] columns = {COLUMN_SUB_DOC_LIST + 1 + ", " + DEFAULT_DOC_LIST_LENGTH_CHECK + ")"};
        try {
            try (Cursor cursor = DatabaseHelper.getHelper(engineID).getDatabase().query(TABLE_INV_LIST_DOCLIST, columns, WHERE_ADDRESS, whereArgs, null, null, null)) {
                if (null != cursor && cursor.moveToNext()) {
                    jByteArrayValue = cursor.getBlob(0);
                }
            }
        } catch (Exception e) {
            throw new DatabaseReadWriteException(e, 5022);
        }
        invList.setData(jByteArrayValue);

        if (jByteArrayValue == null || jByteArrayValue.length == 0) {
            return false;
        } else if (jByteArrayValue.length < DEFAULT_DOC_LIST_LENGTH_CHECK) {
            return true;
        } else {
            DmpLog.debug(TAG, "getInvList, docList bigger than " + DEFAULT_DOC_LIST_LENGTH_CHECK + ", row: " + address);
            // read the rest of docList chunk by chunk via substr(docList, startPos, fetchSize)
            byte[] jByteArrayValue2 = jByteArrayValue;
            int startPos = 1;
            byte[] currChunk;
            do {
                // The compound assignment advances startPos inside the column expression, so the
                // first pass reads from 2048001.
                String[] columns2 = {COLUMN_SUB_DOC_LIST + (startPos += DEFAULT_DOC_LIST_LENGTH_CHECK) + ", " + DEFAULT_DOC_LIST_LENGTH_CHECK + ")"};
                try (Cursor cursor2 = DatabaseHelper.getHelper(engineID).getDatabase().query(TABLE_INV_LIST_DOCLIST, columns2, WHERE_ADDRESS, whereArgs, null, null, null)) {
                    currChunk = null;
                    if (null != cursor2) {
                        if (cursor2.moveToNext()) {
                            currChunk = cursor2.getBlob(0);
                            int currentLength2 = jByteArrayValue2.length;
                            jByteArrayValue2 = Arrays.copyOf(jByteArrayValue2, currentLength2 + currChunk.length);
                            System.arraycopy(currChunk, 0, jByteArrayValue2, currentLength2, currChunk.length);
                        }
                    }
                } catch (Exception e2) {
                    throw new DatabaseReadWriteException(e2, 5023);
                }
            } while (null != currChunk && currChunk.length == DEFAULT_DOC_LIST_LENGTH_CHECK);
            DmpLog.debug(TAG, "getInvList, docList.length:" + jByteArrayValue2.length);
            invList.setData(jByteArrayValue2);
            return true;
        }
    }

    public static boolean loadPrefixDocList(int engineID, RawInvList invList) {
        return loadDocList(false, engineID, invList);
    }

    /**
     * Returns a PrefixInvList for the shortest term in field that starts with term, holding that
     * row's docFreq and sectionIndex but the prefix as passed rather than the matched term, and no
     * docList; null when nothing matches. loadPrefixDocList later reaches the docList through the
     * same shortest-match query.
     */
    public static RawInvList findByTermPrefix(int engineID, String term, short field) {
        PrefixInvList invList = null;
        String[] selectionArgs = {term + "%", String.valueOf(field)};
        try (Cursor cursor = DatabaseHelper.getHelper(engineID).getDatabase().rawQuery(WHERE_TERM_LIKE_AND_FIELD, selectionArgs)) {
            if (cursor.moveToNext()) {
                int docFreq = cursor.getInt(0);
                // Column 1 of the query is sectionIndex; the term and field columns it also
                // returns are not read.
                byte[] bArr = cursor.getBlob(1);
                invList = new PrefixInvList(engineID, term, field, docFreq, bArr, null);
            }
        } catch (Exception e) {
            throw new DatabaseReadWriteException(e, 5019);
        }
        return invList;
    }

    public static int count(int engineID) {
        // Counts all invlist rows; 0 is the fallback value passed to TableAdapter.getLong.
        return (int) TableAdapter.getLong(engineID, "SELECT COUNT() FROM " + TABLE_INV_LIST, null, 0L);
    }

    /**
     * Returns per-field row counts as two parallel rows: counts[0] holds field values and
     * counts[1] the number of invlist rows for each, so field 1 with 10 rows and field 3 with 4
     * give {{1, 3}, {10, 4}}. An empty table or null cursor gives int[2][0].
     */
    public static int[][] getFieldCounts(int engineID) {
        try (
                Cursor cursor = DatabaseHelper.getHelper(engineID).getDatabase().rawQuery("SELECT field, COUNT() FROM " + TABLE_INV_LIST + " GROUP BY " + COLUMN_FIELD, null)) {
            int[][] counts = null;
            if (null != cursor) {
                // Both rows are sized from the cursor's row count before iterating, so each index
                // written below stays in range.
                counts = new int[2][cursor.getCount()];
                int index = 0;
                while (cursor.moveToNext()) {
                    int field = cursor.getInt(0);
                    int count = cursor.getInt(1);
                    counts[0][index] = field;
                    counts[1][index] = count;
                    index++;
                }
            }
            return null != counts ? counts : new int[2][0];
        } catch (Exception e) {
            throw new DatabaseReadWriteException(e, 5060);
        }
    }


    /**
     * Loads up to limit invlist rows after skipping offset rows, each with its complete docList;
     * the string offset,limit follows SQLite's LIMIT offset, count form. The first slice comes
     * with the row, and when it is full length readDocListFrom fetches the remainder, which is
     * appended.
     */
    public static RawInvList[] getInvListPage(int engineID, int offset, int limit) {
        RawInvList[] invLists = new RawInvList[0];
        String[] columns = {COLUMN_TERM, COLUMN_FIELD, COLUMN_DOC_FREQ, COLUMN_SECTION_INDEX,
                COLUMN_SUB_DOC_LIST + 1 + ", " + DEFAULT_DOC_LIST_LENGTH_CHECK + ")"};
        try (
                Cursor cursor = DatabaseHelper.getHelper(engineID).getDatabase().query(TABLE_INV_LIST, columns,
                        null, null, null, null, null, offset + "," + limit)) {
            int index;
            if (null != cursor) {
                invLists = new RawInvList[cursor.getCount()];
                index = 0;
                while (cursor.moveToNext()) {
                    String term = cursor.getString(0);
                    short field = (short) cursor.getInt(1);
                    int docFreq = cursor.getInt(2);
                    byte[] sectionIndex = cursor.getBlob(3);
                    byte[] docList = cursor.getBlob(4);
                    RawInvList invList = new RawInvList(engineID, term, field, docFreq, sectionIndex, docList);
                    // index2 is index plus one, so each row fills the next array slot in cursor
                    // order.
                    int index2 = index + 1;
                    invLists[index] = invList;
                    if (null != docList && docList.length >= DEFAULT_DOC_LIST_LENGTH_CHECK) {
                        DmpLog.debug(TAG, term + " , " + field + " getInvList, docList bigger than " + DEFAULT_DOC_LIST_LENGTH_CHECK);
                        // startPos 1 names the slice already held; readDocListFrom advances past
                        // it first, so reading resumes at byte 2048001.
                        byte[] chunkBytes = readDocListFrom(engineID, term, field, 1, DEFAULT_DOC_LIST_LENGTH_CHECK);
                        // If no further bytes come back, invList keeps the first slice given to
                        // its constructor.
                        if (null != chunkBytes && chunkBytes.length > 0) {
                            int currentLength = docList.length;
                            byte[] newDocList = Arrays.copyOf(docList, currentLength + chunkBytes.length);
                            System.arraycopy(chunkBytes, 0, newDocList, currentLength, chunkBytes.length);
                            invList.setData(newDocList);
                        }
                    }
                    index = index2;
                }
            }
            return invLists;
        } catch (Exception e) {
            throw new DatabaseReadWriteException(e, 5059);
        }
    }

    public static int getMaxAddress(int engineID) {
        // -1 is passed as the fallback value to TableAdapter.getLong.
        return (int) TableAdapter.getLong(engineID, "SELECT MAX(address) FROM " + TABLE_INV_LIST_DOCLIST, null, -1L);
    }

    /**
     * Returns the docList bytes of the exact term and field that follow the slice starting at
     * startPos, fetchSize bytes at a time; startPos is advanced before each read, so the slice at
     * startPos itself is never fetched. The loop ends on a missing row or a short slice, and the
     * result is null when no row exists.
     */
    public static byte[] readDocListFrom(int engineID, String term, short field, int startPos, int fetchSize) {
        byte[] doclistBytes = null;
        String[] selectionArgs = {term, String.valueOf(field)};
        String[] columns;
        byte[] chunk;
        do {
            columns = new String[]{COLUMN_SUB_DOC_LIST + (startPos += fetchSize) + ", " + fetchSize + ")"};
            try (Cursor cursor = DatabaseHelper.getHelper(engineID).getDatabase().query(TABLE_INV_LIST, columns,
                    WHERE_TERM_AND_FIELD, selectionArgs, null, null, null)) {
                chunk = null;
                if (null != cursor && cursor.moveToNext()) {
                    chunk = cursor.getBlob(0);
                    if (null == doclistBytes) {
                        // The first slice read is copied into a fresh array; later slices extend
                        // it.
                        doclistBytes = Arrays.copyOf(chunk, chunk.length);
                    } else {
                        int currentLength = doclistBytes.length;
                        doclistBytes = Arrays.copyOf(doclistBytes, currentLength + chunk.length);
                        System.arraycopy(chunk, 0, doclistBytes, currentLength, chunk.length);
                    }
                }
            } catch (Exception e) {
                // Uses code 5021, the same as the chunk loop in loadDocList.
                throw new DatabaseReadWriteException(e, 5021);
            }
        } while (null != chunk && chunk.length == fetchSize);
        return doclistBytes;
    }
}
