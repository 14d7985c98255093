/*
 * Routes storage reads and writes for each resource ID to table adapters and writers, each
 * resource using its own SQLCipher database opened through DatabaseHelper; a single resID-free
 * database backs the shared "buried" preferences. Most methods are one-call delegations. The ones
 * that change several rows wrap adapter calls in beginTransaction, markTransactionSuccessful and
 * endTransaction, and each of those three fetches the database again through getDatabase rather
 * than holding a handle. An early false return inside such a block skips
 * markTransactionSuccessful, so the endTransaction in finally rolls the work back. The rearrange
 * methods compact a window of rows ending at a given offset by removing deleted doc ids, and
 * getNonVectorChunk builds per-chunk field values from the chunk config's vector settings for
 * later embedding.
 */
package com.oplus.oss.enginecore.storageengine;

import android.database.Cursor;
import android.util.Pair;

import com.oplus.oss.common.utils.ContextUtils;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.config.ChunkConfig;
import com.oplus.oss.config.ConfigManager;
import com.oplus.oss.config.index.ChunkOnFieldConfig;
import com.oplus.oss.config.index.ChunkVectorOnFieldConfig;
import com.oplus.oss.enginecore.base.ChunkDock;
import com.oplus.oss.enginecore.base.ChunkRecord;
import com.oplus.oss.enginecore.base.FieldStore;
import com.oplus.oss.enginecore.base.RecordCursor;
import com.oplus.oss.enginecore.base.ResourceInfo;
import com.oplus.oss.enginecore.base.ResultCursor;
import com.oplus.oss.enginecore.searchengine.query.item.ExtractTextClickAttribute;
import com.oplus.oss.enginecore.searchengine.query.item.ExtractTextInvList;
import com.oplus.oss.enginecore.storageengine.adapter.BriefTableAdapter;
import com.oplus.oss.enginecore.storageengine.adapter.BriefWriter;
import com.oplus.oss.enginecore.storageengine.adapter.BuriedPrefsTableAdapter;
import com.oplus.oss.enginecore.storageengine.adapter.ChunkInfoTableAdapter;
import com.oplus.oss.enginecore.storageengine.adapter.ChunkInvListTableAdapter;
import com.oplus.oss.enginecore.storageengine.adapter.ChunkInvListWriter;
import com.oplus.oss.enginecore.storageengine.adapter.DataRecordTableAdapter;
import com.oplus.oss.enginecore.storageengine.adapter.DeletedMetaInfoTableAdapter;
import com.oplus.oss.enginecore.storageengine.adapter.ExtractTextInvListTableAdapter;
import com.oplus.oss.enginecore.storageengine.adapter.InvListTableAdapter;
import com.oplus.oss.enginecore.storageengine.adapter.InvListWriter;
import com.oplus.oss.enginecore.storageengine.adapter.MetaInfoTableAdapter;
import com.oplus.oss.enginecore.storageengine.adapter.PrefsTableAdapter;
import com.oplus.oss.enginecore.storageengine.adapter.ThumbnailTableAdapter;
import com.oplus.oss.enginecore.storageengine.adapter.VectorTableAdapter;
import com.oplus.oss.enginecore.storageengine.adapter.VersionTableAdapter;
import com.oplus.oss.enginecore.storageengine.item.AssetMetaData;
import com.oplus.oss.enginecore.storageengine.item.Brief;
import com.oplus.oss.enginecore.storageengine.item.ChunkMetaData;
import com.oplus.oss.enginecore.storageengine.item.ChunkRawInvList;
import com.oplus.oss.enginecore.storageengine.item.InvList;
import com.oplus.oss.enginecore.storageengine.item.ProtoItem;
import com.oplus.oss.enginecore.storageengine.item.RawInvList;
import com.oplus.oss.enginecore.storageengine.item.TermInvList;
import com.oplus.oss.enginecore.storageengine.item.VectorData;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

public class DatabaseManager {
    /**
     * Declared volatile so that the double-checked locking in getInstance never publishes a partly
     * constructed manager to another thread.
     */
    public static volatile DatabaseManager instance;

    /**
     * Lazily creates the shared manager. The second null check inside the lock keeps two racing
     * threads from both constructing an instance.
     */
    public static DatabaseManager getInstance() {
        if (instance == null) {
            synchronized (DatabaseManager.class) {
                if (instance == null) {
                    instance = new DatabaseManager();
                }
            }
        }
        return instance;
    }

    /**
     * Booleans are stored as longs. The default maps to 1 or 0, and any non-zero stored value
     * reads as true, so a stored 2 also counts as true.
     */
    public boolean isSettingTrue(int resID, String key, String param, boolean defValue) {
        return 0L != PrefsTableAdapter.getLong(resID, key, param, defValue ? 1L : 0L);
    }

    /**
     * Any exception is logged and turned into null, so callers must treat null as "query failed"
     * rather than "nothing to review".
     */
    public List<FieldStore> getUnreviewedMetaDatas(int resID, int limit, String[] param, List<String> reviewFlagKeys) {
        try {
            return MetaInfoTableAdapter.getUnreviewedMetaDatas(resID, limit, param, reviewFlagKeys);
        } catch (Exception e) {
            DmpLog.info("DatabaseManager", "getUnreviewedMetaDatas failed " + e.getMessage());
            return null;
        }
    }

    public RecordCursor getRecord(int resID, short id) {
        return BriefTableAdapter.getBriefByField(resID, id);
    }

    public Cursor queryWithLimit(int resID, boolean field, String[] param, int offset, int item) {
        return VectorTableAdapter.Companion.queryVectorRows(resID, field, param, offset, item);
    }

    public RecordCursor getRecordByOffset(int resID, int offset) {
        return BriefTableAdapter.getBriefByPosition(resID, offset);
    }

    public int[] getIdArray(int resID, boolean cur) {
        return VectorTableAdapter.Companion.getRowIdRange(resID, cur);
    }

    public int getRecordCount(int resID) {
        return BriefTableAdapter.countBriefs(resID);
    }

    /**
     * Every call goes back through the helper's openWritable. The transaction helpers and
     * getDatabaseSize all obtain their handle here.
     */
    public final SQLiteDatabase getDatabase(int resID) {
        return DatabaseHelper.getHelper(resID).openWritable();
    }

    public long[] getLongIds(int resID, String[] keys, long tagId) {
        return MetaInfoTableAdapter.getChecksums(resID, keys, tagId);
    }

    /**
     * True only when ConfigManager holds an index config for this resource.
     */
    public boolean hasIndexConfig(int resID) {
        if (ConfigManager.getInstance().getIndexConfig(resID) == null) {
            return false;
        }
        return true;
    }

    public ChunkMetaData getEntryAt(int resID, int index) {
        return ChunkInfoTableAdapter.INSTANCE.getChunkById(resID, index);
    }

    /**
     * A resource with no index config counts as empty without touching its database. Otherwise
     * emptiness means getCount, the valid meta row count, is zero.
     */
    public boolean isIndexEmpty(int resID) {
        if (!hasIndexConfig(resID)) {
            return true;
        }
        return getCount(resID) == 0;
    }

    public ResultCursor getRecordByKey(int resID, String key, short id) {
        return ChunkInvListTableAdapter.instance.getChunkInvList(resID, key, id);
    }

    /**
     * Runs SQLite's quick integrity check; a database that fails it or cannot be opened counts as
     * corrupted.
     */
    public boolean isDatabaseCorrupted(int resID) {
        // The single row returned holds "ok" when the check passes. A missing row or any other
        // text counts as corruption, and try-with-resources closes the cursor on every path.
        try (Cursor cursor = getDatabase(resID).rawQuery("PRAGMA quick_check", null)) {
            return !cursor.moveToFirst() || !"ok".equalsIgnoreCase(cursor.getString(0));
        } catch (Exception e) {
            DmpLog.error("DatabaseManager", "isDatabaseCorrupted, resID:" + resID + ", " + e.getMessage());
            return true;
        }
    }

    /**
     * The handle is discarded. beginTransaction calls this to retry opening before it fetches the
     * database again.
     */
    public void openDatabase(int resID) {
        DatabaseHelper.getHelper(resID).openWritable();
    }

    public ResultCursor getRecordByName(int resID, String key, short id) {
        return ChunkInvListTableAdapter.instance.getInvListByPrefix(resID, key, id);
    }

    public boolean setSharedValue(String key, String param1, Object param2) {
        return BuriedPrefsTableAdapter.putPref(key, param1, param2);
    }

    public int getRecordSize(int resID) {
        return ChunkInvListTableAdapter.instance.countInvLists(resID);
    }

    public boolean setSettingValue(int resID, String key, String id, Object profile) {
        return PrefsTableAdapter.put(resID, key, id, profile);
    }

    /**
     * Measures only the main database file at the handle's path, in bytes, so journal or WAL side
     * files are not counted.
     */
    public long getDatabaseSize(int resID) {
        SQLiteDatabase db = getDatabase(resID);
        return new File(db.getPath()).length();
    }

    /**
     * Rewrites a window of up to param briefs ending at offset, walking downward. For example,
     * offset 9 and param 4 give startID 6, and positions 9, 8, 7 and 6 are rewritten. A param
     * above offset + 1 is clamped at 0. A param of 0 makes startID exceed offset, so nothing is
     * rewritten and true is returned.
     */
    public boolean rearrangeBrief(int resID, int offset, int param, int[] deletedDocs) {
        BriefWriter writer = BriefWriter.getInstance(resID);
        int startID = Math.max(offset - param + 1, 0);
        DmpLog.info("DatabaseManager", "rearrange brief, count:" + param);
        beginTransaction(resID);
        try {
            for (int i = offset; i >= startID; i--) {
                // A failed rewrite returns before the transaction is marked successful. The
                // finally block then rolls back every brief already rewritten in this call.
                if (!writer.rearrange(i, deletedDocs)) {
                    DmpLog.error("DatabaseManager", "rearrange brief failed, offset:" + i + ", resID:" + resID);
                    return false;
                }
            }
            markTransactionSuccessful(resID);
        } finally {
            endTransaction(resID);
        }
        return true;
    }

    public int getCount(int resID) {
        return MetaInfoTableAdapter.countValid(resID);
    }

    /**
     * Runs deleteValidChunks in its own transaction and always returns true. An exception from the
     * adapter propagates only after the transaction has ended and rolled back.
     */
    public boolean rearrangeChunkData(int resID) {
        DmpLog.info("DatabaseManager", "rearrangeChunkData resID:" + resID);
        beginTransaction(resID);
        try {
            ChunkInfoTableAdapter.INSTANCE.deleteValidChunks(resID);
            markTransactionSuccessful(resID);
        } finally {
            endTransaction(resID);
        }
        return true;
    }

    public int getCountByFilter(int resID, short flag, String keys, boolean field) {
        return MetaInfoTableAdapter.countDocsByField(resID, flag, keys, field);
    }

    public boolean rearrangeChunkDataByDocs(int resID, List<Integer> deletedDocs) {
        // deletedDocs is read for the log before the transaction starts, so a null list throws
        // here with no transaction opened.
        DmpLog.info("DatabaseManager", "rearrangeChunkData resID:" + resID + ", deletedDocs size:" + deletedDocs.size());
        beginTransaction(resID);
        try {
            boolean success = ChunkInfoTableAdapter.INSTANCE.deleteChunksByIds(resID, deletedDocs);
            if (!success) {
                return false;
            }
            markTransactionSuccessful(resID);
        } finally {
            endTransaction(resID);
        }
        return true;
    }

    /**
     * With field true, returns valid docs minus deleted ones; otherwise returns the deleted count
     * alone. With 100 valid and 7 deleted rows, the results are 93 and 7.
     */
    public int getCountExcluding(int resID, boolean field) {
        if (field) {
            return MetaInfoTableAdapter.countValid(resID) - DeletedMetaInfoTableAdapter.getDeletedDocCount(resID);
        }
        return DeletedMetaInfoTableAdapter.getDeletedDocCount(resID);
    }

    /**
     * Uses the same window as rearrangeBrief but reads it as one page of count lists starting at
     * startID. For example, offset 20 and param 5 give startID 16 and count 5.
     */
    public boolean rearrangeChunkInverseList(int resID, int offset, int param, List<Integer> deletedDocs) {
        ChunkInvListWriter writer = ChunkInvListWriter.Companion.getOrCreate(resID);
        int startID = Math.max(offset - param + 1, 0);
        int count = offset - startID + 1;
        DmpLog.info("DatabaseManager", "rearrange chunk inverse list, offset:" + offset + ", count:" + count);
        beginTransaction(resID);
        try {
            List<ChunkRawInvList> invList = ChunkInvListTableAdapter.instance.listInvLists(resID, startID, count);
            // Works from the last list in the page back to the first. The logged offset is the
            // position within the fetched page, not the table row.
            for (int i = invList.size() - 1; i >= 0; i--) {
                if (!writer.rearrange(invList.get(i), deletedDocs)) {
                    DmpLog.error("DatabaseManager", "rearrange chunk inverse list failed, offset:" + i + ", resID:" + resID);
                    return false;
                }
            }
            markTransactionSuccessful(resID);
        } finally {
            endTransaction(resID);
        }
        return true;
    }

    public int[] getIdsByNames(int resID, List<String> items) {
        return MetaInfoTableAdapter.getDocIdsByIdentifications(resID, items);
    }

    /**
     * Strips deletedDocs from each extract-text list in the window, walking forward. Lists that
     * removeDocs reports as changed are either deleted or rewritten, and unchanged ones are left
     * alone. There is no failure path, so it returns true unless an exception escapes.
     */
    public boolean rearrangeExtractTextInverseList(int resID, int offset, int param, int[] deletedDocs) {
        int startID = Math.max(offset - param + 1, 0);
        int item = offset - startID + 1;
        DmpLog.info("DatabaseManager", "rearrange extract text inverse list, offset:" + offset + ", count:" + item);
        beginTransaction(resID);
        try {
            List<ExtractTextInvList> invList = ExtractTextInvListTableAdapter.getInvLists(resID, startID, item);
            for (int i = 0; i < invList.size(); i++) {
                ExtractTextInvList index = invList.get(i);
                if (index.removeDocs(deletedDocs)) {
                    if (index.getDocIds().isEmpty()) {
                        // A list left with no docs is removed entirely, keyed by its text type and
                        // extract text.
                        ExtractTextInvListTableAdapter.deleteByTypeAndText(resID, index.getTextType(), index.getExtractText());
                    } else {
                        // The last-modified time is computed again from the remaining docs. A null
                        // result keeps the previous value.
                        Long newID = DatabaseManager.getInstance().findIdByKeys(resID, index.getDocIds());
                        if (newID != null) {
                            index.setLastModified(newID);
                        }
                        ExtractTextInvListTableAdapter.updateDocList(resID, index, false);
                    }
                }
            }
            markTransactionSuccessful(resID);
        } finally {
            endTransaction(resID);
        }
        return true;
    }

    /**
     * With field true, returns ids of valid meta rows. Otherwise returns ids from the deleted meta
     * table, not invalid rows of the meta table.
     */
    public int[] getIdsByFlag(int resID, boolean field) {
        if (field) {
            return MetaInfoTableAdapter.getDocIdsByValid(resID, true);
        }
        return DeletedMetaInfoTableAdapter.getDeletedDocIds(resID);
    }

    /**
     * Applies the same windowing as rearrangeBrief to inverted lists. The page is fetched once and
     * processed from its end back to its start.
     */
    public boolean rearrangeInverseList(int resID, int offset, int param, int[] deletedDocs) {
        InvListWriter writer = InvListWriter.getInstance(resID);
        int startID = Math.max(offset - param + 1, 0);
        int count = offset - startID + 1;
        DmpLog.info("DatabaseManager", "rearrange inverse list, offset:" + offset + ", count:" + count);
        beginTransaction(resID);
        try {
            RawInvList[] invList = InvListTableAdapter.getInvListPage(resID, startID, count);
            for (int i = invList.length - 1; i >= 0; i--) {
                if (!writer.rearrange(invList[i], deletedDocs)) {
                    DmpLog.error("DatabaseManager", "rearrange inverse list failed, offset:" + i + ", resID:" + resID);
                    return false;
                }
            }
            markTransactionSuccessful(resID);
        } finally {
            endTransaction(resID);
        }
        return true;
    }

    public int[] getIds(int resID, boolean field) {
        return MetaInfoTableAdapter.getDocIdsByValid(resID, field);
    }

    /**
     * Invalidates every meta row of the resource in one transaction and always returns true.
     */
    public boolean rearrangeMetaData(int resID) {
        DmpLog.info("DatabaseManager", "rearrangeMetaData resID:" + resID);
        beginTransaction(resID);
        try {
            MetaInfoTableAdapter.invalidateAll(resID);
            markTransactionSuccessful(resID);
        } finally {
            endTransaction(resID);
        }
        return true;
    }

    public List<FieldStore> getMetaDatas(int resID, int offset, int param, String[] items) {
        return MetaInfoTableAdapter.getMetaDatasAfterDocId(resID, items, offset, param);
    }

    public boolean rearrangeMetaDataByDocs(int resID, int[] deletedDocs) {
        // deletedDocs.length is read before the transaction, so a null array fails before any
        // database work.
        DmpLog.info("DatabaseManager", "rearrangeMetaData resID:" + resID + ", deletedDocs size:" + deletedDocs.length);
        beginTransaction(resID);
        try {
            boolean success = MetaInfoTableAdapter.deleteByDocIds(resID, deletedDocs);
            // If the adapter reports failure, the transaction is left unmarked and the deletions
            // roll back.
            if (!success) {
                return false;
            }
            markTransactionSuccessful(resID);
        } finally {
            endTransaction(resID);
        }
        return true;
    }

    public ExtractTextInvList getExtractTextInvList(int resID, int param, String index) {
        return ExtractTextInvListTableAdapter.getInstanceByText(resID, param, index);
    }

    /**
     * Tables are recreated only after deleteDatabase succeeds. If closing or deleting the file
     * fails, false is returned and recreateTables is never called.
     */
    public boolean recreate(int resID) {
        DmpLog.info("DatabaseManager", "recreate:" + resID);
        boolean ret = deleteDatabase(resID);
        if (!ret) {
            DmpLog.error("DatabaseManager", "recreate, delete failed, resID:" + resID + ", db:" + DatabaseHelper.resolveDbName(resID));
            return false;
        }
        DatabaseHelper.getHelper(resID).recreateTables();
        return true;
    }

    public List<ExtractTextInvList> getExtractTextInvListByTimeOrder(int resID, int type, int offset, boolean count) {
        return ExtractTextInvListTableAdapter.getInstancesByTimeOrder(resID, type, offset, count);
    }

    public boolean deleteSetting(int resID, String startID) {
        return PrefsTableAdapter.removeByCategory(resID, startID);
    }

    public int getExtractTextCount(int resID) {
        return ExtractTextInvListTableAdapter.count(resID);
    }

    /**
     * A null or empty key returns null, which differs from "no matches". A null result from the
     * adapter is turned into an empty array.
     */
    public int[] getIdsByString(int resID, String key, String[] keys) {
        if (key == null || key.isEmpty()) {
            return null;
        }
        int[] ids = MetaInfoTableAdapter.queryDocIds(resID, key, keys);
        if (ids != null) {
            return ids;
        }
        return new int[0];
    }

    public ExtractTextClickAttribute getClickAttribute(int resID, int ref, String index) {
        return ExtractTextInvListTableAdapter.getClickAttributeByText(resID, ref, index);
    }

    /**
     * Fills each chunk with the source field values of the vector configs; doc-level values are
     * collected once per resource and field in the given map.
     */
    public final void fillChunkFields(int resID, List<ChunkDock> chunks, List<ChunkVectorOnFieldConfig> vectorConfigs, Map<Pair<Integer, Integer>, ChunkDock> docLevelChunks, List<ChunkDock> result, ChunkConfig chunkConfig) {
        // For each chunk and each vector config, the source field's value is read through its get
        // processor and passed through RecordTextRewriter. A doc-level config reads a value only
        // for the first chunk seen for each resource and field pair, storing it on a new ChunkDock
        // that copies that chunk's ids. A non-doc-level config writes the value onto the chunk
        // itself and appends the chunk to result after each such field.
        chunks.forEach(chunk -> {
            for (int i = 0; i < vectorConfigs.size(); ++i) {
                ChunkVectorOnFieldConfig vectorConfig = vectorConfigs.get(i);
                ChunkOnFieldConfig sourceConfig = chunkConfig.getChunkOnFieldConfig(vectorConfig.getSource());
                // A vector config whose source field has no chunk field config is logged and
                // skipped for that chunk only.
                if (sourceConfig == null) {
                    DmpLog.debug("DatabaseManager", "Caution: sourceField is null");
                } else {
                    int resourceId = chunk.getResourceId();
                    int field = vectorConfig.getField();
                    // android.util.Pair compares both elements in equals, so a freshly built pair
                    // finds an entry stored earlier under the same resource and field.
                    if (!vectorConfig.getDocLevel() || !docLevelChunks.containsKey(new Pair<>(resourceId, field))) {
                        String fieldValue = sourceConfig.getGetProcessor().getValue(sourceConfig, resID, resourceId, chunk.getChunkId());
                        fieldValue = RecordTextRewriter.rewriteValue(resID, resourceId, sourceConfig.fieldName, fieldValue);
                        if (vectorConfig.getDocLevel()) {
                            ChunkDock docChunk = new ChunkDock(chunk.getChunkId(), chunk.getResourceId());
                            docChunk.putField((short) field, fieldValue);
                            docLevelChunks.put(new Pair<>(resourceId, field), docChunk);
                        } else {
                            chunk.putField((short) field, fieldValue);
                            result.add(chunk);
                        }
                    }
                }
            }

        });
        // When every config was doc-level or produced nothing per chunk, result would stay empty.
        // Each input chunk is then added with placeholder field -1 set to an empty string.
        if (result.isEmpty() && !docLevelChunks.isEmpty()) {
            chunks.forEach(chunk -> {
                chunk.putField((short) -1, "");
                result.add(chunk);
            });
        }

    }

    public Map<Integer, List<Integer>> getInvertedListMap(int resID) {
        return InvListTableAdapter.getDocFreqsByField(resID);
    }

    /**
     * Marks success only on an open database. Otherwise it logs and marks nothing, so the later
     * endTransaction rolls the work back.
     */
    public void markTransactionSuccessful(int resID) {
        SQLiteDatabase db = getDatabase(resID);
        if (db != null && db.isOpen()) {
            db.setTransactionSuccessful();
        } else {
            DmpLog.error("DatabaseManager", "setTransactionSuccessful failed: database is null or not open for resID:" + resID);
        }
    }

    public int getMetaCount(int resID) {
        return MetaInfoTableAdapter.countHighlighted(resID);
    }

    public int countExtractTextByDoc(int resID, long count) {
        return ExtractTextInvListTableAdapter.resetFrozenRecords(resID, count);
    }

    public ResourceInfo getRecordInfo(int resID) {
        return VersionTableAdapter.getVersion(resID);
    }

    public int insertExtractTexts(int resID, List<ExtractTextInvList> items) {
        return ExtractTextInvListTableAdapter.resetRecords(resID, items);
    }

    public boolean updateGroup(int resID, int chunkId, int groupId) {
        return ChunkInfoTableAdapter.INSTANCE.updateChunkTermSum(resID, chunkId, groupId);
    }

    public int[] getLocalIds(int resID) {
        return MetaInfoTableAdapter.getValidIdentifications(resID);
    }

    public boolean updateClickAttribute(int resID, ExtractTextClickAttribute extractTextClickAttribute) {
        return ExtractTextInvListTableAdapter.updateClickRecord(resID, extractTextClickAttribute);
    }

    public ChunkRecord getChunkRecord(int resID, String pluginKeys, short field) {
        return InvListTableAdapter.findInvList(resID, pluginKeys, field);
    }

    public boolean updateExtractText(int resID, ExtractTextInvList index, boolean entry) {
        return ExtractTextInvListTableAdapter.updateDocList(resID, index, entry);
    }

    public ChunkRecord getFieldRecord(int resID, String key, short profile) {
        return InvListTableAdapter.findByTermPrefix(resID, key, profile);
    }

    public boolean updateReviewResults(int resID, boolean field, List<String> reviewFlagKeys, int reviewFlag) {
        try {
            if (field) {
                return MetaInfoTableAdapter.updateReviewResults(resID, reviewFlagKeys, reviewFlag);
            } else {
                return ChunkInfoTableAdapter.INSTANCE.updateReviewResults(resID, reviewFlagKeys, reviewFlag);
            }
        } catch (Exception e) {
            DmpLog.info("DatabaseManager", "updateReviewResults failed " + e.getMessage());
            return false;
        }
    }

    public boolean addExtractText(int resID, ExtractTextInvList index) {
        return ExtractTextInvListTableAdapter.insert(resID, index);
    }

    public int getInvListCount(int resID) {
        return InvListTableAdapter.count(resID);
    }

    /**
     * Writes go through the per-resource BriefWriter rather than the brief table adapter directly.
     */
    public boolean insertBrief(int resID, Brief item) {
        BriefWriter writer = BriefWriter.getInstance(resID);
        return writer.writeBrief(item);
    }

    public int[][] getInvListCountOfFields(int resID) {
        return InvListTableAdapter.getFieldCounts(resID);
    }

    /**
     * Chunk inverted lists use the per-resource ChunkInvListWriter, while addInvertedItem below
     * uses InvListWriter for document-level lists.
     */
    public boolean insertInvertedItem(int resID, TermInvList invList) {
        ChunkInvListWriter writer = ChunkInvListWriter.Companion.getOrCreate(resID);
        return writer.writeInvList(invList);
    }

    public RawInvList[] getInvertedListItems(int resID, int docId, int fields) {
        return InvListTableAdapter.getInvListPage(resID, docId, fields);
    }

    public boolean addGroupItem(int resID, ChunkMetaData groupInfo) {
        return ChunkInfoTableAdapter.INSTANCE.insertChunk(resID, groupInfo);
    }

    public List<ExtractTextInvList> getLikelyExtractTextInvlist(int resID, String pluginKeys, long keyTag) {
        return ExtractTextInvListTableAdapter.getInstancesByLikeStrategy(resID, pluginKeys, keyTag);
    }

    public boolean addInvertedItem(int resID, InvList invList) {
        InvListWriter writer = InvListWriter.getInstance(resID);
        return writer.write(invList);
    }

    public long getSharedLong(String type, String key, long defValue) {
        return BuriedPrefsTableAdapter.getLongPref(type, key, defValue);
    }

    public boolean addChunkItem(int resID, ProtoItem item) {
        return MetaInfoTableAdapter.insertMetaData(resID, item);
    }

    public long getSettingLong(int resID, String prefix, String script, long title) {
        return PrefsTableAdapter.getLong(resID, prefix, script, title);
    }

    public boolean addRecordItem(int resID, VectorData vectorItem, boolean append) {
        return VectorTableAdapter.Companion.insertVector(resID, vectorItem, append);
    }

    public FieldStore getMetaRecord(int resID, int docId) {
        return MetaInfoTableAdapter.getMetaByDocId(resID, docId);
    }

    public boolean addEntry(int resID, AssetMetaData entry) {
        return ChunkInfoTableAdapter.INSTANCE.insertAsset(resID, entry);
    }

    public FieldStore getMetaRecordByName(int resID, String key) {
        return MetaInfoTableAdapter.getValidMetaByIdentification(resID, key);
    }

    /**
     * This query and the two cursor queries below take no resID and read fixed queries from the
     * meta adapter.
     */
    public Cursor queryMetaCursor(boolean reverse) {
        return MetaInfoTableAdapter.getCalendarTodoCursor(reverse);
    }

    /**
     * Asks for one doc id and one column and returns the first row, or null when the adapter
     * returns null or no rows.
     */
    public FieldStore getFirstMetaRecord(int resID, int docId, String pluginKeys) {
        List<FieldStore> result = MetaInfoTableAdapter.getMetaDatasByDocIdsAndColumns(resID, new int[]{docId}, new String[]{pluginKeys});
        if (result != null && !result.isEmpty()) {
            return result.get(0);
        }
        return null;
    }

    public Cursor queryAllCursor() {
        return MetaInfoTableAdapter.getCalendarCursor();
    }

    public FieldStore getMetaRecordByOffset(int resID, int offset) {
        return MetaInfoTableAdapter.getValidMetaByDocId(resID, offset);
    }

    public Cursor queryAllMeta() {
        return MetaInfoTableAdapter.getTodoRepeatCursor();
    }

    public List<FieldStore> getMetaRecordsByString(int resID, String key, String[] items) {
        return MetaInfoTableAdapter.getValidMetaDatas(resID, key, items);
    }

    /**
     * If the database is missing or closed, one reopen is attempted. Failures are logged, not
     * thrown, so callers go on with their writes even when no transaction was started, and
     * endTransaction then only logs.
     */
    public void beginTransaction(int resID) {
        try {
            SQLiteDatabase db = getDatabase(resID);
            if (db == null || !db.isOpen()) {
                DmpLog.report("DatabaseManager", "beginTransaction: database not available for resID:" + resID + ", trying to open...");
                openDatabase(resID);
                db = getDatabase(resID);
                if (db == null || !db.isOpen()) {
                    DmpLog.error("DatabaseManager", "beginTransaction failed: database is null or not open for resID:" + resID);
                    return;
                }
            }
            // Non-exclusive mode starts an immediate transaction instead of an exclusive one, so
            // readers are not locked out while it is open.
            db.beginTransactionNonExclusive();
        } catch (Exception e) {
            DmpLog.errorWithThrowable("DatabaseManager", "beginTransaction failed for resID:" + resID, e);
        }
    }

    public List<FieldStore> getMetaRecordsByIds(int resID, int[] ids) {
        return MetaInfoTableAdapter.getMetaDatasByDocIds(resID, ids);
    }

    public Long findIdByKeys(int resID, List<Integer> pluginKeys) {
        return MetaInfoTableAdapter.calculateLastModified(resID, pluginKeys);
    }

    public List<FieldStore> getMetaRecordsByFilter(int resID, int[] ids, String[] items) {
        return MetaInfoTableAdapter.getMetaDatasByDocIdsAndColumns(resID, ids, items);
    }

    /**
     * Ensures the text review column exists only when skip is false. With skip true, nothing is
     * touched.
     */
    public void clearGroupIfNeeded(int resID, boolean skip) {
        if (!skip) {
            ChunkInfoTableAdapter.INSTANCE.ensureTextReviewColumn(resID);
        }
    }

    /**
     * Unlike getMetaRecordsByFilter, this never returns null: a null adapter result becomes a new
     * empty list.
     */
    public List<FieldStore> getMetaDatasNonNull(int resID, int[] ids, String[] items) {
        List<FieldStore> result = MetaInfoTableAdapter.getMetaDatasByDocIdsAndColumns(resID, ids, items);
        return result != null ? result : new ArrayList<>();
    }

    /**
     * Wipes every per-resource table inside one transaction. Any exception is logged and returns
     * false, and because success was not marked, the finally block rolls back all tables cleared
     * so far.
     */
    public boolean clearDatabase(int resID) {
        beginTransaction(resID);
        try {
            MetaInfoTableAdapter.deleteAll(resID);
            InvListTableAdapter.clearInvList(resID);
            BriefTableAdapter.clearAll(resID);
            PrefsTableAdapter.clearTable(resID);
            VectorTableAdapter.Companion.clearVectors(resID);
            ChunkInfoTableAdapter.INSTANCE.clearTables(resID);
            ChunkInvListTableAdapter.instance.clearAll(resID);
            ThumbnailTableAdapter.instance.clearThumbnails(resID);
            DataRecordTableAdapter.clearDataRecords(resID);
            ExtractTextInvListTableAdapter.clearAll(resID);
            markTransactionSuccessful(resID);
        } catch (Exception e) {
            DmpLog.error("DatabaseManager", "clear(" + resID + ") failed:" + e.getMessage());
            return false;
        } finally {
            endTransaction(resID);
        }
        return true;
    }

    public int countInvertedItems(int resID, int tempId) {
        return ChunkInfoTableAdapter.INSTANCE.getMinUnparsedAssetId(resID, tempId);
    }

    /**
     * Type 1 resets the text_extract_last_doc setting, and any other type resets
     * query_generated_last_doc, each to -1. The reset runs in the same transaction as the
     * clearing, so both commit or roll back together.
     */
    public void clearExtractTextList(int resID, int type) {
        beginTransaction(resID);
        try {
            DmpLog.debug("DatabaseManager", "clear extract invList for " + resID + ", type=" + type);
            ExtractTextInvListTableAdapter.clearByTextType(resID, type);
            if (type == 1) {
                PrefsTableAdapter.put(resID, "", "text_extract_last_doc", -1);
            } else {
                PrefsTableAdapter.put(resID, "", "query_generated_last_doc", -1);
            }
            markTransactionSuccessful(resID);
        } finally {
            endTransaction(resID);
        }
    }

    /**
     * Returns an empty list when the resource has no chunk config or no vector configs. Per-chunk
     * results come first and the doc-level chunks are appended after them; their order follows
     * HashMap iteration and is unspecified.
     */
    public List<ChunkDock> getNonVectorChunk(int resID, int offset) {
        List<ChunkDock> chunks = new LinkedList<>();
        ChunkConfig chunkConfig = ConfigManager.getInstance().getChunkconfig(resID);
        if (chunkConfig != null) {
            Map<Pair<Integer, Integer>, ChunkDock> docLevelChunks = new HashMap<>();
            List<ChunkVectorOnFieldConfig> vectorOnConfigs = chunkConfig.getVectorOnConfigs();
            if (vectorOnConfigs != null && !vectorOnConfigs.isEmpty()) {
                // at most the first 10 vector configs are used
                this.fillChunkFields(resID, ChunkInfoTableAdapter.INSTANCE.getNonVectorChunks(resID, offset),
                        vectorOnConfigs.subList(0, Math.min(vectorOnConfigs.size(), 10)), docLevelChunks, chunks,
                        chunkConfig);
                chunks.addAll(docLevelChunks.values());
            }
        }
        return chunks;
    }

    public void deleteExtractText(int resID, int type, String index) {
        ExtractTextInvListTableAdapter.deleteByTypeAndText(resID, type, index);
    }

    public List<ExtractTextInvList> getRandomExtractTextInvlist(int resID, int ref, long tag) {
        return ExtractTextInvListTableAdapter.getInstancesByRandomStrategy(resID, ref, tag, null);
    }

    /**
     * An adapter-reported failure returns false inside the transaction, so nothing is committed.
     */
    public boolean deleteMetaByIds(int resID, String[] keys) {
        beginTransaction(resID);
        try {
            boolean delete = MetaInfoTableAdapter.deleteByIdentifications(resID, keys);
            if (!delete) {
                return false;
            }
            markTransactionSuccessful(resID);
        } finally {
            endTransaction(resID);
        }
        return true;
    }

    public Cursor queryMetaWithFilter(int resID, String keys, String[] ids, String info, String[] flag, String params) {
        return MetaInfoTableAdapter.queryTable(resID, keys, ids, info, flag, params);
    }

    /**
     * Despite the update name, this calls the adapter's deleteByFields. A false result leaves the
     * transaction unmarked and rolls it back.
     */
    public boolean updateMetaFields(int resID, short[] invLists, Object[] reviewFlagKeys) {
        beginTransaction(resID);
        try {
            boolean update = MetaInfoTableAdapter.deleteByFields(resID, invLists, reviewFlagKeys);
            if (!update) {
                return false;
            }
            markTransactionSuccessful(resID);
        } finally {
            endTransaction(resID);
        }
        return true;
    }

    public Cursor queryMetaPaged(int resID, String[] field, int id, int count) {
        return MetaInfoTableAdapter.queryPage(resID, field, id, count);
    }

    /**
     * The file deletion sits in finally, so it is attempted even if closing the helper throws. In
     * that case the exception then propagates instead of a return value.
     */
    public boolean deleteBuriedDatabase() {
        DmpLog.info("DatabaseManager", "deleteBuriedDatabase");
        boolean deleted;
        try {
            BuriedDatabaseHelper.getInstance().close();
        } finally {
            String name = BuriedDatabaseHelper.getDefaultDatabaseName();
            deleted = ContextUtils.getContext().deleteDatabase(name);
        }
        return deleted;
    }

    public Cursor queryMetaWithOrder(int resID, boolean limit, short[] fields, String selection, String[] selectionArgs) {
        return MetaInfoTableAdapter.queryColumns(resID, limit, fields, selection, selectionArgs, null, null);
    }

    /**
     * The file is deleted only after the helper reports a successful close. A failed close returns
     * false and leaves the database file on disk.
     */
    public final boolean deleteDatabase(int resID) {
        DmpLog.info("DatabaseManager", "deleteDatabase resID:" + resID);
        boolean result = DatabaseHelper.getHelper(resID).closeSafely();
        if (result) {
            String name = DatabaseHelper.resolveDbName(resID);
            result = ContextUtils.getContext().deleteDatabase(name);
        }
        return result;
    }

    public Cursor queryMetaWithOrderAndGroup(int resID, boolean limit, short[] fields, String selection, String[] selectionArgs, String groups, String groupsArgs) {
        return MetaInfoTableAdapter.queryColumns(resID, limit, fields, selection, selectionArgs, groups, groupsArgs);
    }

    /**
     * Ends the transaction only if one is active, committing if it was marked successful and
     * rolling back otherwise. A missing transaction, such as one that beginTransaction failed to
     * start, is only logged.
     */
    public void endTransaction(int resID) {
        SQLiteDatabase db = getDatabase(resID);
        if (db != null && db.inTransaction()) {
            db.endTransaction();
        } else {
            DmpLog.error("DatabaseManager", "endTransaction fail: not in a transaction.");
        }
    }

    public String getSettingString(int resID, String key, String id, String profile) {
        return PrefsTableAdapter.getString(resID, key, id, profile);
    }

    public Cursor queryMetaByName(int resID, String key) {
        return MetaInfoTableAdapter.executeRawQuery(resID, key);
    }

    public int getGroupCount(int resID) {
        return ChunkInfoTableAdapter.INSTANCE.getNonVectorChunkCount(resID);
    }

    /**
     * Passes null for both key and columns, so the adapter applies no key filter.
     */
    public int[] getAllIds(int resID) {
        return MetaInfoTableAdapter.queryDocIds(resID, null, null);
    }

    /**
     * Exceptions are logged and turned into null, matching getUnreviewedMetaDatas, so callers must
     * check for null.
     */
    public List<Pair<Integer, Integer>> getUnreviewedChunkIds(int resID, int limit, List<String> reviewFlagKeys) {
        try {
            return ChunkInfoTableAdapter.INSTANCE.getInvalidChunkDocPairs(resID, limit, reviewFlagKeys);
        } catch (Exception e) {
            DmpLog.info("DatabaseManager", "getUnreviewedChunkInfos failed " + e.getMessage());
            return null;
        }
    }
}
