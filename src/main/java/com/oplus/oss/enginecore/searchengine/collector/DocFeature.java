/*
 * Carries a single recall hit for one document and is built either with the with* chain or with
 * setters. CombineDocInfo's constructor consumes it: type becomes a field bit and a weight slot,
 * order becomes a flag bit, and timestamp, extra and payload are kept only when isFirstFlag,
 * hasExtra and hasPayload allow.
 */
package com.oplus.oss.enginecore.searchengine.collector;

import com.oplus.oss.enginecore.searchengine.utils.HitTermBitUtils;

/**
 * 每个召回结果的特征表示
 * 包括indexName、type、rank等
 */
public class DocFeature {
    //所属索引
    public String indexName;
    //类型
    public short type;
    //所在doc
    public int rank;
    //权重
    public double weight;

    //标签命中高亮词，可以为空
    public String label;
    //extra数据
    public Object extra;
    //payload数据
    public byte[] payload;
    //位标志，第0位为firstFlag
    public byte flags = 0;

    /**
     * CombineDocInfo stores this only when bit 0 of flags is set.
     */
    public long timestamp;
    /**
     * -1 means no recall order, and CombineDocInfo then sets no flag bit; non-negative values
     * become a bit position, so only 0 to 31 map to distinct bits.
     */
    public int order = -1;

    /**
     * type and order start at -1, the "none" value that CombineDocInfo checks for.
     */
    public DocFeature() {
        this.type = -1;
        this.label = null;
        this.indexName = null;
        this.order = -1;
    }

    public String getIndexName() {
        return indexName;
    }

    public int getRank() {
        return rank;
    }

    public Object getExtra() {
        return extra;
    }

    /**
     * Delegates to HitTermBitUtils.countSetBits; a null payload counts as 0 without calling it.
     */
    public int getPayloadCount() {
        if (payload == null) {
            return 0;
        }
        return HitTermBitUtils.countSetBits(payload);
    }

    public byte[] getPayload() {
        return payload;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public short getType() {
        return type;
    }

    public String getLabel() {
        return label;
    }

    public double getWeight() {
        return weight;
    }

    public int getOrder() {
        return order;
    }

    public boolean hasExtra() {
        if (extra != null) {
            return true;
        }
        return false;
    }

    /**
     * True only when getPayloadCount is non-zero, so a non-null payload with a count of 0 reads as
     * absent here, while hasHitTerms below only tests for null.
     */
    public boolean hasPayload() {
        if (getPayloadCount() != 0) {
            return true;
        }
        return false;
    }

    public boolean isFirstFlag() {
        return hasFlag(0);
    }

    /**
     * Example: flags 0b101 gives true for bits 0 and 2 and false for bit 1.
     */
    public final boolean hasFlag(int bitpos) {
        return (flags >> bitpos & 1) != 0;
    }

    /**
     * Sets or clears one bit of the byte; only bitpos 0 to 7 lands inside the byte.
     */
    public final void setFlag(boolean flag, int bitpos)
    {
        if(flag)
        {
            flags |= (byte)(1<<bitpos);
        }
        else
        {
            flags &= (byte)(~(1<<bitpos));
        }
    }

    public void setIndexName(String indexName) {
        this.indexName = indexName;
    }

    public void setExtra(Object extra) {
        this.extra = extra;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setType(short type) {
        this.type = type;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public DocFeature withIndexName(String indexName)
    {
        this.indexName = indexName;
        return this;
    }

    public DocFeature withRank(int rank)
    {
        this.rank = rank;
        return this;
    }

    public DocFeature withExtra(Object extra)
    {
        this.extra = extra;
        return this;
    }

    /**
     * Bit 0 is the first flag that makes CombineDocInfo keep the timestamp.
     */
    public DocFeature withFirstFlag(boolean flag)
    {
        setFlag(flag, 0);
        return this;
    }

    public DocFeature withPayload(byte[] payload)
    {
        this.payload = payload;
        return this;
    }

    public DocFeature withType(short type)
    {
        this.type = type;
        return this;
    }

    public DocFeature withLabel(String label)
    {
        this.label = label;
        return this;
    }

    public DocFeature withWeight(double weight)
    {
        this.weight = weight;
        return this;
    }

    public DocFeature withOrder(int order)
    {
        this.order = order;
        return this;
    }
    // ResultList reads the same data under its own names: docId = rank, score = weight,
    // hitTerms = payload, extend = extra, recallType = type, its long payload = timestamp, and
    // hasPayload = the first flag.
    public String recallTypeStr;
    public String customRecallTypeStr;
    public int sourceType;

    public int getDocId() {
        return rank;
    }

    /**
     * Returns this for chaining, unlike the void setters around it.
     */
    public DocFeature setDocId(int docId) {
        return withRank(docId);
    }

    public double getScore() {
        return weight;
    }

    public void setScore(double score) {
        this.weight = score;
    }

    public DocFeature withScore(double score) {
        return withWeight(score);
    }

    public DocFeature setHasPayload(boolean hasPayload) {
        return withFirstFlag(hasPayload);
    }

    /**
     * This overload writes the timestamp, not the payload bytes; which setPayload runs depends
     * only on whether a long or a byte[] is passed.
     */
    public void setPayload(long payload) {
        this.timestamp = payload;
    }

    public byte[] getHitTerms() {
        return payload;
    }

    public boolean hasHitTerms() {
        return payload != null;
    }

    public void setHitTerms(byte[] hitTerms) {
        this.payload = hitTerms;
    }

    public DocFeature withHitTerms(byte[] hitTerms) {
        return withPayload(hitTerms);
    }

    public Object getExtend() {
        return extra;
    }

    public void setExtend(Object extend) {
        this.extra = extend;
    }

    public DocFeature withExtend(Object extend) {
        return withExtra(extend);
    }

    public short getRecallType() {
        return type;
    }

    public void setRecallType(short recallType) {
        this.type = recallType;
    }

    public DocFeature withRecallType(short recallType) {
        return withType(recallType);
    }

    public String getRecallTypeStr() {
        return recallTypeStr;
    }

    public void setRecallTypeStr(String recallTypeStr) {
        this.recallTypeStr = recallTypeStr;
    }

    public DocFeature withRecallTypeStr(String recallTypeStr) {
        this.recallTypeStr = recallTypeStr;
        return this;
    }

    public String getCustomRecallTypeStr() {
        return customRecallTypeStr;
    }

    public void setCustomRecallTypeStr(String customRecallTypeStr) {
        this.customRecallTypeStr = customRecallTypeStr;
    }

    public DocFeature withCustomRecallTypeStr(String customRecallTypeStr) {
        this.customRecallTypeStr = customRecallTypeStr;
        return this;
    }

    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    public DocFeature withSourceType(int sourceType) {
        this.sourceType = sourceType;
        return this;
    }
}
