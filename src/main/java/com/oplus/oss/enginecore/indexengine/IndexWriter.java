/*
 * Turns data records into stored, search, object and chunk fields and writes them to a
 * per-resource index, enforcing document-count and database-size limits. addRecords is the entry
 * point: under the resource lock it passes each record to addRecord, which builds fields, appends
 * them and any chunks to the RecordWriter backend and may save early. The batch ends with save,
 * which flushes the backend and stamps the change time. docCount and addedChunkCount are running
 * counters shared by addRecord, checkDocCount, hasChunkCapacity and trySave. Static helpers hand
 * out one lock object per resource id, so writers, clearing, recreation, rearranging and checking
 * for that resource serialize on it.
 */
package com.oplus.oss.enginecore.indexengine;

import android.os.Debug;
import android.util.SparseArray;

import com.oplus.oss.bussiness.framework.DmpWorkStateMonitor;
import com.oplus.oss.bussiness.framework.IndexStatusManager;
import com.oplus.oss.common.exception.DatabaseReadWriteException;
import com.oplus.oss.common.exception.IndexLimitedException;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.common.utils.InstanceCache;
import com.oplus.oss.common.utils.file.FileReader;
import com.oplus.oss.config.ChunkConfig;
import com.oplus.oss.config.ConfigManager;
import com.oplus.oss.config.IndexConfig;
import com.oplus.oss.config.WorkConfig;
import com.oplus.oss.config.chunk.ChunkExtConfig;
import com.oplus.oss.enginecore.base.ChunkDock;
import com.oplus.oss.enginecore.base.DataRecord;
import com.oplus.oss.enginecore.base.FieldProvider;
import com.oplus.oss.enginecore.base.PlainDataRecord;
import com.oplus.oss.enginecore.base.RecordWriter;
import com.oplus.oss.enginecore.base.ResolvingDataRecord;
import com.oplus.oss.enginecore.indexengine.field.builder.ChunkFieldBuilder;
import com.oplus.oss.enginecore.indexengine.field.builder.FieldBuilder;
import com.oplus.oss.enginecore.indexengine.field.builder.ObjectFieldBuilder;
import com.oplus.oss.enginecore.indexengine.field.builder.SearchFieldBuilder;
import com.oplus.oss.enginecore.indexengine.field.builder.StoredFieldBuilder;
import com.oplus.oss.enginecore.storageengine.CounterCache;
import com.oplus.oss.enginecore.storageengine.DatabaseManager;
import com.oplus.oss.enginecore.storageengine.ResourceIdCounters;
import com.oplus.oss.enginecore.storageengine.SequenceCounters;
import com.oplus.oss.enginecore.storageengine.prefs.ScopedPrefs;
import com.oplus.oss.enginecore.storageengine.sqlite.IndexBuilder;
import com.oplus.oss.enginecore.storageengine.utils.splitter.RecursiveCharacterTextSplitter;
import com.oplus.oss.util.DebugLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IndexWriter {
    /**
     * Byte ceiling from WorkConfig; checkDbSize uses it as-is for additions and doubled for
     * deletions.
     */
    public long maxDbSize;
    /**
     * Document limit from WorkConfig; checkDocCount refuses a record once the stored count has
     * reached it.
     */
    public int maxDocCount;
    public final RecordWriter storageBackend;
    public final int resId;
    /**
     * Starts as the stored document count and grows by one per addRecord, so it can run ahead of
     * storage until updateDocCount replaces it.
     */
    public int docCount;
    public final DatabaseManager indexStorage;
    /**
     * Counts records that produced at least one chunk, since addChunks returns only 1 or 0;
     * trySave keys off its multiples of 20.
     */
    public int addedChunkCount;
    public final SearchFieldBuilder fieldBuilder;
    /**
     * Same object getLock returns for this resId; held for a whole batch in addRecords and around
     * each delete.
     */
    public final Object lock;
    /**
     * Applied in insertion order by addRecord: stored, search, then object builder.
     */
    public final List<FieldBuilder> builders;
    /**
     * Stays null when the resource has no chunk config, so no chunks are built.
     */
    public ChunkFieldBuilder chunkBuilder;
    private static final String TAG = "IndexWriter";
    /**
     * Gains one entry per distinct resId and entries are never removed, so a resId maps to the
     * same lock object for the life of the process.
     */
    public static final SparseArray<Object> lockMap = new SparseArray<>();

    public IndexWriter(int resId) {
        this.builders = new ArrayList();
        this.chunkBuilder = null;
        DmpLog.debug(TAG, "IndexWriter resID:" + resId);
        this.resId = resId;
        this.lock = getLock(resId);
        this.indexStorage = DatabaseManager.getInstance();
        IndexConfig indexConfig = ConfigManager.getInstance().getIndexConfig(resId);
        this.builders.add(new StoredFieldBuilder(indexConfig));
        this.fieldBuilder = new SearchFieldBuilder(indexConfig);
        this.builders.add(this.fieldBuilder);
        this.builders.add(new ObjectFieldBuilder(indexConfig));
        ChunkConfig chunkConfig = ConfigManager.getInstance().getChunkconfig(resId);
        if (chunkConfig != null) {
            this.chunkBuilder = new ChunkFieldBuilder(chunkConfig);
        }
        this.storageBackend = new IndexBuilder(resId);
        // Runs last so docCount starts from the count already stored for this resource.
        loadLimitParams();
    }

    /**
     * With autoSave false, the memory-driven saves in trySave are turned off; the batch-end save
     * and the save in checkDocCount still happen.
     */
    public static IndexWriter create(int resId, boolean autoSave) {
        return autoSave ? new IndexWriter(resId) : new NoAutoSaveIndexWriter(resId);
    }

    public static IndexRearranger.RearrangerBuilder getWriterHandle(int resId) {
        return new IndexRearranger.RearrangerBuilder(resId, getLock(resId));
    }

    public static IndexChecker getSession(int resId) {
        return IndexChecker.create(resId, getLock(resId));
    }

    /**
     * Synchronized on the class so two threads asking for a new resId cannot each create a
     * different lock object.
     */
    public static synchronized Object getLock(int resId) {
        Object obj;
        SparseArray<Object> sparseArray = lockMap;
        obj = sparseArray.get(resId);
        if (obj == null) {
            obj = new Object();
            sparseArray.put(resId, obj);
        }
        return obj;
    }

    public static boolean clearIndex(int resId) {
        DebugLogger.log(TAG, "clear resID:" + resId);
        synchronized (getLock(resId)) {
            // If clearing the database fails, returns false before any counter, cache, timestamp
            // or status is reset.
            if (!DatabaseManager.getInstance().clearDatabase(resId)) {
                return false;
            }
            ResourceIdCounters.getInstance().resetCounters(resId);
            SequenceCounters.INSTANCE.resetCounters(resId);
            CounterCache.INSTANCE.reset(resId);
            new ScopedPrefs(resId).putValue("CLEAR_DATA_TIME", System.currentTimeMillis());
            IndexStatusManager.getInstance().clearStatus(resId);
            return true;
        }
    }

    public static boolean recreate(int resId) {
        DebugLogger.log(TAG, "recreate resID:" + resId);
        synchronized (getLock(resId)) {
            return DatabaseManager.getInstance().recreate(resId);
        }
    }

    /**
     * Returns true for null or empty input without touching storage. Otherwise returns false at
     * the first record addRecord rejects, with no final save and no progress for the rest, or the
     * result of save once every record is added. Each added record advances init and full-index
     * progress by 1 when the matching flag is set.
     */
    public boolean addRecords(List<DataRecord> records, boolean updateInitProgress, boolean updateFullData) {
        if (records == null || records.size() == 0) {
            DmpLog.report(TAG, "add empty records:" + records);
            return true;
        }
        // Runs before the resource is acquired, so a size-limit exception here leaves acquire and
        // release unpaired by nothing.
        checkDbSize(true);
        DmpLog.info(TAG, "add records size:" + records.size());
        DmpWorkStateMonitor.INSTANCE.acquireResource(this.resId);
        synchronized (this.lock) {
            FileReader.createCache(this.resId);
            String resourceName = ConfigManager.getInstance().getResource(this.resId);
            try {
                for (DataRecord record : records) {
                    if (addRecord(record)) {
                        if (updateInitProgress) {
                            IndexProgressHelper.updateInitProgress(resourceName, 1, false);
                        }
                        if (updateFullData) {
                            FullIndexManager.updateFullIndexProgress(resourceName, 1, false);
                        }
                    } else {
                        DmpLog.error(TAG, "add records failed, record:" + record);
                        return false;
                    }
                }
                return save();
            } finally {
                // Batch caches are dropped and the resource released on success, failure or any
                // exception, including IndexLimitedException from checkDocCount.
                FileReader.clearCache(this.resId);
                ChunkExtConfig.INSTANCE.clearCache();
                InstanceCache.removeInstance(RecursiveCharacterTextSplitter.class);
                DmpWorkStateMonitor.INSTANCE.releaseResource(this.resId);
            }
        }
    }

    public boolean updateRecords(List<DataRecord> records, boolean updateInitProgress, boolean updateFullData) {
        if (records == null || records.size() == 0) {
            DmpLog.report(TAG, "update empty records:" + records);
            return true;
        }
        DmpLog.info(TAG, "update records size:" + records.size());
        // Every record is marked via markDeleted first, then goes through the same path, limits
        // and progress updates as addRecords.
        for (DataRecord record : records) {
            record.markDeleted();
        }
        return addRecords(records, updateInitProgress, updateFullData);
    }

    public boolean deleteByIdentifications(String[] identifications) {
        if (DmpLog.isApkInDebug()) {
            DmpLog.debug(TAG, "delete identifications:" + Arrays.toString(identifications));
        }
        // Deletions are checked against the doubled size limit.
        checkDbSize(false);
        synchronized (this.lock) {
            // The change time is stamped before the delete runs, even if the delete then fails.
            recordChangeTime();
            return this.indexStorage.deleteMetaByIds(this.resId, identifications);
        }
    }

    public boolean deleteByFields(short[] keys, Object[] values) {
        if (DmpLog.isApkInDebug()) {
            DmpLog.debug(TAG, "delete fields:" + Arrays.toString(keys) + ", values:" + Arrays.toString(values));
        }
        checkDbSize(false);
        synchronized (this.lock) {
            recordChangeTime();
            return this.indexStorage.updateMetaFields(this.resId, keys, values);
        }
    }

    /**
     * With no chunk builder an empty field list is still appended for the chunk id.
     */
    public final void addChunk(int docId, ChunkDock chunk) {
        List<FieldProvider> chunkFields = new ArrayList<>();
        if (this.chunkBuilder != null) {
            chunkFields = this.chunkBuilder.build(chunk);
        }
        this.storageBackend.appendFieldsRange(docId, chunk.getChunkId(), chunkFields);
    }

    /**
     * Returns 1 if the record produced at least one chunk and 0 otherwise, so addedChunkCount
     * counts chunked documents, not chunks.
     */
    public final int addChunks(int docId, DataRecord record) {
        if (!hasChunkCapacity()) {
            DmpLog.debug(TAG, "the doc count is oversize,no need add chunks");
            return 0;
        }
        List<ChunkDock> chunks = new ArrayList<>();
        ChunkFieldBuilder chunkFieldBuilder = this.chunkBuilder;
        if (chunkFieldBuilder != null) {
            chunks = chunkFieldBuilder.buildChunks(record);
        }
        if (chunks == null || chunks.isEmpty()) {
            DmpLog.debug(TAG, "no chunk record for this doc:" + docId);
            return 0;
        }
        chunks.forEach(chunk -> addChunk(docId, chunk));
        return 1;
    }

    /**
     * Returns storageBackend.flush(). checkDocCount treats false as a failed save. The file
     * cache is cleared here as well as at the end of addRecords.
     */
    public final boolean save() {
        this.fieldBuilder.showAndClearParseTime();
        boolean empty = this.storageBackend.flush();
        recordChangeTime();
        FileReader.clearCache(this.resId);
        return empty;
    }

    public final boolean addRecord(DataRecord record) {
        // Incremented before the limit check so the record being added counts toward it; for
        // example maxDocCount 100 and docCount 100 becomes 101, which triggers the save and
        // recount in checkDocCount.
        this.docCount++;
        checkDocCount();
        int docId = record.resolveResourceId(this.resId);
        List<FieldProvider> fields = new ArrayList<>();
        if (DmpLog.isApkInDebug()) {
            DmpLog.wtf(TAG, "addRecord doc:" + docId + ", record:" + record);
        }
        // A PlainDataRecord gets only the stored and object builders; a ResolvingDataRecord that
        // is not auto-resolving gets only the search builder; any other record, or an
        // auto-resolving one, gets all three.
        for (FieldBuilder fieldBuilder : this.builders) {
            if (record instanceof PlainDataRecord && !(fieldBuilder instanceof StoredFieldBuilder) && !(fieldBuilder instanceof ObjectFieldBuilder)) {
                DmpLog.debug(TAG, "record is a DataRecordToDB  and builder is not a StoreFieldBuilder and BriefFieldBuilder, so skip it");
                continue;
            }
            if (record instanceof ResolvingDataRecord && (fieldBuilder instanceof StoredFieldBuilder || fieldBuilder instanceof ObjectFieldBuilder)
                    && !((ResolvingDataRecord) record).isAutoResolve()) {
                DmpLog.debug(TAG, "record is a DataRecordFromDB and builder is a store field builder or brief field builder, so skip it");
                continue;
            }
            fields.addAll(fieldBuilder.build(record));
        }
        this.storageBackend.appendFields(docId, fields);
        this.storageBackend.putRecord(docId, record);
        // Plain records never get chunks.
        if (!(record instanceof PlainDataRecord)) {
            this.addedChunkCount += addChunks(docId, record);
        }
        // Returns the early-save result, true when no save was due.
        return trySave();
    }

    public final void loadLimitParams() {
        WorkConfig workConfig = ConfigManager.getInstance().getWorkConfig(this.resId);
        this.maxDbSize = workConfig.getMaxDbSize();
        this.maxDocCount = workConfig.getLimit();
        updateDocCount();
        DmpLog.debug(TAG, "loadLimitParams MaxDbSize:" + this.maxDbSize + ", MaxDocCount:" + this.maxDocCount + ", DocCount:" + this.docCount);
    }

    public final int updateDocCount() {
        // Replaces the running count with the stored count, discarding increments for records not
        // yet flushed.
        this.docCount = this.indexStorage.getCountExcluding(this.resId, true);
        return this.docCount;
    }

    /**
     * Saves first so the recount sees what has been appended, then throws once the stored count
     * has reached the limit. Example: limit 100 and running count 101; if the stored count after
     * save is 100 it throws, if it is 95 the record proceeds with docCount 96.
     */
    public final void checkDocCount() {
        if (this.docCount > this.maxDocCount) {
            DmpLog.report(TAG, "checkDocCount:" + this.docCount);
            if (!save()) {
                throw new DatabaseReadWriteException("save failed", 5009);
            }
            int total = updateDocCount();
            int i2 = this.maxDocCount;
            if (total >= i2) {
                throw new IndexLimitedException("Current doc count:" + this.docCount + ", limit:" + this.maxDocCount, 6050, 30);
            }
            // count the record being added on top of the refreshed total
            this.docCount++;
        }
    }

    /**
     * Throws IndexLimitedException 6051 when the current database size is above the limit for the
     * operation; the message always quotes maxDbSize, even when the doubled deletion limit
     * applied.
     */
    public final void checkDbSize(boolean add) {
        long limit;
        long size = this.indexStorage.getDatabaseSize(this.resId);
        // deletions are still allowed up to twice the configured size
        if (add) {
            limit = this.maxDbSize;
        } else {
            limit = this.maxDbSize * 2;
        }
        if (size > limit) {
            throw new IndexLimitedException("Current db size:" + size + ", limit:" + this.maxDbSize, 6051);
        }
    }

    /**
     * Reads the chunk config on each call: none means no chunking, -1 means no limit, otherwise
     * chunks are allowed while docCount is at most the limit; with limit 500, chunks stop at
     * docCount 501.
     */
    public final boolean hasChunkCapacity() {
        ChunkConfig chunkConfig = ConfigManager.getInstance().getChunkconfig(this.resId);
        if (chunkConfig == null) {
            return false;
        }
        int limit = chunkConfig.getSupportContentLimit();
        if (limit == -1) {
            return true;
        }
        return this.docCount <= limit;
    }

    // Every 20 chunked docs or 40 docs, saves early if the process memory (PSS) is high.
    public boolean trySave() {
        int i = this.addedChunkCount;
        // Goes on only when addedChunkCount is a nonzero multiple of 20 or docCount is a multiple
        // of 40; docCount includes documents already stored, so the 40-step is on the overall
        // count. addedChunkCount only moves on chunked records, so a value of 20 re-triggers the
        // check on each following unchunked record.
        if ((i == 0 || (i * 1) % 20 != 0) && this.docCount % 40 != 0) {
            return true;
        }
        long pssKb = Debug.getPss();
        DmpLog.wtf(TAG, "trySave pssKb:" + pssKb);
        // 204800 KB is 200 MB; below that nothing is saved yet.
        if (pssKb > 204800) {
            return save();
        }
        return true;
    }

    /**
     * Stamps CHANGE_DATA_TIME in this resource's scoped prefs, next to the CLEAR_DATA_TIME that
     * clearIndex writes.
     */
    public final void recordChangeTime() {
        new ScopedPrefs(this.resId).putValue("CHANGE_DATA_TIME", System.currentTimeMillis());
    }

    /**
     * Keeps records in the backend until the batch-end save or a save forced by checkDocCount.
     */
    public static class NoAutoSaveIndexWriter extends IndexWriter {
        public NoAutoSaveIndexWriter(int resId) {
            super(resId);
        }

        @Override
        public boolean trySave() {
            return true;
        }
    }
}
