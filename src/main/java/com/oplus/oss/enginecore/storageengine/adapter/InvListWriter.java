/*
 * Writes a term's inverted doc list for one index into storage, splitting it into sections of at
 * most 50000 docs. write appends new docs to the stored list: it resets state, loadLastSection
 * reloads the last section's bytes and delta base, each DocInfo is encoded into the shared buffer,
 * full sections go out through flushSection, and updateIndex then fixes the term's header row.
 * rearrange instead rebuilds a stored list without a sorted set of deleted doc IDs, using the same
 * buffer, flushSection and updateIndex steps. One writer per index is cached in instances, and its
 * fields hold the state of the term being written, so one writer serves one term at a time.
 */
package com.oplus.oss.enginecore.storageengine.adapter;

import android.content.ContentValues;
import android.util.SparseArray;

import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.config.ConfigManager;
import com.oplus.oss.config.IndexConfig;
import com.oplus.oss.config.index.ScoreFieldConfig;
import com.oplus.oss.config.index.SearchFieldConfig;
import com.oplus.oss.enginecore.storageengine.ResourceIdCounters;
import com.oplus.oss.enginecore.storageengine.item.DocInfo;
import com.oplus.oss.enginecore.storageengine.item.InvList;
import com.oplus.oss.enginecore.storageengine.item.InvListSection;
import com.oplus.oss.enginecore.storageengine.item.RawInvList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class InvListWriter {
    private static final String TAG = "InvListWriter";
    private static final int DEFAULT_BUFFER_SIZE = 1024;
    public static final SparseArray<InvListWriter> instances = new SparseArray<>();
    // index id
    public final int indexId;
    // buffer to encode binary doc list
    public byte[] buffer;
    // doc info section list
    public List<InvListSection> sections = new ArrayList<>();
    // term to be written
    public String term;
    // field of term
    public short field;
    // section index of sections to be written
    public int lastSectionIndex;
    // length of content in buffer
    public int dataLength;
    // first doc ID in one section
    public int sectionFirstDocID;
    // previous doc ID written, base of the delta encoding
    public int prevDocID;
    // last doc ID in one section
    public int lastDocID;
    // index config
    public IndexConfig indexConfig;
    // fields whose scores should be saved in index item
    public final short[] scoreFields;

    /**
     * Reads the index config once; scoreFields keeps the score field ids in config order, and
     * DocInfo.encode later requires them to run consecutively from each doc's base payload field.
     */
    public InvListWriter(int indexId) {
        this.indexId = indexId;
        buffer = new byte[DEFAULT_BUFFER_SIZE];
        indexConfig = ConfigManager.getInstance().getIndexConfig(indexId);
        List<ScoreFieldConfig> scoreFieldsCfg = indexConfig.getScoreFieldConfigs();
        scoreFields = new short[scoreFieldsCfg.size()];
        for (int ix = 0; ix < scoreFields.length; ++ix) {
            scoreFields[ix] = (short) scoreFieldsCfg.get(ix).getField();
        }
    }

    /**
     * The check and the creation run under the class lock, so two callers never create two
     * writers for one index.
     */
    public static synchronized InvListWriter getInstance(int indexId) {
        if (null == instances.get(indexId)) {
            instances.put(indexId, new InvListWriter(indexId));
        }
        return instances.get(indexId);
    }

    /**
     * Drops the cached writer, so the next getInstance for this index builds a new one that reads
     * the config again.
     */
    public static void removeInstance(int indexId) {
        if (instances.contains(indexId)) {
            synchronized (InvListWriter.class) {
                instances.remove(indexId);
            }
        }
    }

    /**
     * Grows the buffer as needed and appends the bytes after dataLength; returns false only when
     * buffer is null, which happens when loadLastSection took a stored list with no data.
     */
    public final boolean appendBytes(byte[] bytes) {
        if (null == buffer) {
            return false;
        }
        ensureCapacity(dataLength + bytes.length);
        System.arraycopy(bytes, 0, buffer, dataLength, bytes.length);
        dataLength += bytes.length;
        return true;
    }

    /**
     * Sums the doc counts stored in the flushed sections 0..lastSectionIndex-1, e.g. sections
     * holding 50000 and 1200 docs with lastSectionIndex 2 give 51200.
     */
    public final int totalDocCount() {
        int totalDocCount = 0;
        for (int index = 0; index < lastSectionIndex; index++) {
            totalDocCount += sections.get(index).getDocId();
        }
        return totalDocCount;
    }

    /**
     * Picks the table a section's row is written to: one with an address goes to the doc list
     * table, one without to the inverted list table.
     */
    public final String getTableName(InvListSection section) {
        if (section.hasAddress()) {
            return "invlist_doclist";
        } else {
            return "invlist";
        }
    }

    /**
     * Grows to the larger of double the current length and maxSize, e.g. 1024 with maxSize 1500
     * becomes 2048, and with 5000 becomes 5000; a null buffer is left null.
     */
    public final void ensureCapacity(int maxSize) {
        if (null != buffer && maxSize > buffer.length) {
            buffer = Arrays.copyOf(buffer, Math.max(buffer.length * 2, maxSize));
        }
    }

    /**
     * Prepares to append to a stored list; with no stored row for term and field the reset state
     * stays. Otherwise the last section's encoded docs become the buffer, so new docs follow them,
     * and that section's end doc ID becomes the delta base.
     */
    public final void loadLastSection() {
        RawInvList rawInvList = InvListTableAdapter.findInvList(indexId, term, field);
        if (null == rawInvList) {
            return;
        }
        sections = rawInvList.getSections();
        if (sections.size() > 1) {
            // With more than one section, the last section's doc list is loaded by its address
            // into rawInvList before its data becomes the buffer.
            int lastSectionAddress = sections.get(sections.size() - 1).getAddress();
            DmpLog.debug(TAG, "loadTheLastSection address:" + lastSectionAddress);
            InvListTableAdapter.loadDocListByAddress(indexId, rawInvList, lastSectionAddress);
        }

        buffer = rawInvList.getData();
        dataLength = (null == buffer) ? 0 : buffer.length;
        // Set writer.PrevDocID to the previous max doc id in last section
        prevDocID = sections.get(sections.size() - 1).getEnd();
        // A last section already holding 50000 docs is left as is: the buffer is emptied and new
        // docs go into a fresh section, while prevDocID keeps the old end so deltas continue
        // across the boundary.
        if (50000 == sections.get(sections.size() - 1).getDocId()) {
            DmpLog.debug(TAG, "loadTheLastSection section is full, create new section");
            resetBuffer();
            sections.add(new InvListSection());
        }
        lastSectionIndex = sections.size() - 1;
    }

    /**
     * Leaves one empty section 0 and a delta base of 0, so the first doc ID is written as is. The
     * buffer is kept and only its used length is cleared; a buffer that loadLastSection left null
     * is allocated again.
     */
    public final void reset() {
        if (null == buffer) {
            buffer = new byte[DEFAULT_BUFFER_SIZE];
        }
        sections.clear();
        sections.add(new InvListSection());
        lastSectionIndex = 0;
        // Set previous max doc id to 0
        prevDocID = 0;
        resetBuffer();
    }

    /**
     * Rewrites a stored list without the deleted doc IDs, reusing its sections and their
     * addresses; deletedIDs must be sorted ascending because they are merged against the doc IDs
     * in one pass. Returns true without changes when the arguments are null or empty, and false
     * when an append or table write fails.
     */
    public boolean rearrange(RawInvList rawInvList, int[] deletedIDs) {
        if (!checkRearrangeArgs(rawInvList, deletedIDs)) {
            return true;
        }
        // reset sets the delta base to 0 so the first kept doc is encoded with its full ID; the
        // sections assigned below replace the one reset added.
        reset();
        term = rawInvList.getTerm();
        field = rawInvList.getField();
        sections = rawInvList.getSections();
        SearchFieldConfig fieldConfig = (SearchFieldConfig) indexConfig.getFieldConfig(field);
        int maxPositionCount = indexConfig.getFieldMaxPositionCount(fieldConfig);
        if (DmpLog.isApkInDebug()) {
            DmpLog.debug(TAG, "rearrange term:" + DmpLog.sanitize(term) + ", field:" + field);
        }
        int deletedIndex = 0;
        int docFreq = 0;
        while (rawInvList.moveToNext()) {
            int docID = rawInvList.currentDocId();
            // Moves the deleted pointer past values below docID, e.g. deletedIDs [3, 7] and docs
            // 1, 3, 5, 7, 9: 1 is kept, 3 skipped, 5 moves the pointer to 7 and is kept, 7
            // skipped, and 9 runs the pointer off the end and is kept.
            if (deletedIndex < deletedIDs.length) {
                int deletedDocID = deletedIDs[deletedIndex];
                while (docID > deletedDocID) {
                    deletedIndex++;
                    if (deletedIndex == deletedIDs.length) {
                        break;
                    }
                    deletedDocID = deletedIDs[deletedIndex];
                }
                if (deletedDocID == docID) {
                    continue;
                }
            }
            if (!appendBytes(((DocInfo) rawInvList.decodeCurrent()).encode(prevDocID, maxPositionCount, scoreFields))) {
                return false;
            }
            // prevDocID only changes for kept docs, so a deleted doc leaves no gap in the delta
            // chain.
            prevDocID = docID;
            lastDocID = docID;
            if (0 == docFreq) {
                sectionFirstDocID = docID;
            }
            docFreq++;
            // After a full section docFreq restarts but prevDocID does not, so the next section's
            // first doc is still stored as a gap from the previous section's last doc.
            if (50000 == docFreq) {
                // current section is full
                if (!flushSection(50000)) {
                    return false;
                }
                docFreq = 0;
            }
        }
        // Flushes the partial last section; if every doc was deleted nothing is written and
        // lastSectionIndex stays 0, so updateIndex deletes the term.
        if (!flushSection(docFreq)) {
            return false;
        }
        if (!updateIndex()) {
            return false;
        }
        return true;
    }

    public final void resetBuffer() {
        dataLength = 0;
    }

    /**
     * Runs after the final flush and treats sections 0..lastSectionIndex-1 as the whole list.
     */
    public final boolean updateIndex() {
        // Remove extra doc list
        for (int ii = lastSectionIndex; ii < sections.size(); ii++) {
            // Any section from lastSectionIndex on that has an address is no longer part of the
            // list, so its doc list row is deleted.
            InvListSection section = sections.get(ii);
            if (section.hasAddress()) {
                DmpLog.info(TAG, "updateIndex, deleteSecond addr:" + section.getAddress());
                InvListTableAdapter.deleteDocListByAddress(indexId, section.getAddress());
            }
        }
        // No section was written, so the term's whole list is removed.
        if (0 == lastSectionIndex) {
            DmpLog.info(TAG, "updateIndex, delete empty inverse list");
            InvListTableAdapter.deleteTermInvList(indexId, term, field);
        } else if (1 == lastSectionIndex) {
            // One section: its term row written by flushSection already holds the doc count and
            // section index, so nothing is updated.
            return true;
        } else {
            // Several sections: the term row gets the summed doc count, the multi-section flag and
            // the index of all written sections.
            ContentValues values = new ContentValues();
            String whereClause = "term=? AND field=?";
            String[] whereArgs = new String[]{String.valueOf(term), String.valueOf(field)};
            values.put("docFreq", totalDocCount());
            values.put("multiSection", 1);
            values.put("sectionIndex", InvListSection.encode(sections, lastSectionIndex));
            // Zero or fewer rows updated counts as a failure.
            if (TableAdapter.update(indexId, "invlist", values, whereClause, whereArgs) <= 0) {
                DmpLog.error(TAG, "updateIndex failed");
                return false;
            }
        }
        return true;
    }

    /**
     * Returns false for null or empty deletedIDs or a null list, which rearrange treats as nothing
     * to do.
     */
    public final boolean checkRearrangeArgs(RawInvList rawInvList, int[] deletedIDs) {
        if (null == deletedIDs || 0 == deletedIDs.length) {
            DmpLog.report(TAG, "rearrange with null deletedIDs");
            return false;
        }
        if (null == rawInvList) {
            DmpLog.report(TAG, "rearrange, null rawInvList");
            return false;
        }
        return true;
    }

    /**
     * Writes the buffered docs as the section at lastSectionIndex, recording its doc count and
     * first and last doc IDs, then moves lastSectionIndex on and empties the buffer; returns false
     * only when the table write fails.
     */
    public final boolean flushSection(int docFreq) {
        ContentValues values = new ContentValues();
        boolean replaceOld = true;
        InvListSection section = sections.get(lastSectionIndex);
        // An empty buffer, e.g. when every doc in the section was deleted, writes nothing and
        // leaves lastSectionIndex unchanged.
        if (0 == dataLength) {
            // data from invList iterator
            // if all nodes in section had been deleted, ignore this section
            DmpLog.report(TAG, "write, ignore because no data");
            return true;
        }
        section.setDocId(docFreq);
        section.setStart(sectionFirstDocID);
        section.setEnd(lastDocID);
        boolean firstDocSection = (0 == lastSectionIndex);
        // Section 0 is stored in the term's own row keyed by term and field, with a one-section
        // index; updateIndex rewrites the count and index when more sections follow.
        if (firstDocSection) {
            section.setAddress(-1);
            values.put("term", term);
            values.put("field", field);
            values.put("docFreq", docFreq);
            values.put("multiSection", 0);
            values.put("sectionIndex", InvListSection.encode(sections, 1));
        } else {
            // Later sections keep an address they already had, so a rewrite replaces the same row,
            // and otherwise take a new row id from the index's counter.
            if (!section.hasAddress()) {
                section.setAddress(ResourceIdCounters.getInstance().nextRowId(indexId));
            }
            values.put("address", section.getAddress());
        }
        values.put("docList", Arrays.copyOf(buffer, dataLength));
        lastSectionIndex++;
        // An empty section is appended when the list runs out, so the next flush always has a
        // slot.
        if (lastSectionIndex >= sections.size()) {
            sections.add(new InvListSection());
        }
        // The bytes were already copied into values, so the buffer can be cleared before the table
        // write.
        resetBuffer();
        if (firstDocSection) {
            replaceOld = TableAdapter.insertOrUpdate(indexId, getTableName(section), values, "term=? AND field=?", new String[] { term, String.valueOf(field)});
        } else {
            replaceOld = TableAdapter.replace(indexId, getTableName(section), values);
        }
        if (!replaceOld) {
            DmpLog.error(TAG, "write failed");
            return false;
        }
        return true;
    }

    /**
     * Appends the docs of invList after the stored list for its term and field; each doc is
     * encoded as a gap from the previous doc ID, so docs are expected in ascending order above the
     * stored end.
     */
    public boolean write(InvList invList) {
        if (DmpLog.isApkInDebug()) {
            DmpLog.debug(TAG, "write invList:" + invList);
        }
        term = invList.getTerm();
        field = invList.getField();
        this.reset();
        loadLastSection();
        // The count and the first doc ID continue from the section being appended to, so it fills
        // up to 50000 docs in total.
        int docFreq = sections.get(lastSectionIndex).getDocId();
        sectionFirstDocID = sections.get(lastSectionIndex).getStart();
        SearchFieldConfig fieldConfig = (SearchFieldConfig) indexConfig.getFieldConfig(field);
        int maxPositionCount = indexConfig.getFieldMaxPositionCount(fieldConfig);

        while (invList.moveToNext()) {
            DocInfo docInfo = (DocInfo) invList.decodeCurrent();
            if (!appendBytes(docInfo.encode(prevDocID, maxPositionCount, scoreFields))) {
                return false;
            }
            // getSegmentCount returns the DocInfo's docID, which becomes the base for the next
            // gap, e.g. prev 120 and docs 125, 130 are written as 5 and 5.
            prevDocID = docInfo.getSegmentCount();
            if (0 == docFreq) {
                sectionFirstDocID = prevDocID;
            }
            docFreq++;
            // lastDocID is set only here and after the loop, so the full section's end is read
            // from the current doc before the flush.
            if (50000 == docFreq) {
                // current section is full
                lastDocID = invList.currentDocId();
                if (!flushSection(50000)) {
                    return false;
                }
                docFreq = 0;
            }
        }
        // The remaining partial section ends at the list's last doc ID.
        lastDocID = invList.lastDocID();
        if (!flushSection(docFreq)) {
            return false;
        }
        if (!updateIndex()) {
            return false;
        }
        return true;
    }
}
