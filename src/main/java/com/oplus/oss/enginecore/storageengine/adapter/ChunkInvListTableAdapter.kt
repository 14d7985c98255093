/*
 * Reads and deletes rows of two tables that hold inverted lists per resource: chunkinvlist has one
 * row per term and field with a count, a section index blob and a chunkList blob, while
 * chunkinvlist_chunklist holds further chunkList blobs keyed by an integer address. Large blobs
 * are fetched in slices of SIZE_OF_A_SECTION bytes through SQLite substr, joined into one array
 * and handed to ChunkRawInvList.reset. Term lookups either match term and field exactly or, for
 * prefixes, take the shortest term matching LIKE term% in that field. Every call opens the
 * database for resId through DatabaseHelper, so resId selects which store is read or changed.
 */
package com.oplus.oss.enginecore.storageengine.adapter

import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.enginecore.storageengine.DatabaseHelper
import com.oplus.oss.enginecore.storageengine.item.ChunkRawInvList
import com.oplus.oss.enginecore.storageengine.item.TextTermItem
import java.util.Arrays

object ChunkInvListTableAdapter {
    /**
     * Exposes the object as a static field, so Java callers can reach it as a plain instance.
     */
    @JvmField
    val instance = this

    /**
     * Empties both tables for the resource, primary rows and address-keyed rows alike.
     */
    fun clearAll(resId: Int) {
        TableAdapter.delete(resId, "chunkinvlist", null, null)
        TableAdapter.delete(resId, "chunkinvlist_chunklist", null, null)
    }

    /**
     * Removes only the primary row; rows in chunkinvlist_chunklist are keyed by address and need
     * deleteByAddress.
     */
    fun deleteByTermAndField(resId: Int, termName: String, field: Short) {
        TableAdapter.delete(resId, "chunkinvlist",
                "term=? AND field=?",
                arrayOf(termName, field.toString()))
    }

    fun deleteByAddress(resId: Int, address: Int) {
        TableAdapter.delete(resId, "chunkinvlist_chunklist",
                "address=?", arrayOf(address.toString()))
    }

    /**
     * Loads the whole chunkList blob into rawInvList, by exact term when withSection is true and
     * by shortest matching prefix otherwise. It returns false when no row or an empty blob is
     * found, and rawInvList is reset even then, with null or an empty array.
     */
    fun readInvList(withSection: Boolean, resId: Int, rawInvList: ChunkRawInvList): Boolean {
        var chunkList = if (withSection) readChunkSlice(resId, rawInvList, 1) else
            readChunkSliceJoined(resId, rawInvList, 1)
        rawInvList.reset(chunkList)

        if (chunkList == null || chunkList.isEmpty()) {
            return false
        }

        // A first slice shorter than a full section means the blob has already been read
        // completely.
        if (chunkList.size < SIZE_OF_A_SECTION) {
            return true
        }

        DmpLog.debug(TAG, "getInvList, chunkList bigger than $SIZE_OF_A_SECTION")
        // substr offsets are 1-based, so slice k starts at 1 + k*2048000. For a 5,000,000-byte
        // blob the loop reads 2,048,000 bytes at 1, then 2,048,000 at 2,048,001, then 903,999 at
        // 4,096,001; that slice is short, so the loop ends with 5,000,000 bytes in all.
        var offset = 1
        do {
            offset += SIZE_OF_A_SECTION
            val section = if (withSection) readChunkSlice(resId, rawInvList, offset) else
                readChunkSliceJoined(resId, rawInvList, offset)
            if (section != null) {
                val length = chunkList!!.size
                chunkList = Arrays.copyOf(chunkList, length + section.size)
                System.arraycopy(section, 0, chunkList, length, section.size)
            }
        } while (section != null && section.size == SIZE_OF_A_SECTION)
        DmpLog.debug(TAG, "getInvList, chunkList.length:" + chunkList?.size)
        rawInvList.reset(chunkList)
        return true
    }

    /**
     * Reads one slice from the row whose term is shortest among those starting with rawInvList.term
     * under LIKE in this field. When several terms share that length, which row is used is not
     * fixed.
     */
    fun readChunkSliceJoined(resId: Int, rawInvList: ChunkRawInvList, offset: Int): ByteArray? {
        // The inner select picks the shortest term LIKE term% in the field, and the outer join
        // reads the slice from that row. The % is appended here, so any % or _ inside the term
        // also acts as a wildcard.
        val query = ("SELECT substr(chunkList, " + offset + ", "
                + SIZE_OF_A_SECTION + ") FROM chunkinvlist table1 "
                + "JOIN(SELECT term,field,"
                + "LENGTH(term) AS len FROM chunkinvlist"
                + " WHERE term LIKE ? AND field"
                + " = ? ORDER BY len ASC LIMIT 1) table2 " + "ON table1.term"
                + " = table2.term AND table1."
                + "field = table2.field")
        return DatabaseHelper.getHelper(resId).getDatabase()
                .rawQuery(query, arrayOf<String?>(rawInvList.term + "%", rawInvList.field.toString())).use { reader ->
                    return if (reader.moveToNext()) reader.getBlob(0) else null
                }
    }

    /**
     * Reads up to SIZE_OF_A_SECTION bytes, starting at the 1-based byte index, from the row with
     * exactly this term and field; null when no row matches.
     */
    fun readChunkSlice(resId: Int, rawInvList: ChunkRawInvList, index: Int): ByteArray? {
        val columns = arrayOf(
                "substr(chunkList, " + index + ", "
                        + SIZE_OF_A_SECTION + ")")
        val selection = "term=? AND field=?"
        val selectionArgs = arrayOf(rawInvList.term, rawInvList.field.toString())
        DatabaseHelper.getHelper(resId).getDatabase().query(
                "chunkinvlist", columns, selection, selectionArgs, null, null, null).use { reader ->
            return if (reader.moveToNext()) reader.getBlob(0) else null
        }
    }

    /**
     * Builds an item from the count and the section index of the exact row and passes null for the
     * chunk bytes. Loading those bytes is left to the load methods.
     */
    fun getChunkInvList(resId: Int, termName: String, field: Short): ChunkRawInvList? {
        val selectionArgs = arrayOf(termName, field.toString())
        val columns = arrayOf("chunkFeq", "sectionIndex")
        val selection = "term=? AND field=?"
        DatabaseHelper.getHelper(resId).getDatabase()
                .query("chunkinvlist", columns, selection, selectionArgs, null, null, null)
                .use { reader ->
                    return if (reader.moveToNext()) {
                        ChunkRawInvList(resId, termName, field, reader.getInt(0), reader.getBlob(1), null)
                    } else null
                }
    }

    /**
     * 加载倒排信息，将其按值加载到内存中
     *
     * @param rawInvList
     * @return true means load succeed
     *         otherwise means load failed
     */
    fun loadExactInvList(resId: Int, rawInvList: ChunkRawInvList): Boolean {
        return readInvList(true, resId, rawInvList)
    }

    /**
     * 加载倒排信息，将其按值加载到内存中
     *
     * @param rawInvList
     * @return true means load succeed
     *         otherwise means load failed
     */
    fun loadInvListByAddress(resId: Int, rawInvList: ChunkRawInvList, address: Int): Boolean {
        // Runs the same slicing loop as readInvList, but against chunkinvlist_chunklist keyed by
        // address, which is where sections other than the first are stored.
        val selectionArgs = arrayOf(Integer.toString(address))
        var chunkList: ByteArray? = DatabaseHelper.getHelper(resId).getDatabase()
                .query("chunkinvlist_chunklist",
                        arrayOf("substr(chunkList, "
                                + 1 + ", "
                                + SIZE_OF_A_SECTION + ")"),
                        "address=?", selectionArgs,
                        null, null, null)
                .use { cursor -> if (cursor.moveToNext()) cursor.getBlob(0) else null }

        rawInvList.reset(chunkList)
        if (chunkList == null || chunkList.isEmpty()) {
            return false
        }

        if (chunkList.size < SIZE_OF_A_SECTION) {
            return true
        }

        DmpLog.debug(TAG, "getInvListByAddress, chunkList bigger than $SIZE_OF_A_SECTION, address:$address")
        var offset = 1
        do {
            offset += SIZE_OF_A_SECTION
            val section = DatabaseHelper.getHelper(resId).getDatabase().query("chunkinvlist_chunklist",
                    arrayOf("substr(chunkList, " + offset + ", "
                            + SIZE_OF_A_SECTION + ")"),
                    "address=?", selectionArgs, null, null, null)
                    .use { cursor -> if (cursor.moveToNext()) cursor.getBlob(0)!! else null }
            if (section != null) {
                val length = chunkList!!.size
                chunkList = Arrays.copyOf(chunkList, length + section.size)
                System.arraycopy(section, 0, chunkList, length, section.size)
            }
        } while (section != null && section.size == SIZE_OF_A_SECTION)

        DmpLog.debug(TAG, "getInvListByAddress, chunkList.length:" + chunkList!!.size)
        rawInvList.reset(chunkList)
        return true
    }

    /**
     * Resolves the prefix to the shortest matching row, as readChunkSliceJoined does. The returned
     * item carries the given termName rather than the matched table1.term, even though that column
     * is selected.
     */
    fun getInvListByPrefix(resId: Int, termName: String, field: Short): ChunkRawInvList? {
        val sql = ("SELECT table1.chunkFeq," + "table1."
                + "sectionIndex," + "table1.term,"
                + "table1.field " + "FROM chunkinvlist"
                + " table1 " + "JOIN(SELECT term,field"
                + "," + "LENGTH(term) AS len FROM "
                + "chunkinvlist"
                + " WHERE term LIKE ? AND field"
                + " = ? ORDER BY len ASC LIMIT 1" + ") table2 "
                + "ON table1.term = table2.term "
                + "AND table1.field = table2.field")
        DatabaseHelper.getHelper(resId).getDatabase()
                .rawQuery(sql, arrayOf(termName + "%", field.toString())).use { reader ->
                    return if (reader.moveToNext()) {
                        TextTermItem(resId, termName, field, reader.getInt(0), reader.getBlob(1), null)
                    } else {
                        null
                    }
                }
    }

    /**
     * This is the prefix variant of loadExactInvList; the prefix join is repeated for every slice
     * it reads.
     */
    fun loadPrefixInvList(resId: Int, rawInvList: ChunkRawInvList): Boolean {
        return readInvList(false, resId, rawInvList)
    }

    /**
     * Counts primary rows, one per term and field, and passes 0 as the default result.
     */
    fun countInvLists(resId: Int): Int {
        return TableAdapter.getLong(resId, "SELECT COUNT() FROM chunkinvlist", null, 0L).toInt()
    }

    /**
     * The last query argument becomes SQLite's "LIMIT offset,limit", which skips offset rows and
     * returns at most limit. With no ORDER BY, the pages follow the table's scan order.
     */
    fun listInvLists(resId: Int, offset: Int, limit: Int): MutableList<ChunkRawInvList> {
        val itemList = ArrayList<ChunkRawInvList>()
        DatabaseHelper.getHelper(resId).getDatabase()
                .query("chunkinvlist",
                        arrayOf("term", "field",
                                "chunkFeq", "sectionIndex"), null, null, null, null, null,
                        offset.toString() + "," + limit).use { reader ->
                    while (reader.moveToNext()) {
                        // Each item gets term, field, count and section index; no chunk bytes are
                        // read.
                        val item = ChunkRawInvList(resId, reader.getString(0),
                                reader.getInt(1).toShort(), reader.getInt(2), reader.getBlob(3))
                        itemList.add(item)
                    }
                }
        return itemList
    }

    /**
     * Returns the highest address in chunkinvlist_chunklist and passes -1 as the default.
     */
    fun getMaxAddress(resId: Int): Int {
        return TableAdapter.getLong(resId, "SELECT MAX(address) " +
                "FROM chunkinvlist_chunklist", null, -1L).toInt()
    }

    private const val TAG = "ChunkInvListTableAdapter"

    // chunkList 按此字节数分段读取
    private const val SIZE_OF_A_SECTION = 2048000
}
