/*
 * Merges the recall hits for one document from several recall sources into a single record that
 * collectors sort and page. A DocFeature seeds it through the constructor, and the builder methods
 * let further hits for the same doc be folded in. Per-source data is keyed by field type: a bit
 * position in fieldFlags, a slot in weights, and a key in the SparseArrays of timestamps, payload
 * bytes and extends. Readers then derive hit-term indexes, the latest timestamp, the summed weight
 * and the hit-term rate against the query terms of the request's DefaultRecallStrategy.
 */
package com.oplus.oss.enginecore.searchengine.collector;

import android.util.SparseArray;

import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.enginecore.searchengine.SearchContext;
import com.oplus.oss.enginecore.searchengine.recallstrategy.BaseRecallStrategy;
import com.oplus.oss.enginecore.searchengine.recallstrategy.DefaultRecallStrategy;
import com.oplus.oss.enginecore.searchengine.recallstrategy.VectorRecallExtend;
import com.oplus.oss.enginecore.searchengine.utils.BitArrayUtils;
import com.oplus.oss.enginecore.searchengine.utils.HitTermBitUtils;
import com.search.queryparser.textparser.QueryTermInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

/**
 * @ClassName: CombineDocInfo
 * @Description: 各召回源预处理后融合的doc结果
 */
public class CombineDocInfo {

    public Object[] objects;
    public String keys;
    /**
     * Stays -1 until set; the DocFeature constructor takes it from the feature's rank.
     */
    public int docId = -1;
    public double score;
    public SparseArray<Object> objectValues;
    public SparseArray<byte[]> bytesValues;
    public SparseArray<Long> longValues;
    public String hitWords;
    // names of the recall strategies that found this doc, filled when the request needs detail
    public String recallTypeStr;
    public int fieldFlags; // 位标志，每一位表示一个 type 是否存在
    /**
     * Integer.MIN_VALUE, or any negative value, means no sort rank: toKeyString and
     * getEffectiveRank then fall back to docId.
     */
    public int sortRank = Integer.MIN_VALUE;
    public int secondaryRank = -1;

    /**
     * One slot per field type, sized by the constructor's fieldCount; a feature with type -1
     * writes slot 0, so every type used here must be below that size.
     */
    public double[] weights;
    /**
     * Bit set of recall orders: bit n is set for each merged feature whose order is n, and order
     * -1 adds nothing.
     */
    public int flags = 0;

    public CombineDocInfo() {
        hitWords = null;
        keys = null;
        fieldFlags = 0;
        flags = 0;
    }

    /**
     * Copies one DocFeature. Its rank becomes docId, its type sets a fieldFlags bit and picks the
     * weights slot, and its order sets a flags bit. Timestamp, extra and payload are stored under
     * key fieldType only when the feature has the first flag, a non-null extra, or a payload with
     * a set bit; otherwise those SparseArrays stay null. Example: type 2, order 1, weight 0.8 and
     * fieldCount 4 give fieldFlags 4, flags 2 and weights {0, 0, 0.8, 0}.
     */
    public CombineDocInfo(DocFeature docFeature, int fieldCount) {
        docId = docFeature.getRank();
        short fieldType = docFeature.getType();

        // Type -1 sets no bit; 1 << type only gives a distinct bit for types 0 to 31.
        if (fieldType != -1) {
            fieldFlags |= 1 << fieldType;
        }

        this.hitWords = docFeature.getLabel();
        this.keys = docFeature.getIndexName();
        this.recallTypeStr = docFeature.getRecallTypeStr();

        int fbit = docFeature.getOrder();
        if (fbit != -1) {
            flags |= (1 << fbit);
        }

        weights = new double[fieldCount];
        if (fieldType == -1) {
            weights[0] = docFeature.getWeight();
        } else {
            weights[fieldType] = docFeature.getWeight();
        }

        if (docFeature.isFirstFlag()) {
            longValues = new SparseArray<Long>();
            // With type -1 the timestamp is stored under key -1, as are the extra and payload
            // below.
            longValues.put(fieldType, docFeature.getTimestamp());
        }

        if (docFeature.hasExtra()) {
            objectValues = new SparseArray<Object>();
            objectValues.put(fieldType, docFeature.getExtra());
        }

        if (docFeature.hasPayload()) {
            bytesValues = new SparseArray<byte[]>();
            bytesValues.put(fieldType, docFeature.getPayload());
        }
    }

    /**
     * Stores the extend when no extends exist yet. Otherwise it finds the stored extend whose
     * field equals the new one and replaces it only if the new field's second value exceeds the
     * weight recorded for that entry's key (slot 0 for key -1). The argument must be a
     * VectorRecallExtend.
     */
    public CombineDocInfo mergeExtend(short fieldType, Object docFeature) {
        if(docFeature != null)
        {
            //如果不存在的话存储
            DmpLog.debug("CombineDocInfo", "mergeExtends " + fieldType + " extend:" + docFeature);
            if(objectValues == null)
            {
                objectValues = new SparseArray<Object>();
                objectValues.put(fieldType, docFeature);
            }
            else//如果存在，只保留权重值更大的一个
            {
                // oldIndex is a position in objectValues; its key is the field type used for weights.
                int oldIndex = indexOfExtend(toExtendList(objectValues), docFeature);
                if(oldIndex != -1)
                {
                    int oldKey = objectValues.keyAt(oldIndex);
                    // Example: an entry under key 1 with weights[1] = 0.5 is replaced by a new
                    // extend whose field second value is 0.7, and kept against one with 0.4.
                    if(((VectorRecallExtend)docFeature).getField().second.floatValue()
                            > weights[oldKey == -1 ? 0 : oldKey])
                        objectValues.put(oldKey, docFeature);
                }
            }
        }
        return this;
    }

    /**
     * Creates the map on first use; a second call with the same type overwrites the earlier bytes.
     */
    public CombineDocInfo putBytes(short type, byte[] bytes) {
        if (bytesValues == null) {
            bytesValues = new SparseArray<>();
        }
        bytesValues.put(type, bytes);
        return this;
    }

    /**
     * Creates the map on first use; a later call with the same type overwrites the earlier
     * timestamp.
     */
    public CombineDocInfo putLong(short type, long millis) {
        if (longValues == null) {
            longValues = new SparseArray<>();
        }
        longValues.put(type, millis);
        return this;
    }

    /**
     * Joins distinct hit words with "|", and null or empty input changes nothing. Example:
     * hitWords "b" plus "a" gives "b|a"; adding "a" again changes nothing because contains already
     * finds it.
     */
    public CombineDocInfo addHitWord(String hitWord) {
        if (hitWord != null && !hitWord.isEmpty() &&
                (hitWords == null || hitWords.isEmpty())) {
            this.hitWords = hitWord;
            return this;
        }
        if (hitWord != null && !hitWord.isEmpty() && !hitWords.contains(hitWord)) {
            this.hitWords = this.hitWords + "|" + hitWord;
            return this;
        }

        return this;
    }

    /**
     * Type -1 is ignored, as in the constructor; any other type sets bit 1 << type.
     */
    public CombineDocInfo addFieldFlag(short type) {
        if (type == -1) {
            return this;
        }
        fieldFlags |= 1 << type;
        return this;
    }

    /**
     * type must lie in 0..weights.length - 1, and weights must already be set, since the
     * no-argument constructor leaves it null.
     */
    public CombineDocInfo setWeightAt(short type, double weight) {
        weights[type] = weight;
        return this;
    }

    public CombineDocInfo addFlag(int bit) {
        if (bit == -1) {
            return this;
        }
        flags |= (1 << bit);
        return this;
    }

    /**
     * ORs a whole bit set in; for example, flags 0b01 merged with 0b10 gives 0b11.
     */
    public CombineDocInfo mergeFlags(int bitmap) {
        flags |= bitmap;
        return this;
    }

    public CombineDocInfo withObjects(Object[] objects) {
        this.objects = objects;
        return this;
    }

    public CombineDocInfo withKeys(String keys) {
        this.keys = keys;
        return this;
    }

    public CombineDocInfo withDocId(int docId)
    {
        this.docId = docId;
        return  this;
    }

    public CombineDocInfo withObjectValues(SparseArray<Object> objectValues)
    {
        this.objectValues = objectValues;
        return this;
    }

    public CombineDocInfo withScore(double score)
    {
        this.score = score;
        return this;
    }

    public CombineDocInfo withBytesValues(SparseArray<byte[]> bytesValues)
    {
        this.bytesValues = bytesValues;
        return this;
    }

    public CombineDocInfo withLongValues(SparseArray<Long> longValues)
    {
        this.longValues = longValues;
        return this;
    }

    public CombineDocInfo withHitWords(String hitWords)
    {
        this.hitWords = hitWords;
        return this;
    }

    public CombineDocInfo withFieldFlags(int  fieldFlags)
    {
        this.fieldFlags = fieldFlags;
        return this;
    }

    public CombineDocInfo withSortRank(int sortRank)
    {
        this.sortRank = sortRank;
        return this;
    }

    public CombineDocInfo withSecondaryRank(int secRank)
    {
        this.secondaryRank = secRank;
        return this;
    }

    public CombineDocInfo withWeights(double[] weights)
    {
        this.weights = weights;
        return this;
    }

    public CombineDocInfo withFlags(int flags)
    {
        this.flags = flags;
        return this;
    }

    /**
     * Combines sort rank and docId: sortRank 3 with docId 5 gives "3:5", and a negative sortRank
     * gives "5:-".
     */
    public String toKeyString() {
        if (sortRank < 0) {
            return docId + ":-";
        } else {
            return sortRank + ":" + docId;
        }
    }

    /**
     * Returns the list position of the first non-null entry whose getField() equals the extend's,
     * or -1 for null input or no match; extend must be a VectorRecallExtend.
     */
    public int indexOfExtend(List<VectorRecallExtend> extends2, Object extend)
    {
        if ((extends2 == null) || (extend == null)) {
            return -1;
        }
        for (ListIterator<VectorRecallExtend> it = extends2.listIterator(); it.hasNext(); ) {
            int index = it.nextIndex();
            VectorRecallExtend tExtend = it.next();
            if ((tExtend != null)
                    && (tExtend.getField().equals(
                    ((VectorRecallExtend) extend).getField()))) {
                return index;
            }
        }

        return -1;
    }

    /**
     * Values are taken in position order.
     */
    public static List<VectorRecallExtend> toExtendList(SparseArray<Object> objectValues)
    {
        // Every value in the map must be a VectorRecallExtend, or the cast throws
        // ClassCastException. SparseArray positions follow ascending key order, so list index i
        // matches objectValues.keyAt(i), which mergeExtend relies on.
        List<VectorRecallExtend> ret = new ArrayList<VectorRecallExtend>();
        for(int i = 0; i < objectValues.size(); i++) {
            ret.add((VectorRecallExtend)objectValues.valueAt(i));
        }
        return ret;
    }

    public Object[] getObjects() {
        return objects;
    }

    public String getKeys() {
        return keys;
    }

    public int getDocId() {
        return docId;
    }

    public SparseArray<Object> getObjectValues() {
        return objectValues;
    }

    public double getScore() {
        return score;
    }

    public int getBytesCount(short type) {
        // Number of set bits in the payload bytes stored for type, or 0 when none are stored.
        if (bytesValues != null && bytesValues.get(type) != null) {
            return HitTermBitUtils.countSetBits(bytesValues.get(type));
        }
        return 0;
    }

    public int[] getIntsOf(short type) {
        // Set-bit positions of that type's bytes as HitTermBitUtils reports them, or an empty
        // array when none are stored.
        if (bytesValues != null && bytesValues.get(type) != null) {
            return HitTermBitUtils.getSetBitIndexes(bytesValues.get(type));
        }
        return new int[0];
    }

    public SparseArray<byte[]> getBytesValues() {
        return bytesValues;
    }

    public byte[] getBytesOf(short type) {
        if (bytesValues != null && bytesValues.get(type) != null) {
            return bytesValues.get(type);
        }
        return null;
    }

    /**
     * Largest stored timestamp across types. It is 0 when the map is null but Long.MIN_VALUE when
     * the map exists and is empty; for example, {1: 100, 3: 250} gives 250.
     */
    public long getMaxLong() {
        if (longValues == null) return 0;
        long ret = Long.MIN_VALUE;
        for (int i = 0, l = longValues.size(); i < l; i++) {
            int key = longValues.keyAt(i);
            ret = Math.max(longValues.get(key), ret);
        }
        return ret;
    }

    // fieldFlags 中置位的 type 列表
    public List<Short> getFieldTypes() {
        return BitArrayUtils.getSetBitShorts(fieldFlags);
    }

    public long getLongOf(short type) {
        if (longValues != null && longValues.get(type) != null) {
            return longValues.get(type);
        }
        return 0;
    }

    public SparseArray<Long> getLongValues() {
        return longValues;
    }

    public int getEffectiveRank() {
        // A negative sortRank means unranked, so docId is used instead.
        if (sortRank < 0) {
            return docId;
        }
        return sortRank;
    }

    public String getHitWords() {
        return hitWords;
    }

    public int getFieldFlags() {
        return fieldFlags;
    }

    public int getSortRank() {
        return sortRank;
    }

    public int getSecondaryRank() {
        return secondaryRank;
    }

    public double[] getWeights() {
        return weights;
    }

    // 计算所有权重总和
    public double sumWeights() {
        // Null weights count as 0; for example, {0.5, 0, 0.25} sums to 0.75.
        if (weights == null) {
            return 0;
        }
        double sum = 0.0;
        for (double w : this.weights) {
            sum += w;
        }
        return sum;
    }

    public double[] getWeightValues() {
        return weights;
    }

    public int getFlags() {
        return flags;
    }

    public int[] getFirstBytesAsInts() {
        // Uses the entry with the smallest key, since SparseArray keeps its keys sorted;
        // computeHitTermRate reads query-term indexes from it.
        if (bytesValues != null && bytesValues.size() > 0 && bytesValues.get(bytesValues.keyAt(0)) != null) {
            byte[] bytes = bytesValues.get(bytesValues.keyAt(0));
            return HitTermBitUtils.getSetBitIndexes(bytes);
        }
        return new int[0];
    }

    /**
     * Distinct hit words divided by distinct query words, both taken from the first
     * DefaultRecallStrategy in the request. Returns 0 when there is no strategy list, no such
     * strategy, no terms, or no countable term. Synonym terms count under their original word, and
     * rewrite-query terms are left out of the total. Example: terms a, b and a synonym of a give
     * total {a, b}; set bits 0 and 2 give hits {a}, so the rate is 0.5.
     */
    public double computeHitTermRate(SearchContext context) {
        List<BaseRecallStrategy> recallStrategies = context.getSyntaxRequest().getRecallStrategies();
        if (recallStrategies != null && !recallStrategies.isEmpty()) {
            DefaultRecallStrategy recallStrategy = null;
            for (BaseRecallStrategy bs : recallStrategies) {
                if (bs instanceof DefaultRecallStrategy) {
                    recallStrategy = (DefaultRecallStrategy) bs;
                    break;
                }
            }
            if (recallStrategy == null) {
                return 0;
            }
            List<QueryTermInfo> terms = recallStrategy.getTerms();
            if (terms == null || terms.isEmpty()) {
                return 0;
            }
            Set<String> hitTerms = new HashSet<>();
            int[] termIndices = getFirstBytesAsInts();
            Set<String> totalTerms = new HashSet<>();
            for (QueryTermInfo term : terms) {
                if (term.isRewriteQuery()) {
                    // 重写query忽略此term
                    continue;
                }
                if (term.getIsSynTerm()) {
                    totalTerms.add(term.getOriWord());
                } else {
                    totalTerms.add(term.getWord());
                }
            }
            // Each set-bit index is used as a position in terms, so the bytes may only set bits
            // below terms.size(); a hit rewrite term counts under its original word.
            for (int i : termIndices) {
                QueryTermInfo term = terms.get(i);
                if (term.getIsSynTerm() || term.isRewriteQuery()) {
                    hitTerms.add(term.getOriWord());
                } else {
                    hitTerms.add(term.getWord());
                }
            }
            if (totalTerms.isEmpty()) {
                return 0;
            }
            double rate = hitTerms.size() * 1.0 / totalTerms.size();
            DmpLog.debug("CombineDocInfo", "current docOD: " + getDocId() + " hitTermRate = " + rate);
            return rate;
        }
        return 0;
    }

    /**
     * Same joining rule as addHitWord, applied to index names: distinct non-empty keys separated
     * by "|", with a substring check against the current text.
     */
    public CombineDocInfo addKey(String key) {
        if (key != null && !key.isEmpty() &&
                (keys == null || keys.isEmpty())) {
            this.keys = key;
            return this;
        }
        if (key != null && !key.isEmpty() && !keys.contains(key)) {
            this.keys = this.keys + "|" + key;
            return this;
        }

        return this;
    }
}
