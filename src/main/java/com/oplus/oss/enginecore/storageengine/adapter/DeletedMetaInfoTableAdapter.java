/*
 * Keeps an engine's deleted docIDs as one row (id 0) of the metainfo_deleted table: a blob of
 * 4-byte docIDs plus their count in number. addDeletedDocs reads the blob through getRawDocIds,
 * inserts new IDs at the byte positions ByteArrayCodec.lowerBound reports and replaces the row;
 * getDeletedDocIds decodes the same blob into ints, and clearDeletedDocs removes the row. Read
 * failures surface as DatabaseReadWriteException.
 */
package com.oplus.oss.enginecore.storageengine.adapter;

import android.content.ContentValues;
import android.database.Cursor;

import com.oplus.oss.common.exception.DatabaseReadWriteException;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.enginecore.storageengine.DatabaseHelper;
import com.oplus.oss.enginecore.storageengine.utils.ByteArrayCodec;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

// MetaInfo_deleted 数据库表的读写接口
public class DeletedMetaInfoTableAdapter {
    public static boolean addDeletedDocs(int engineIndex, int[] docIDs) {
        if (null == docIDs || 0 == docIDs.length) {
            DmpLog.report("DeletedMetaInfoTableAdapter", "add, ignore empty docIDs");
            return true;
        }

        // A missing row reads as null and is treated as an empty blob below.
        byte[] docIDsArray = getRawDocIds(engineIndex);
        TreeMap<Integer, Integer> insertionPoints = new TreeMap<>();
        DmpLog.info("DeletedMetaInfoTableAdapter", "add number of docs:" + docIDs.length + ", docIDs:" + Arrays.toString(docIDs));

        if (null == docIDsArray) docIDsArray = new byte[0];
        for (int i = 0; i < docIDs.length; i++) {
            // Only IDs for which lowerBound returns a non-negative byte position are inserted
            // there. Repeated IDs in the input collapse into one TreeMap key.
            int targetPosition = ByteArrayCodec.lowerBound(docIDsArray, docIDs[i], Integer.BYTES);
            if (targetPosition >= 0) {
                insertionPoints.put(docIDs[i], targetPosition);
            }
        }
        if (0 == insertionPoints.size()) {
            DmpLog.report("DeletedMetaInfoTableAdapter", "add, all docIDs are already in table");
            return true;
        }

        // Room for one 4-byte slot per distinct accepted ID on top of the existing bytes.
        byte[] newDocIDsArray = new byte[docIDsArray.length + insertionPoints.size() * Integer.BYTES];
        int srcOffset = 0, dstOffset = 0, length;
        Map.Entry<Integer, Integer> entry;
        // pollFirstEntry yields IDs in ascending order; each step copies the existing bytes up to
        // its position, writes the ID, and continues from that position. If a blob [2,8] gives 1
        // position 0 and 5 position 4: write 1, copy 2, write 5, then the tail copies 8, giving
        // [1,2,5,8].
        while (null != (entry = insertionPoints.pollFirstEntry())) {
            int docID = entry.getKey();
            int pos = entry.getValue();

            length = pos - srcOffset;
            System.arraycopy(docIDsArray, srcOffset, newDocIDsArray, dstOffset, length);
            dstOffset += length;

            ByteArrayCodec.putLong(newDocIDsArray, dstOffset, docID, Integer.BYTES);
            dstOffset += Integer.BYTES;

            srcOffset = pos;
        }
        length = docIDsArray.length - srcOffset;
        System.arraycopy(docIDsArray, srcOffset, newDocIDsArray, dstOffset, length);

        ContentValues values = new ContentValues();
        // The row always uses id 0; number is the ID count, the byte length divided by 4.
        values.put("id", 0);
        values.put("number", newDocIDsArray.length / Integer.BYTES);
        values.put("docIDs", newDocIDsArray);

        return TableAdapter.replace(engineIndex, "metainfo_deleted", values);
    }

    public static void clearDeletedDocs(int engineIndex) {
        // No where clause, so every row of the table is deleted.
        TableAdapter.delete(engineIndex, "metainfo_deleted", null, null);
    }

    /**
     * 获取被删除文档的数量
     * 获取数据库表 metainfo_deleted 中，"id=0"列的"number"值，即被删除文档的数量
     *
     * @param engineIndex 引擎下标值
     * @return 被删除的文档的数量
     */
    public static int getDeletedDocCount(int engineIndex) {
        // Stays 0 when the row is absent.
        int count = 0;

        String[] columns = {"number"};
        String[] whereArgs = {String.valueOf(0)}; // --- id = 0
        try (Cursor cursor = DatabaseHelper.getHelper(engineIndex).getReadableDb().query(
                "metainfo_deleted", columns, "id=?", whereArgs, null, null, null)) {
            if ((null != cursor) && cursor.moveToNext()) {
                count = cursor.getInt(0);
            }
        } catch (Exception e) {
            throw new DatabaseReadWriteException(e, 5016);
        }

        return count;
    }

    /**
     * 读取被删除文档的 docID 列表
     * 读取数据库表 metainfo_deleted 中，"id=0"列的"docIDs"值，即被删除的 docID列表
     *
     * @param engineIndex 引擎下标值
     * @return 被删除文档的 docID 列表
     */
    public static int[] getDeletedDocIds(int engineIndex) {
        byte[] buffer = getRawDocIds(engineIndex);
        if (null == buffer) return null;

        // Integer division ignores any trailing bytes short of a full 4-byte slot.
        int count = buffer.length / Integer.BYTES;
        int[] docIDsArray = new int[count];
        for (int i = 0; i < count; i++) {
            docIDsArray[i] = ByteArrayCodec.readUnsignedInt(buffer, i * Integer.BYTES, Integer.BYTES);
        }

        return docIDsArray;
    }

    /**
     * 读取被删除文档的 docID 编码列表
     * 读取数据库表 metainfo_deleted 中，"id=0"列的"docIDs"值，即被删除的 docID 编码列表
     *
     * @param engineIndex 引擎下标值
     * @return 被删除文档的 docID 编码列表
     */
    public static byte[] getRawDocIds(int engineIndex) {
        // SQL substr is 1-based, so the first slice starts at 1.
        int offset = 1;
        // Slice size in bytes; each query returns at most this many bytes of the blob.
        int DB_READ_LEN = 2048000;
        byte[] buffer = null;

        String[] queryColumns = {"substr(docIDs, " + offset + ", " + DB_READ_LEN + ")"};
        String[] whereArgs = {String.valueOf(0)}; // --- id = 0
        try (Cursor cursor = DatabaseHelper.getHelper(engineIndex).getReadableDb().query(
                "metainfo_deleted", queryColumns, "id=?", whereArgs, null, null, null)) {
            if ((null != cursor) && cursor.moveToNext()) {
                buffer = cursor.getBlob(0);
            }
        } catch (Exception e) {
            throw new DatabaseReadWriteException(e, 5017);
        }
        if ((null == buffer) || (0 == buffer.length)) {
            return null;
        }
        // A first slice shorter than the slice size already holds the whole blob.
        if (buffer.length < DB_READ_LEN) {
            return buffer;
        }

        DmpLog.debug("DeletedMetaInfoTableAdapter", "getRawDocIDs, docIDs bigger than " + DB_READ_LEN);
        byte[] bufferTemp;
        do {
            // 数据量较大，多次读取
            String[] queryColumnsAgain = {"substr(docIDs, " + (offset += DB_READ_LEN) + ", " + DB_READ_LEN + ")"};
            bufferTemp = null;
            DmpLog.debug("DeletedMetaInfoTableAdapter", "getRawDocIDs, read more...");
            try (Cursor cursorAgain = DatabaseHelper.getHelper(engineIndex).getReadableDb().query(
                    "metainfo_deleted", queryColumnsAgain, "id=?", whereArgs, null, null, null)) {
                if ((null != cursorAgain) && cursorAgain.moveToNext()) {
                    int lastLength = buffer.length;
                    bufferTemp = cursorAgain.getBlob(0);
                    buffer = Arrays.copyOf(buffer, buffer.length + bufferTemp.length);
                    System.arraycopy(bufferTemp, 0, buffer, lastLength, bufferTemp.length);
                }
            } catch (Exception e) {
                throw new DatabaseReadWriteException(e, 5058);
            }
        } while (null != bufferTemp && bufferTemp.length == DB_READ_LEN);

        return buffer;
    }
}
