/*
 * Holds a batch of search hits as parallel arrays indexed by position. The arrays are doc IDs, a
 * flat hit-term byte buffer with mByteSize bytes per hit, and optional scores, extend objects,
 * payloads, recall codes and recall-type strings, each guarded by its own has-flag. A list is
 * built in one of three ways: empty with a fixed capacity and filled by append, wrapped around
 * caller arrays through the createFromRaw variants, or copied from a List of DocFeature. Reads go
 * back through DocFeature: getCollectorDocInfo and the iterator rebuild one feature per position,
 * and getSubResultList copies a range through those two steps. mLength, not the array sizes,
 * bounds the valid entries.
 */
package com.oplus.oss.enginecore.searchengine.explainvalue;

import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.enginecore.exception.InternalSearchException;
import com.oplus.oss.enginecore.searchengine.collector.DocFeature;
import com.oplus.oss.enginecore.searchengine.utils.HitTermBitUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ResultList implements Iterable<DocFeature> {

    private static final String TAG = "ResultList";
    public static final String CUSTOM_RECALL_TYPE_TIME_SORT = "TimeSortRecall";
    /**
     * Doc IDs by position. Only the first mLength entries are meaningful, because the array may be
     * a larger capacity buffer or a raw caller array.
     */
    private int[] mIDs;
    /**
     * Hit-term bytes for every position in one flat buffer, allocated as byteSize * capacity and
     * addressed through HitTermBitUtils with the position and mByteSize. For example, capacity 10
     * and byteSize 4 give a 40-byte buffer.
     */
    private byte[] mHitTerms;
    /**
     * Number of filled positions. append writes at this index and then increments it.
     */
    private int mLength;
    private double[] mScores;
    private Object[] mExtend;
    /**
     * Filled from DocFeature.getTimestamp in append and in createFromCollectorDocInfoList, and
     * handed back as the payload on read.
     */
    private long[] mPayloads;
    private short[] mRecallType;
    private String[] mRecallTypeStr;
    private String[] mCustomRecallTypeStr;
    /**
     * Each has-flag records whether its matching array holds data. Every reader checks the flag
     * before indexing, so an array can be null while its flag is false.
     */
    private boolean mHasPayload;
    private boolean mHasScore;
    private boolean mHasExtend;
    private boolean mHasStatistic;
    private boolean mHasRecallType;
    private boolean mHasRecallTypeStr;
    private boolean mHasCustomRecallTypeStr;
    /**
     * Bytes of hit-term data per hit. The raw score and vector creators leave it 0, and the
     * iterator then attaches no hit terms.
     */
    private int mByteSize;
    /**
     * Merged through setStatistics. It is only carried into sub lists when mHasStatistic is set.
     */
    private Map<String, JSONObject> mStatistics;

    /**
     * One of the SOURCE_TYPE_ constants. It applies to the whole list and is stamped onto every
     * DocFeature that is read back.
     */
    private int mSourceType = SOURCE_TYPE_DEFAULT;
    public static final int SOURCE_TYPE_DEFAULT = 0;
    public static final int SOURCE_TYPE_VECTOR_CHUNK = 1;
    public static final int SOURCE_TYPE_VECTOR_DOC = 2;
    public static final int SOURCE_TYPE_CHUNK = 3;
    public static final int SOURCE_TYPE_CONDITION = 4;
    public static final int SOURCE_TYPE_POST_PROCESS_PRECISE_SEARCH = 5;
    public static final int SOURCE_TYPE_MANUAL = 6;
    public static final int SOURCE_TYPE_POST_PROCESS_SIMPLIFIED = 7;
    public static final int SOURCE_TYPE_VALUABLE_VECTOR = 8;
    public static final int SOURCE_TYPE_POST_PROCESS_RECOMMEND = 9;
    /**
     * Set only through setResultTotalNum and carried into sub lists. It is independent of mLength.
     */
    private int mResultTotalNum;

    /**
     * These static accessors return the internal arrays themselves, so writes through them change
     * this list. The iterator reads all its data through them.
     */
    public static byte[] getHitTermsOf(ResultList thus) {
        return thus.mHitTerms;
    }

    public static boolean hasScoreOf(ResultList thus) {
        return thus.mHasScore;
    }

    public static boolean hasExtendOf(ResultList thus) {
        return thus.mHasExtend;
    }

    public static Object[] getExtendOf(ResultList thus) {
        return thus.mExtend;
    }

    public static int getByteSizeOf(ResultList thus) {
        return thus.mByteSize;
    }

    public static boolean hasPayloadOf(ResultList thus) {
        return thus.mHasPayload;
    }

    public static long[] getPayloadsOf(ResultList thus) {
        return thus.mPayloads;
    }

    public static String[] getCustomRecallTypeStrOf(ResultList thus) {
        return thus.mCustomRecallTypeStr;
    }

    public static boolean hasCustomRecallTypeStrOf(ResultList thus) {
        return thus.mHasCustomRecallTypeStr;
    }

    public static boolean hasRecallTypeOf(ResultList thus) {
        return thus.mHasRecallType;
    }

    public static short[] getRecallTypeOf(ResultList thus) {
        return thus.mRecallType;
    }

    public static boolean hasRecallTypeStrOf(ResultList thus) {
        return thus.mHasRecallTypeStr;
    }

    public static String[] getRecallTypeStrOf(ResultList thus) {
        return thus.mRecallTypeStr;
    }

    public static int[] getDocIdsOf(ResultList thus) {
        return thus.mIDs;
    }

    public static int getLengthOf(ResultList thus) {
        return thus.mLength;
    }

    public static double[] getScoresOf(ResultList thus) {
        return thus.mScores;
    }

    public static int getSourceTypeOf(ResultList thus) {
        return thus.mSourceType;
    }

    /**
     * Instances are only made through the static factories below.
     */
    private ResultList() {
    }

    /**
     * Same as the full variant, with recall codes turned off.
     */
    public static ResultList createOf(int capacity, boolean hasScore, boolean hasPayload, boolean hasExtend, int byteSize) {
        return createOf(capacity, hasScore, hasPayload, hasExtend, false, byteSize);
    }

    /**
     * Allocates every enabled array at the given capacity with mLength 0. The arrays never grow,
     * so callers may append at most capacity features. The recall-type string arrays start off and
     * are only turned on by setRecallTypeStr or setCustomRecallTypeStr.
     */
    public static ResultList createOf(int capacity, boolean hasScore, boolean hasPayload, boolean hasExtend,
                                      boolean hasRecallType, int byteSize) {
        ResultList resultList = new ResultList();
        resultList.mLength = 0;
        resultList.mIDs = new int[capacity];
        resultList.mByteSize = byteSize;
        resultList.mHitTerms = new byte[byteSize * capacity];
        resultList.mHasScore = hasScore;
        resultList.mHasPayload = hasPayload;
        resultList.mHasExtend = hasExtend;
        resultList.mHasStatistic = false;
        resultList.mHasRecallType = hasRecallType;
        resultList.mRecallTypeStr = null;
        resultList.mHasRecallTypeStr = false;
        resultList.mCustomRecallTypeStr = null;
        resultList.mHasCustomRecallTypeStr = false;
        if (hasScore) {
            resultList.mScores = new double[capacity];
        }
        if (hasPayload) {
            resultList.mPayloads = new long[capacity];
        }
        if (hasExtend) {
            resultList.mExtend = new Object[capacity];
        }
        if (hasRecallType) {
            resultList.mRecallType = new short[capacity];
        }
        return resultList;
    }

    /**
     * Raw wrap with no scores, so mHasScore ends up false.
     */
    public static ResultList createFromRaw(int length, int[] docIDs) {
        return createFromRaw(length, docIDs, null);
    }

    /**
     * Wraps the caller's arrays without copying them, so later changes to those arrays show
     * through. length may be smaller than docIDs.length. A null scores array turns scoring off
     * through withScores. No hit-term buffer exists and mByteSize is 0.
     */
    public static ResultList createFromRaw(int length, int[] docIDs, double[] scores) {
        if (docIDs == null) {
            DmpLog.error(TAG, "create a result list from raw fail, input docIDs is null");
            throw new InternalSearchException("create a result list from raw fail, input docIDs is null", 21);
        }
        // For example, docIDs of length 5 with length 7 is rejected here before any list is built.
        if (docIDs.length < length) {
            String msg = "create a result list from raw fail, input docIDs length[" + docIDs.length
                    + "] < input length[" + length + "]";
            DmpLog.error(TAG, msg);
            throw new InternalSearchException(msg, 21);
        }
        if (scores != null && scores.length < length) {
            String msg = "create a result list from raw fail, input scores length[" + scores.length
                    + "] < input length[" + length + "]";
            DmpLog.error(TAG, msg);
            throw new InternalSearchException(msg, 21);
        }

        ResultList resultList = new ResultList();
        resultList.mLength = length;
        resultList.mIDs = docIDs;
        resultList.withScores(scores);
        resultList.mByteSize = 0;
        return resultList;
    }

    /**
     * Wraps IDs and a caller hit-term buffer only, with every optional flag left false. The size
     * of hitTerms is not checked against length * byteSize.
     */
    public static ResultList createFromRaw(int length, int[] docIDs, byte[] hitTerms, int byteSize) {
        if (docIDs == null || hitTerms == null) {
            DmpLog.error(TAG, "create a result list from raw fail, input docIDs/ChunkIDs or hitTerms is null");
            throw new InternalSearchException(
                    "create a result list from raw fail, input docIDs/ChunkIDs or hitTerms is null", 21);
        }
        if (docIDs.length < length) {
            String msg = "create a result list from raw fail, input docIDs length[" + docIDs.length
                    + "] < input length[" + length + "]";
            DmpLog.error(TAG, msg);
            throw new InternalSearchException(msg, 21);
        }

        ResultList resultList = new ResultList();
        resultList.mLength = length;
        resultList.mIDs = docIDs;
        resultList.mByteSize = byteSize;
        resultList.mHitTerms = hitTerms;
        return resultList;
    }

    /**
     * Stores the feature at position mLength and then advances it. A null feature is ignored and
     * the length does not advance.
     */
    public void append(DocFeature docFeature) {
        if (docFeature == null) {
            return;
        }
        mIDs[mLength] = docFeature.getDocId();
        // When the feature has no hit terms, the slot keeps whatever the buffer already held,
        // which is zeros in a freshly allocated buffer.
        if (docFeature.hasHitTerms()) {
            HitTermBitUtils.copyBytesInto(docFeature.getHitTerms(), mHitTerms, mLength, mByteSize);
        }
        if (mHasScore) {
            mScores[mLength] = docFeature.getScore();
        }
        if (mHasExtend) {
            mExtend[mLength] = docFeature.getExtend();
        }
        if (mHasPayload) {
            mPayloads[mLength] = docFeature.getTimestamp();
        }
        if (mHasRecallType) {
            mRecallType[mLength] = docFeature.getRecallType();
        }
        if (mHasRecallTypeStr) {
            mRecallTypeStr[mLength] = docFeature.getRecallTypeStr();
        }
        if (mHasCustomRecallTypeStr) {
            mCustomRecallTypeStr[mLength] = docFeature.getCustomRecallTypeStr();
        }
        // There is no capacity check, so the write past the last slot of mIDs throws
        // ArrayIndexOutOfBoundsException.
        mLength++;
    }

    public int getByteSize() {
        return mByteSize;
    }

    /**
     * Rebuilds one hit as a new DocFeature, or returns null for an index at or past mLength.
     * Fields that are switched off get defaults: score 0, recall code -1 and null strings. Unlike
     * the iterator, it always slices hit terms with the current mByteSize.
     */
    public DocFeature getCollectorDocInfo(int index) {
        DocFeature feature;
        if (index >= mLength) {
            return null;
        }
        feature = new DocFeature()
                .setDocId(mIDs[index])
                .withScore(mHasScore ? mScores[index] : 0)
                .setHasPayload(mHasPayload)
                .withHitTerms(HitTermBitUtils.sliceBytes(mHitTerms, index, mByteSize))
                .withExtend(mHasExtend ? mExtend[index] : null)
                .withRecallType(mHasRecallType ? mRecallType[index] : (short) -1)
                .withRecallTypeStr(mHasRecallTypeStr ? mRecallTypeStr[index] : null)
                .withCustomRecallTypeStr(mHasCustomRecallTypeStr ? mCustomRecallTypeStr[index] : null)
                .withSourceType(mSourceType);
        // The payload is only set when payloads are on, after setHasPayload has recorded that
        // fact.
        if (mHasPayload) {
            feature.setPayload(mPayloads[index]);
        }
        return feature;
    }

    public String[] getCustomRecallTypeStr() {
        return mCustomRecallTypeStr;
    }

    public int[] getDocIDs() {
        return mIDs;
    }

    public Object[] getExtend() {
        return mExtend;
    }

    public byte[] getHitTerms() {
        return mHitTerms;
    }

    public int getLength() {
        return mLength;
    }

    public long[] getPayloads() {
        return mPayloads;
    }

    public short[] getRecallType() {
        return mRecallType;
    }

    public String[] getRecallTypeStr() {
        return mRecallTypeStr;
    }

    public int getResultTotalNum() {
        return mResultTotalNum;
    }

    public double[] getScores() {
        return mScores;
    }

    public int getSourceType() {
        return mSourceType;
    }

    public Map<String, JSONObject> getStatistics() {
        return mStatistics;
    }

    /**
     * Copies positions [start, end) into a new list whose capacity is end - start and whose
     * hit-term width is byteSize, which may differ from this list's width. For example, start 2
     * and end 5 copy positions 2, 3 and 4. Positions at or past mLength come back as null and are
     * skipped by append, so the sub list can be shorter. Recall-type strings are not carried,
     * because createOf leaves them off.
     */
    public ResultList getSubResultList(int start, int end, int byteSize) {
        ResultList subResult = createOf(end - start, mHasScore, mHasPayload, mHasExtend, mHasRecallType, byteSize);
        for (int i = start; i < end; ++i) {
            subResult.append(getCollectorDocInfo(i));
        }
        // setStatistics copies the entries into the sub list's own map, but the JSONObject values
        // are shared.
        if (mHasStatistic) {
            subResult.setStatistics(mStatistics);
        }

        subResult.setResultTotalNum(mResultTotalNum);
        return subResult;
    }

    public boolean ifHasStatistic() {
        return mHasStatistic;
    }

    /**
     * Yields a fresh DocFeature per position. The length is read on every call, so changes made by
     * append or setLength during iteration are seen.
     */
    @Override
    public Iterator<DocFeature> iterator() {
        return new Iterator<DocFeature>() {
            public int position = -1;

            @Override
            public boolean hasNext() {
                // The position starts at -1. For mLength 3, this is true at positions -1, 0 and 1
                // and false at 2, which gives exactly three features.
                return position < getLengthOf(ResultList.this) - 1;
            }

            @Override
            public DocFeature next() {
                position++;
                // Calling next past the end returns null instead of throwing
                // NoSuchElementException.
                if (position >= getLengthOf(ResultList.this)) {
                    return null;
                }

                DocFeature collectorDocInfo = new DocFeature()
                        .setDocId(ResultList.getDocIdsOf(ResultList.this)[position]);
                if (ResultList.hasScoreOf(ResultList.this)) {
                    collectorDocInfo.setScore(ResultList.getScoresOf(ResultList.this)[position]);
                }
                if (ResultList.hasExtendOf(ResultList.this)) {
                    collectorDocInfo.setExtend(ResultList.getExtendOf(ResultList.this)[position]);
                }
                collectorDocInfo.setHasPayload(ResultList.hasPayloadOf(ResultList.this));
                if (ResultList.hasPayloadOf(ResultList.this)) {
                    collectorDocInfo.setPayload(ResultList.getPayloadsOf(ResultList.this)[position]);
                }
                if (ResultList.hasRecallTypeOf(ResultList.this)) {
                    collectorDocInfo.setRecallType(ResultList.getRecallTypeOf(ResultList.this)[position]);
                }
                if (ResultList.hasRecallTypeStrOf(ResultList.this)) {
                    collectorDocInfo.setRecallTypeStr(ResultList.getRecallTypeStrOf(ResultList.this)[position]);
                }
                if (ResultList.hasCustomRecallTypeStrOf(ResultList.this)) {
                    collectorDocInfo.setCustomRecallTypeStr(
                            ResultList.getCustomRecallTypeStrOf(ResultList.this)[position]);
                }
                collectorDocInfo.setSourceType(ResultList.getSourceTypeOf(ResultList.this));
                // Hit terms are attached only when a buffer exists and the width is non-zero, so
                // lists from the score-only or vector creators yield features without hit terms.
                if (ResultList.getHitTermsOf(ResultList.this) != null && ResultList.getByteSizeOf(ResultList.this) != 0) {
                    collectorDocInfo.setHitTerms(HitTermBitUtils.sliceBytes(ResultList.getHitTermsOf(ResultList.this),
                            position, ResultList.getByteSizeOf(ResultList.this)));
                }
                return collectorDocInfo;
            }
        };
    }

    /**
     * Gives every position the same custom recall string. The array is sized to mLength on the
     * first call only, and later calls refill that array whatever the length is then.
     */
    public ResultList setCustomRecallTypeStr(String customRecallTypeStr) {
        if (mCustomRecallTypeStr == null) {
            mCustomRecallTypeStr = new String[mLength];
        }
        Arrays.fill(mCustomRecallTypeStr, customRecallTypeStr);
        mHasCustomRecallTypeStr = true;
        return this;
    }

    /**
     * The plain setters below replace an array or the length but leave the has-flags alone. The
     * with* methods also update the flag.
     */
    public void setDocIDs(int[] docIDs) {
        mIDs = docIDs;
    }

    public void setExtend(Object[] extend) {
        mExtend = extend;
    }

    public void setHitTerms(byte[] hitTerms) {
        mHitTerms = hitTerms;
    }

    /**
     * Readers index the arrays up to this value, so it must not exceed the size of any enabled
     * array.
     */
    public void setLength(int length) {
        mLength = length;
    }

    public void setPayloads(long[] payloads) {
        mPayloads = payloads;
    }

    /**
     * The flag is only raised when the array is first allocated at mLength. Later calls just
     * refill the existing array with the new code.
     */
    public ResultList setRecallType(short recallType) {
        if (mRecallType == null) {
            mRecallType = new short[mLength];
            mHasRecallType = true;
        }
        Arrays.fill(mRecallType, recallType);
        return this;
    }

    /**
     * Like setCustomRecallTypeStr, it sizes the array to mLength on the first call and fills every
     * slot with one value.
     */
    public ResultList setRecallTypeStr(String recallType) {
        if (mRecallTypeStr == null) {
            mRecallTypeStr = new String[mLength];
        }
        Arrays.fill(mRecallTypeStr, recallType);
        mHasRecallTypeStr = true;
        return this;
    }

    public void setResultTotalNum(int resultTotalNum) {
        mResultTotalNum = resultTotalNum;
    }

    public void setScores(double[] scores) {
        mScores = scores;
    }

    public void setSourceType(int sourceType) {
        mSourceType = sourceType;
    }

    /**
     * Merges into the existing map, where later values replace duplicate keys. A null argument
     * makes HashMap.putAll throw NullPointerException.
     */
    public void setStatistics(Map<String, JSONObject> statistics) {
        if (mStatistics == null) {
            mStatistics = new HashMap<>();
        }
        mStatistics.putAll(statistics);
        mHasStatistic = true;
    }

    /**
     * 结果集合添加扩展信息
     *
     * @param extend 扩展字段
     * @return ResultList
     */
    public ResultList withExtend(Object[] extend) {
        mExtend = extend;
        // The flag follows the argument, so passing null switches extend off for all readers.
        mHasExtend = extend != null;
        return this;
    }

    /**
     * Chainable form of setSourceType.
     */
    public ResultList withResourceType(int sourceType) {
        mSourceType = sourceType;
        return this;
    }

    public ResultList withPayloads(long[] payload) {
        mPayloads = payload;
        mHasPayload = payload != null;
        return this;
    }

    public ResultList withRecallTypes(short[] recallTypes) {
        mRecallType = recallTypes;
        mHasRecallType = recallTypes != null;
        return this;
    }

    public ResultList withScores(double[] score) {
        mScores = score;
        mHasScore = score != null;
        return this;
    }

    @Override
    public String toString() {
        // Concatenating the array prints its identity, not its contents.
        return super.toString() + ": length = " + getLength() + ": mExtend = " + getExtend();
    }

    /**
     * Has zero capacity, so any append on this list throws.
     */
    public static ResultList createEmptyResultList() {
        return createOf(0, false, false, false, false, 0);
    }

    /**
     * 构建向量召回结果集合
     *
     * @param length 结果集合的长度
     * @param docIDs 倒排ID集合
     * @param score  分数
     * @param extend 额外字段
     * @return ResultList
     */
    public static ResultList createVectorRecallFromRaw(int length, int[] docIDs, double[] score, Object[] extend) {
        // Builds a vector recall list like createFromRaw with scores, and also attaches extend.
        // Only the docIDs and extend lengths are checked against length. The arrays are wrapped,
        // not copied, and there are no hit terms.
        if (docIDs == null) {
            DmpLog.error(TAG, "create a result list from raw fail, input docIDs is null");

            throw new InternalSearchException("create a result list from raw fail, input docIDs is null", 21);
        }
        if (docIDs.length < length) {
            String msg = "create a result list from raw fail, input docIDs length[" + docIDs.length
                    + "] < input length[" + length + "]";
            DmpLog.error(TAG, msg);
            throw new InternalSearchException(msg, 21);
        }
        if (extend != null && extend.length < length) {
            String msg = "create a result list from raw fail, input extend length[" + extend.length
                    + "] < input length[" + length + "]";
            DmpLog.error(TAG, msg);
            throw new InternalSearchException(msg, 21);
        }

        ResultList resultList = new ResultList();
        resultList.mLength = length;
        resultList.mIDs = docIDs;
        resultList.withScores(score);
        resultList.withExtend(extend);
        resultList.mByteSize = 0;
        return resultList;
    }

    /**
     * The argument order here is hasExtend then hasPayload, which is the reverse of createOf.
     * Recall codes are off.
     */
    public static ResultList createFromCollectorDocInfoList(List<DocFeature> docFeatures, boolean hasScore, boolean hasExtend,
                                                            boolean hasPayload, int byteSize) {
        return createFromCollectorDocInfoList(docFeatures, hasScore, hasExtend, hasPayload, false, byteSize);
    }

    /**
     * @param docFeatures 需要解析的召回结果数据
     * @param hasExtend 其他自定义字段，字段值位于 mExtend
     * @param hasRecallCode 是否存在 recallType 召回来源信息，存在时需要读取 docFeature.getRecallType()
     * @return ResultList
     */
    public static ResultList createFromCollectorDocInfoList(
            List<DocFeature> docFeatures,
            boolean hasScore,
            boolean hasExtend,
            boolean hasPayload,
            boolean hasRecallCode,
            int byteSize) {
        // Null or empty input returns null, not an empty list, so callers must check for null.
        if (docFeatures == null || docFeatures.size() == 0) {
            return null;
        }
        ResultList resultList = new ResultList();
        int length = docFeatures.size();
        resultList.mLength = length;
        resultList.mIDs = new int[length];
        resultList.mByteSize = byteSize;
        resultList.mHitTerms = new byte[byteSize * length];
        resultList.mHasScore = hasScore;
        resultList.mHasExtend = hasExtend;
        resultList.mHasPayload = hasPayload;
        resultList.mHasStatistic = false;
        resultList.mHasRecallType = hasRecallCode;
        // Whether recall-type strings are kept is decided from the first feature alone. If it has
        // a non-empty string, every position is copied, including null ones. If it does not, later
        // features' strings are dropped.
        String recallTypeStr = docFeatures.get(0).getRecallTypeStr();
        boolean hasRecallTypeStr = recallTypeStr != null && !recallTypeStr.isEmpty();
        String customRecallTypeStr = docFeatures.get(0).getCustomRecallTypeStr();
        boolean hasCustomRecallTypeStr = customRecallTypeStr != null && !customRecallTypeStr.isEmpty();
        if (hasScore) {
            resultList.mScores = new double[length];
        }
        if (hasExtend) {
            resultList.mExtend = new Object[length];
        }
        if (hasPayload) {
            resultList.mPayloads = new long[length];
        }
        if (hasRecallCode) {
            resultList.mRecallType = new short[length];
        }
        if (hasRecallTypeStr) {
            resultList.mRecallTypeStr = new String[length];
        }
        if (hasCustomRecallTypeStr) {
            resultList.mCustomRecallTypeStr = new String[length];
        }
        for (int i = 0; i < length; i++) {
            DocFeature docFeature = docFeatures.get(i);
            resultList.mIDs[i] = docFeature.getDocId();
            // Copies hit terms whenever the array is non-null, into the slot at i * byteSize
            // width.
            if (docFeature.getHitTerms() != null) {
                HitTermBitUtils.copyBytesInto(
                        docFeature.getHitTerms(),
                        resultList.mHitTerms, i, resultList.mByteSize);
            }

            if (hasScore) {
                resultList.mScores[i] = docFeature.getScore();
            }
            if (hasPayload) {
                resultList.mPayloads[i] = docFeature.getTimestamp();
            }
            if (hasExtend) {
                resultList.mExtend[i] = docFeature.getExtend();
            }
            if (hasRecallCode) {
                resultList.mRecallType[i] = docFeature.getRecallType();
            }
            if (hasRecallTypeStr) {
                resultList.mRecallTypeStr[i] = docFeature.getRecallTypeStr();
            }
            if (hasCustomRecallTypeStr) {
                resultList.mCustomRecallTypeStr[i] = docFeature.getCustomRecallTypeStr();
            }
        }
        return resultList;
    }
}
