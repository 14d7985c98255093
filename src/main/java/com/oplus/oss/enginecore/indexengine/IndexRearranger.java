/*
 * Compacts one resource's index after documents are deleted, in resumable batches.
 * RearrangerBuilder either restores a saved session or derives the deleted doc and chunk IDs and
 * each phase's start offset from storage. Each rearrange call then runs one batch of every active
 * phase inside one transaction, under the caller's lock, counting offsets down by batchSize.
 * Inverted lists, chunk inverted lists and extract-text inverted lists run while their offsets are
 * non-negative; briefs wait until the first two are done; chunk data and metadata are rearranged
 * once all four offsets are negative. Offsets are written to prefs after each batch so a later
 * builder can resume.
 */
package com.oplus.oss.enginecore.indexengine;

import android.text.TextUtils;

import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.config.ConfigManager;
import com.oplus.oss.enginecore.storageengine.DatabaseManager;
import com.oplus.oss.enginecore.storageengine.adapter.ChunkInfoTableAdapter;
import com.oplus.oss.enginecore.storageengine.prefs.RearrangePrefs;
import com.oplus.oss.enginecore.storageengine.prefs.ScopedPrefs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class IndexRearranger {
    private static final String TAG = "IndexRearranger";
    public final int resourceId;
    public final Object lock;
    public final int[] deletedDocs;
    public final List<Integer> deletedChunks;
    public final DatabaseManager storage;
    public final RearrangePrefs prefs;
    public final int batchSize;
    /**
     * Guards saveSession so that the full session is written only once per instance.
     */
    public boolean sessionSaved;
    /**
     * Set by finishRearrange after the metadata is rearranged; from then on doRearrange does
     * nothing.
     */
    public boolean finished;
    /**
     * Next offset to process in each phase; a negative value means that phase is done. Each phase
     * counts down from its last index: with a start of 4 and batchSize 2, batches run at 4, 2 and
     * 0, and the offset then becomes -2.
     */
    public int invListOffset;
    public int chunkInvListOffset;
    public int extractTextInvListOffset;
    public int briefOffset;

    public IndexRearranger(int resourceId, Object lock, int[] deletedDocs, List<Integer> deletedChunks,
                    int invListOffset, int chunkInvListOffset, int extractTextInvListOffset,
                    int briefOffset, int batchSize) {
        this.resourceId = resourceId;
        this.lock = lock;
        this.deletedDocs = deletedDocs;
        this.deletedChunks = deletedChunks;
        this.invListOffset = invListOffset;
        this.chunkInvListOffset = chunkInvListOffset;
        this.extractTextInvListOffset = extractTextInvListOffset;
        this.briefOffset = briefOffset;
        this.batchSize = batchSize;

        this.storage = DatabaseManager.getInstance();
        this.prefs = new RearrangePrefs(resourceId);

        DmpLog.info(TAG, "IndexRearranger resID:" + resourceId +
                ", invList pos:" + invListOffset +
                ", chunkInvList pos:" + chunkInvListOffset +
                ", extractText InvList pos:" + extractTextInvListOffset +
                ", brief pos:" + briefOffset +
                ", batch size:" + batchSize +
                ", doc IDs:" + Arrays.toString(deletedDocs));
    }

    /**
     * Stores the deleted IDs, the current record count and all offsets as the resume point. The
     * record count lets loadSession notice that the count has changed before it reuses
     * briefOffset.
     */
    public final void saveSession() {
        if (!sessionSaved) {
            // An empty array writes an empty list, which loadSession treats as no session.
            StringBuilder deletedDocIds = new StringBuilder(deletedDocs.length > 0 ? String.valueOf(deletedDocs[0]) : "");
            for (int i = 1; i < deletedDocs.length; i++) {
                deletedDocIds.append(",").append(deletedDocs[i]);
            }
            prefs.putValue("rearrange_deleted_docs", deletedDocIds.toString());
            // The chunk list is saved only when it is non-empty. The chunk inv-list offset is
            // saved with the other offsets below.
            if (deletedChunks != null && !deletedChunks.isEmpty()) {
                StringBuilder deletedChunkIds = new StringBuilder(String.valueOf(deletedChunks.get(0)));
                for (int i = 1; i < deletedChunks.size(); i++) {
                    deletedChunkIds.append(",").append(deletedChunks.get(i));
                }
                prefs.putValue("rearrange_deleted_chunks", deletedChunkIds.toString());
            }

            int recordCount = storage.getRecordCount(resourceId);
            prefs.putValue("rearrange_brief_cnt", recordCount);
            prefs.putValue("rearrange_brief_offset", briefOffset);
            prefs.putValue("rearrange_invlist_offset", invListOffset);
            prefs.putValue("rearrange_chunk_invlist_offset", chunkInvListOffset);
            prefs.putValue("rearrange_extract_text_invlist_offset", extractTextInvListOffset);
            sessionSaved = true;
        }
    }

    public boolean isFinished() {
        synchronized (lock) {
            return finished;
        }
    }

    /**
     * If any step fails, the method returns before markTransactionSuccessful, so endTransaction in
     * the finally block closes the transaction without the success mark. A true result means this
     * call's batch worked, not that rearrangement is finished.
     */
    public boolean rearrange() {
        synchronized (lock) {
            storage.beginTransaction(resourceId);
            try {
                if (!doRearrange()) {
                    return false;
                }
                storage.markTransactionSuccessful(resourceId);
            } finally {
                storage.endTransaction(resourceId);
            }
            return true;
        }
    }

    /**
     * Runs only once the inverted-list and chunk inverted-list phases are both done, which can
     * happen earlier in the same call. It stores the new offset and the current record count
     * together, keeping the pair that loadSession compares in step.
     */
    public final boolean rearrangeBriefs() {
        if (invListOffset < 0 &&
                chunkInvListOffset < 0 &&
                briefOffset >= 0) {
            if (!storage.rearrangeBrief(resourceId, briefOffset, batchSize, deletedDocs)) {
                return false;
            }
            briefOffset -= batchSize;
            prefs.putValue("rearrange_brief_offset", briefOffset);
            prefs.putValue("rearrange_brief_cnt", storage.getRecordCount(resourceId));
            DmpLog.info(TAG, "rearrange brief in this cycle is completed,the remaining invList offset is " + invListOffset +
                    " and mBriefOffset is " + briefOffset);
        }

        return true;
    }

    public final boolean rearrangeChunks() {
        // Runs once, after all four offsets are negative, in the same call as finishRearrange.
        // deletedChunks must not be null here.
        if (invListOffset < 0 && chunkInvListOffset < 0 && briefOffset < 0 && extractTextInvListOffset < 0) {
            // When countChunks(resourceId, false) is larger than the listed chunk count,
            // rearrangeChunkDataByDocs receives the list; otherwise rearrangeChunkData runs for
            // the whole resource. For example, 12 against 5 listed takes the first path.
            int deletedChunkCount = ChunkInfoTableAdapter.INSTANCE.countChunks(resourceId, false);
            boolean ret = (deletedChunkCount > deletedChunks.size()) ?
                    storage.rearrangeChunkDataByDocs(resourceId, deletedChunks) :
                    storage.rearrangeChunkData(resourceId);
            if (ret) {
                DmpLog.info(TAG, "rearrangeChunkData success, deleteCount is" + deletedChunkCount + " deletedDocs length is " + deletedChunks.size());
            } else {
                DmpLog.error(TAG, "rearrangeChunkData fail, deleteCount is" + deletedChunkCount + " deletedDocs length is " + deletedChunks.size());
                // A false result fails the whole doRearrange chain, so finishRearrange is not
                // reached in this call.
                return false;
            }
        }

        return true;
    }

    /**
     * This phase passes the chunk ID list instead of deletedDocs, unlike the other list phases.
     */
    public final boolean rearrangeChunkInvLists() {
        if (chunkInvListOffset >= 0) {
            if (!storage.rearrangeChunkInverseList(resourceId, chunkInvListOffset, batchSize, deletedChunks)) {
                return false;
            }

            chunkInvListOffset -= batchSize;
            prefs.putValue("rearrange_chunk_invlist_offset", chunkInvListOffset);
            DmpLog.info(TAG, "rearrange chunk invList in this cycle is completed,the remaining invList offset is " + chunkInvListOffset);
        }

        return true;
    }

    public final boolean rearrangeExtractTextInvLists() {
        if (extractTextInvListOffset >= 0) {
            if (!storage.rearrangeExtractTextInverseList(resourceId, extractTextInvListOffset, batchSize, deletedDocs)) {
                return false;
            }

            extractTextInvListOffset -= batchSize;
            prefs.putValue("rearrange_extract_text_invlist_offset", extractTextInvListOffset);
            DmpLog.info(TAG, "rearrange extract text invList in this cycle is completed,the remaining extract invList offset is " + extractTextInvListOffset);
        }

        return true;
    }

    /**
     * Order matters here. The && chain stops at the first failing phase, and each later phase
     * tests offsets that earlier phases may just have moved below zero, so one call can finish
     * several phases and reach finishRearrange.
     */
    public final boolean doRearrange() {
        if (finished) {
            DmpLog.report(TAG, "rearrange, ignored because already finished");
            return true;
        }

        // saveSession runs before the first batch, so a resume point exists even if this batch
        // fails.
        saveSession();

        return rearrangeInvLists() && rearrangeChunkInvLists() && rearrangeBriefs()
                && rearrangeExtractTextInvLists() && rearrangeChunks() && finishRearrange();
    }

    public final boolean rearrangeInvLists() {
        if (invListOffset >= 0) {
            if (!storage.rearrangeInverseList(resourceId, invListOffset, batchSize, deletedDocs)) {
                return false;
            }

            invListOffset -= batchSize;
            prefs.putValue("rearrange_invlist_offset", invListOffset);
            DmpLog.info(TAG, "rearrange invList in this cycle is completed,the remaining invList offset is " + invListOffset +
                    " and mBriefOffset is " + briefOffset);
        }

        return true;
    }

    public final boolean finishRearrange() {
        if (invListOffset < 0 && chunkInvListOffset < 0 && briefOffset < 0 && extractTextInvListOffset < 0) {
            // This is the same choice as in rearrangeChunks, made with
            // getCountExcluding(resourceId, false) against deletedDocs.length: 50 against 8 calls
            // rearrangeMetaDataByDocs, while 8 against 8 calls rearrangeMetaData. On success,
            // finished is set and prefs.containsKey() is called, as loadSession also does when it
            // finds no session.
            int recordBeforeRearrangement = storage.getCountExcluding(resourceId, false);
            boolean ret = (recordBeforeRearrangement > deletedDocs.length) ?
                    storage.rearrangeMetaDataByDocs(resourceId, deletedDocs) :
                    storage.rearrangeMetaData(resourceId);
            if (ret) {
                DmpLog.info(TAG, "rearrange success, deleteCount is" + recordBeforeRearrangement + " deletedDocs length is " + deletedDocs.length);
                finished = true;
                prefs.containsKey();
            } else {
                DmpLog.error(TAG, "rearrange fail, deleteCount is" + recordBeforeRearrangement + " deletedDocs length is " + deletedDocs.length);
                return false;
            }
        } else {
            // Returning true here only means the batch worked; isFinished tells whether every
            // phase is done.
            DmpLog.info(TAG, "rearrange succeed and not finished");
        }

        return true;
    }

    /**
     * Collects the inputs for an IndexRearranger; fields left at -1 or null are filled in by build
     * from storage.
     */
    public static class RearrangerBuilder {
        public final int resourceId;
        public final Object lock;
        public boolean sessionLoaded;
        public int[] deletedDocs;
        public List<Integer> deletedChunks;
        /**
         * A value of -1 means not yet known; build replaces it with the phase's item count minus
         * one.
         */
        public int invListOffset = -1;
        public int extractTextInvListOffset = -1;
        public int chunkInvListOffset = -1;
        public int briefOffset = -1;
        public int rearrangeBatch;

        public RearrangerBuilder(int resourceId, Object lock) {
            this.resourceId = resourceId;
            this.lock = lock;
            this.rearrangeBatch = ConfigManager.getInstance().getWorkConfig(resourceId)
                    .getRearrangeBatch();
        }

        /**
         * Loads a saved session unless sessionLoaded was set, then fills in whatever is still
         * unset. Returns null only when no deleted-doc array can be obtained.
         */
        public IndexRearranger build() {
            DatabaseManager storage = DatabaseManager.getInstance();

            if (!sessionLoaded) {
                loadSession();
            }

            if (deletedDocs == null) {
                deletedDocs = storage.getIdsByFlag(resourceId, false);
            }
            if (deletedDocs == null) {
                DmpLog.error(TAG, "build deletedDocs is null");
                return null;
            }

            // When the session gave no chunk IDs, they are derived from the deleted docs and
            // sorted ascending; this includes the case where saveSession skipped an empty list.
            if (deletedChunks == null) {
                deletedChunks = ChunkInfoTableAdapter.INSTANCE.getChunkIdsByDocIds(resourceId, deletedDocs);

                deletedChunks = deletedChunks.stream()
                        .sorted()
                        .collect(Collectors.toList());
            }

            // Each start offset is the last index of its phase, so 10 inverted lists start at 9. A
            // count of 0 gives -1, which marks the phase as done, and a restored Integer.MIN_VALUE
            // is kept.
            if (-1 == invListOffset) {
                invListOffset = storage.getInvListCount(resourceId) - 1;
            }
            if (-1 == chunkInvListOffset) {
                // The chunk inverted-list phase is sized by getRecordSize, not by a list count.
                chunkInvListOffset = storage.getRecordSize(resourceId) - 1;
            }
            if (-1 == extractTextInvListOffset) {
                extractTextInvListOffset = storage.getExtractTextCount(resourceId) - 1;
            }
            if (-1 == briefOffset) {
                briefOffset = storage.getRecordCount(resourceId) - 1;
            }
            return new IndexRearranger(resourceId, lock, deletedDocs, deletedChunks,
                    invListOffset, chunkInvListOffset, extractTextInvListOffset, briefOffset, rearrangeBatch);
        }

        /**
         * Restores the state that saveSession wrote. Without a parseable deleted-doc list it
         * returns early and leaves every offset at -1, so build starts all phases afresh.
         */
        public final void loadSession() {
            ScopedPrefs prefs = new RearrangePrefs(resourceId);

            String strDeletedDocIds = prefs.getString("rearrange_deleted_docs", null);
            if (!TextUtils.isEmpty(strDeletedDocIds)) {
                // A single bad entry discards the whole array rather than keeping part of it.
                String[] parts = strDeletedDocIds.split(",");
                deletedDocs = new int[parts.length];
                int i = 0;
                try {
                    for (; i < parts.length; i++) {
                        deletedDocs[i] = Integer.parseInt(parts[i]);
                    }
                } catch (NumberFormatException e) {
                    DmpLog.error(TAG, "loadSession error: " + e.getMessage());
                    deletedDocs = null;
                }
            }

            if (deletedDocs == null) {
                DmpLog.info(TAG, "loadSession, failed or no data:" + strDeletedDocIds);
                prefs.containsKey();
                return;
            }

            // A bad chunk entry discards the list, and build then derives the chunk IDs from
            // deletedDocs.
            String strDeletedChunkIds = prefs.getString("rearrange_deleted_chunks", null);
            if (!TextUtils.isEmpty(strDeletedChunkIds)) {
                String[] parts = strDeletedChunkIds.split(",");
                deletedChunks = new ArrayList<>();
                try {
                    for (String part : parts) {
                        deletedChunks.add(Integer.parseInt(part));
                    }
                } catch (NumberFormatException e) {
                    DmpLog.error(TAG, "get deleted chunks error : " + e.getMessage());
                    deletedChunks = null;
                }
            }

            invListOffset = prefs.getInt("rearrange_invlist_offset", -1L);
            // A negative stored offset means the phase is done. It becomes Integer.MIN_VALUE, which
            // build does not treat as "not set".
            if (invListOffset < 0) {
                invListOffset = Integer.MIN_VALUE;
            }

            // A missing key reads as -1 and so also marks the phase as done.
            chunkInvListOffset = prefs.getInt("rearrange_chunk_invlist_offset", -1L);
            if (chunkInvListOffset < 0) {
                chunkInvListOffset = Integer.MIN_VALUE;
            }

            extractTextInvListOffset = prefs.getInt("rearrange_extract_text_invlist_offset", -1L);
            if (extractTextInvListOffset < 0) {
                extractTextInvListOffset = Integer.MIN_VALUE;
            }

            // briefOffset is restored only when the record count still equals the saved count,
            // such as 200 then and 200 now. Otherwise it stays -1, and build restarts the brief
            // phase from the current last record.
            int briefCount = DatabaseManager.getInstance().getRecordCount(resourceId);
            int briefCountPre = prefs.getInt("rearrange_brief_cnt", 0L);
            if (briefCount == briefCountPre) {
                briefOffset = prefs.getInt("rearrange_brief_offset", -1L);
                if (briefOffset < 0) {
                    briefOffset = Integer.MIN_VALUE;
                }
            } else {
                DmpLog.report(TAG, "loadSession, brief count:" + briefCountPre + "->" + briefCount);
            }

            DmpLog.info(TAG, "loadSession successful");
        }
    }
}
