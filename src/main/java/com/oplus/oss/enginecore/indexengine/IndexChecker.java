/*
 * Validates one resource's stored index against its field configuration in resumable steps, one
 * step per check call, under the lock the caller supplies. The first step checks metadata. Later
 * calls walk the inverted lists a batch at a time and then the brief records one at a time,
 * testing field kind or type, counts, ordering, and that each referenced doc ID is in the bit set
 * that create loaded. A failing step ends the walk with false, and finished marks the walk as over
 * in either case.
 */
package com.oplus.oss.enginecore.indexengine;

import com.oplus.oss.common.utils.ArrayUtils;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.config.ConfigManager;
import com.oplus.oss.config.WorkConfig;
import com.oplus.oss.config.index.IFieldConfig;
import com.oplus.oss.enginecore.storageengine.DatabaseManager;
import com.oplus.oss.enginecore.storageengine.item.DocInfo;
import com.oplus.oss.enginecore.storageengine.item.InvListSection;
import com.oplus.oss.enginecore.storageengine.item.RawBrief;
import com.oplus.oss.enginecore.storageengine.item.RawInvList;
import com.oplus.oss.enginecore.storageengine.prefs.ScopedPrefs;

import java.util.Arrays;
import java.util.BitSet;
import java.util.Iterator;
import java.util.List;

public class IndexChecker {
    private static final String TAG = "IndexChecker";
    /**
     * The day product 86,400,000 still fits in an int; the final 30L makes the multiplication
     * long, giving 2,592,000,000, which is larger than Integer.MAX_VALUE.
     */
    private static final long MS_30_DAYS = 1000 * 60 * 60 * 24 * 30L; // 30 days
    private static final String EXCEPTION_TIME = "docCountCheckTime";
    public final ScopedPrefs prefs;
    public final DatabaseManager storage;
    /**
     * Offset of the next brief record; checkNextBrief moves it forward by one on each call.
     */
    public int briefPos;
    /**
     * Offset of the next inverted-list batch; checkInvLists moves it forward by rearrangeBatch on
     * each call.
     */
    public int invListPos;
    /**
     * invListCount and docCount are read from storage once, in the constructor, so check bounds
     * its passes by these snapshots.
     */
    public int invListCount;
    public int docCount;
    public boolean[] searchFields;
    public boolean[] briefFields;
    /**
     * Set once the walk ends, either because every step passed or because one step failed.
     */
    public boolean finished = false;
    public boolean metaChecked;
    public final int rearrangeBatch;
    public final int limit;
    public final int resourceId;
    public final String resource;
    public final Object lock;
    /**
     * Every stored doc ID for the resource, filled by loadDocIds; checkBrief and checkInvList
     * reject any doc ID not set here.
     */
    public BitSet docIds;

    /**
     * Reads the config and the storage counts and builds the field tables, but leaves docIds
     * unset; create fills docIds, and checkBrief and checkInvList need it.
     */
    public IndexChecker(int resourceId, Object lock) {
        this.resourceId = resourceId;
        this.resource = ConfigManager.getInstance().getResource(resourceId);
        this.lock = lock;
        this.prefs = new ScopedPrefs(resourceId);

        storage = DatabaseManager.getInstance();
        WorkConfig wc = ConfigManager.getInstance().getWorkConfig(resourceId);
        rearrangeBatch = wc.getRearrangeBatch();
        limit = wc.getLimit();
        invListCount = storage.getInvListCount(resourceId);
        docCount = storage.getRecordCount(resourceId);

        initFields();

        DmpLog.info(TAG, "IndexChecker resID:" + resourceId + ", res:" + resource);
    }

    /**
     * Returns null when the resource has no doc IDs, so an empty resource is not checked;
     * otherwise the returned checker has docIds loaded.
     */
    public static IndexChecker create(int resourceId, Object lock) {
        IndexChecker checker = new IndexChecker(resourceId, lock);
        if (checker.loadDocIds()) {
            return checker;
        } else {
            return null;
        }
    }

    /**
     * Steps run in this order: metadata, then inverted-list batches while invListPos <
     * invListCount, then one brief per call while briefPos < docCount. A failing step returns
     * false once; later calls find finished set and return true.
     */
    public boolean check() {
        synchronized (lock) {
            if (finished) {
                return true;
            }

            DmpLog.info(TAG, "check, resource:" + resource + " start");
            boolean nextResult;
            if (!metaChecked) {
                nextResult = checkMetaData();
            } else {
                if (invListPos < invListCount) {
                    nextResult = checkInvLists();
                } else if (briefPos < docCount) {
                    nextResult = checkNextBrief();
                } else {
                    finished = true;
                    DmpLog.info(TAG, "check, resource:" + resource + " end");
                    return true;
                }
            }

            if (!nextResult) {
                DmpLog.error(TAG, "check, data is invalid, resource:" + resource);
                finished = true;
                return false;
            }

            return true;
        }
    }

    /**
     * The post-increment moves to the next offset even when this brief turns out to be null or
     * invalid.
     */
    public final boolean checkNextBrief() {
        RawBrief brief = (RawBrief) storage.getRecordByOffset(resourceId, briefPos++);
        DmpLog.info(TAG, "checkBrief");
        return checkBrief(brief);
    }

    /**
     * A brief passes only if it belongs to a configured brief field whose type matches its config,
     * or to a search field with type 5; any other field fails.
     */
    public final boolean checkBrief(RawBrief brief) {
        if (brief == null) {
            DmpLog.error(TAG, "checkBrief null");
            return false;
        }

        short field = brief.getField();
        int fieldType = brief.getFieldType();

        if (isBriefField(field)) {
            int configType = ConfigManager.getInstance().getIndexConfig(resourceId)
                    .getFieldConfig(field).getFieldType();
            if (fieldType != configType) {
                DmpLog.error(TAG, "checkBrief brief field Type:" + fieldType +
                        ", config Type:" + configType +
                        ", fieldId:" + field);
                return false;
            }
        } else if (isSearchField(field)) {
            if (fieldType != 5) {
                DmpLog.error(TAG, "checkBrief search field Type:" + fieldType +
                        ", fieldId:" + field);
                return false;
            }
        } else {
            DmpLog.error(TAG, "checkBrief error field:" + field);
            return false;
        }

        // For non-nullable fields, the getDocId values of all sections are summed, and the total
        // must equal either getCountExcluding(resourceId, true) or getCount. For example, sections
        // of 4 and 6 give 10, which passes if either count is 10.
        boolean nullable = ConfigManager.getInstance().getIndexConfig(resourceId)
                .getFieldConfig(field).isNullable();
        if (!nullable) {
            int validCount = storage.getCountExcluding(resourceId, true);
            int allCount = storage.getCount(resourceId);
            int briefDocCount = 0;
            for (InvListSection section : brief.getSections()) {
                briefDocCount += section.getDocId();
            }

            if (briefDocCount != validCount && briefDocCount != allCount) {
                DmpLog.error(TAG, "checkBrief briefDocCount:" + briefDocCount +
                        ", validCount:" + validCount +
                        ", allCount:" + allCount);
                return false;
            }
        }

        // Each entry must pass checkData, and the value of getCount is taken as its doc ID, which
        // must be set in docIds.
        while (brief.moveToNext()) {
            if (!brief.checkData()) {
                return false;
            }

            int docId = brief.getCount();
            if (!docIds.get(docId)) {
                DmpLog.error(TAG, "checkBrief no doc:" + docId);
                return false;
            }
        }

        return true;
    }

    /**
     * Checks the batch that starts at invListPos and then moves the position by rearrangeBatch,
     * whether the batch came back full or short. The first bad list stops with false and leaves
     * the position unchanged.
     */
    public final boolean checkInvLists() {
        RawInvList[] invLists = storage.getInvertedListItems(resourceId, invListPos, rearrangeBatch);
        DmpLog.info(TAG, "checkInvList");

        for (RawInvList invList : invLists) {
            if (!checkInvList(invList)) {
                return false;
            }
        }

        invListPos += rearrangeBatch;
        return true;
    }

    /**
     * A list passes only if its field is a search field and its sections are non-empty, with
     * getDocId values that sum to getLength, which must not be zero.
     */
    public final boolean checkInvList(RawInvList invList) {
        short field = invList.getField();
        if (!isSearchField(field)) {
            DmpLog.error(TAG, "checkInvList not search field:" + field);
            return false;
        }

        int docFreq = invList.getLength();
        List<InvListSection> sections = invList.getSections();
        if (sections == null || sections.size() == 0) {
            DmpLog.error(TAG, "checkInvList sections is empty");
            return false;
        }

        int sectionDocCount = 0;
        for (InvListSection section : sections) {
            sectionDocCount += section.getDocId();
        }

        if (docFreq == 0 || docFreq != sectionDocCount) {
            DmpLog.error(TAG, "checkInvList docFreq:" + docFreq +
                    ", section docCount:" + sectionDocCount);
            return false;
        }

        // Each section needs start >= 0 and start <= end; a section whose start equals its end is
        // allowed.
        Iterator<InvListSection> iterator = sections.iterator();
        while (iterator.hasNext()) {
            InvListSection section = iterator.next();
            int start = section.getStart();
            int end = section.getEnd();
            if (start <= -1 || start > end) {
                DmpLog.error(TAG, "checkInvList sections:" + sections);
                return false;
            }
        }

        // Doc IDs must rise strictly, starting above -1, so a duplicate fails. The local docCount
        // shadows the field and counts only the entries of this list. For example, getLength 3
        // with docs 2, 5, 9 passes, while 2, 5, 5 fails at the second 5.
        int lastDoc = -1;
        int docCount = 0;
        while (invList.moveToNext()) {
            docCount++;
            DocInfo docInfo = (DocInfo) invList.decodeCurrent();
            int curDoc = docInfo.getSegmentCount();
            if (curDoc <= lastDoc) {
                DmpLog.error(TAG, "checkInvList curDoc:" + curDoc +
                        ", lastDoc:" + lastDoc);
                return false;
            } else if (!docIds.get(curDoc)) {
                DmpLog.error(TAG, "checkInvList no doc:" + curDoc);
                return false;
            }

            // Positions are optional; when present, they must start at zero or above and rise
            // strictly.
            int[] positions = docInfo.getPositions();
            if (positions != null && positions.length != 0) {
                if (positions[0] < 0 || !ArrayUtils.isStrictlyAscending(positions)) {
                    DmpLog.error(TAG, "checkInvList positions:" + Arrays.toString(positions));
                    return false;
                }
            }

            lastDoc = curDoc;
        }

        if (docFreq != docCount) {
            DmpLog.error(TAG, "checkInvList docFreq:" + docFreq + ", invlist docCount:" + docCount);
            return false;
        }

        return true;
    }

    public final boolean checkMetaData() {
        int countAll = storage.getCount(resourceId);
        DmpLog.info(TAG, "checkMetaData");

        // Over 3× the limit, e.g. 3001 with a limit of 1000, the first time seen is stored. The
        // check fails only once more than 30 days have passed since that stored time. When the
        // count is back within the bound, the stored time is reset to 0, meaning none is stored.
        if (countAll > 3 * limit) {
            // With nowTime as the default, a missing key compares equal to now, so a first
            // sighting and a stored 0 are both handled by storing the current time.
            long nowTime = System.currentTimeMillis();
            long exceptionTime = prefs.getLong(EXCEPTION_TIME, nowTime);
            if (nowTime == exceptionTime || exceptionTime == 0L) {
                prefs.putValue(EXCEPTION_TIME, nowTime);
            } else if ((nowTime - exceptionTime) > MS_30_DAYS) {
                DmpLog.error(TAG, "checkMetaData failed, exceptionTime:" + exceptionTime +
                        ", curTime:" + nowTime);
                return false;
            }
        } else if (prefs.getLong(EXCEPTION_TIME, 0L) != 0L) {
            prefs.putValue(EXCEPTION_TIME, 0L);
        }

        // The two deleted-ID arrays must match element by element in the same order; two null
        // arrays also count as equal.
        int[] deleteDocIds1 = storage.getIdsByFlag(resourceId, false);
        int[] deleteDocIds2 = storage.getIds(resourceId, false);
        if (!Arrays.equals(deleteDocIds1, deleteDocIds2)) {
            DmpLog.error(TAG, "checkMetaData failed, deletedDocIds1:" + Arrays.toString(deleteDocIds1));
            DmpLog.error(TAG, "checkMetaData failed, deletedDocIds2:" + Arrays.toString(deleteDocIds2));
            return false;
        }

        metaChecked = true;
        return true;
    }

    /**
     * The arrays are sized from the largest field ID, so IDs 0, 3 and 7 give length 8. Fields of
     * any other config type stay false in both arrays.
     */
    public final void initFields() {
        List<IFieldConfig> fields = ConfigManager.getInstance().getIndexConfig(resourceId).getAllFieldConfigs();
        int maxFieldId = 0;
        for (IFieldConfig fieldConfig : fields) {
            if (fieldConfig.getField() > maxFieldId) {
                maxFieldId = fieldConfig.getField();
            }
        }
        int fieldIdSize = maxFieldId + 1;
        searchFields = new boolean[fieldIdSize];
        briefFields = new boolean[fieldIdSize];

        // config type 1 marks a search field, 2 a brief field
        for (IFieldConfig fieldConfig : fields) {
            switch (fieldConfig.getConfigType()) {
                case 1:
                    searchFields[fieldConfig.getField()] = true;
                    break;
                case 2:
                    briefFields[fieldConfig.getField()] = true;
                    break;
                default:
                    break;
            }
        }

        DmpLog.info(TAG, "initFields SearchFields:" + Arrays.toString(searchFields) +
                ", BriefFields:" + Arrays.toString(briefFields));
    }

    public final boolean isBriefField(int field) {
        return isFieldEnabled(field, briefFields);
    }

    public boolean isFinished() {
        synchronized (lock) {
            return finished;
        }
    }

    public final boolean isSearchField(int field) {
        return isFieldEnabled(field, searchFields);
    }

    public final boolean isFieldEnabled(int field, boolean[] config) {
        return config != null && field >= 0 && field < config.length && config[field];
    }

    /**
     * Returns false when ArrayUtils.isEmptyIntArray reports no IDs. The last ID plus one only
     * sizes the BitSet, which grows for any larger ID, so each ID is still recorded whatever the
     * order.
     */
    public boolean loadDocIds() {
        int[] docIds = storage.getAllIds(resourceId);
        if (ArrayUtils.isEmptyIntArray(docIds)) {
            DmpLog.info(TAG, "needCheck:false, no doc");
            return false;
        }

        this.docIds = new BitSet(docIds[docIds.length - 1] + 1);
        for (int docId : docIds) {
            this.docIds.set(docId);
        }
        return true;
    }
}
