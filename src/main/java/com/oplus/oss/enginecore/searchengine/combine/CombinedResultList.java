/*
 * Holds a page of combined search results as parallel arrays, one slot per document, and turns any
 * slot back into a CombineDocInfo on demand. The static factories fill the arrays from a
 * CombineDocInfo list. fromItems takes caller-supplied strategy masks and per-document slot ids,
 * while fromContext takes the index id and recall mask from the SearchContext request. getItem
 * reverses the mapping, and the iterator walks getItem over indices 0 to size-1. Object payloads
 * are stored as value-only rows, so getItem rebuilds their keys from the set bits of each
 * document's type masked by recallMask or a slot mask. slice, subset and removeDocs copy or
 * compact the arrays in place, while concat and the prepend methods turn every slot into an item
 * and rebuild the whole list through fromContext.
 */
package com.oplus.oss.enginecore.searchengine.combine;

import android.util.SparseArray;

import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.enginecore.searchengine.SearchContext;
import com.oplus.oss.enginecore.searchengine.collector.CombineDocInfo;
import com.oplus.oss.enginecore.searchengine.query.GroundTruthResultList;
import com.oplus.oss.enginecore.searchengine.recallstrategy.BaseRecallStrategy;
import com.oplus.oss.enginecore.searchengine.utils.BitArrayUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kotlin.Triple;

import org.json.JSONObject;

public class CombinedResultList implements Iterable<CombineDocInfo> {
    /**
     * Document count read by getItem and the iterator; getItem checks indices only against this
     * value, so every per-document array must be at least this long.
     */
    public int size;
    public boolean hasPayloads;
    public boolean hasExtras;
    public double[] scores;
    public int[] docIds;
    /**
     * Set only by fromContext, from each item's sort rank; getItem and copyMainFields use it only
     * when its length equals size.
     */
    public int[] secondaryIds;
    public int[] types;
    /**
     * Per-document object payload values with their keys dropped; a row is null when that document
     * had none, and the whole array is null when no document had any.
     */
    public Object[][] payloads;
    public SparseArray<byte[]>[] payloadBytes;
    /**
     * The factories leave this at 0; slice and subset copy it as is, and removeDocs subtracts the
     * number of documents it drops.
     */
    public int totalCount;
    public String[] titles;
    public String[] urls;
    public int[] flags;
    public Map<String, JSONObject> extras;
    public List<CombineDocInfo> boostResults = null; // boost结果
    /**
     * Filled by fromItems from each item's secondary rank and null after fromContext; when this is
     * null, getItem takes the branch that decodes payload keys with recallMask alone.
     */
    public int[] slotIds;

    public double[][] features;
    /**
     * -1 means no single index: getItem then reports slotIds[index] as the secondary rank and
     * looks up strategyMasks by slot instead of using recallMask.
     */
    public int indexId = -1;

    public boolean extraFlag;
    /**
     * Offset of the first slot in the overall ranking; slice adds its start argument to it, and
     * removeDocs adds the index of the first surviving document.
     */
    public int start;

    public GroundTruthResultList query = null;

    public List<CombineDocInfo> filterResults = null;

    /**
     * One bit per recall strategy type that has extends, built by buildStrategyMask in fromContext
     * and left at 0 by fromItems.
     */
    public byte recallMask;

    /**
     * Mask per slot id, used by getItem only when indexId is -1 and slotIds is present; fromItems
     * stores the caller's array by reference.
     */
    public SparseArray<Byte> strategyMasks = new SparseArray<>();
    /**
     * Allocated only when hasLongPayloads is set; otherwise getItem hands each item a new empty
     * SparseArray.
     */
    public SparseArray<Long>[] longPayloads;
    public boolean hasLongPayloads;

    /**
     * Sets bit s.type for each strategy with hasExtends, e.g. types 0 and 3 give 0b00001001, which
     * is 9. Only types 0 to 7 land inside the byte; for types 8 to 31 the cast drops the bit, and
     * type 7 yields a negative byte.
     */
    public static byte buildStrategyMask(List<BaseRecallStrategy> strategies) {
        byte mask = 0;
        for (int i = 0; i < strategies.size(); ++i) {
            BaseRecallStrategy s = strategies.get(i);
            if (s.hasExtends) {
                mask |= (byte)(1 << s.type);
            }
        }
        return mask;
    }

    /**
     * Static form of size, used by the iterator through CombinedResultList.this.
     */
    public static int sizeOf(CombinedResultList combinedResultList) {
        return combinedResultList.size;
    }

    /**
     * Size 0 with every array null: the iterator's hasNext is false at once because -1 < -1 fails,
     * and getItem(0) returns null.
     */
    public static CombinedResultList empty() {
        return new CombinedResultList().setSize(0);
    }

    /**
     * Builds a list with no context: indexId stays -1 and recallMask 0, so getItem later decodes
     * payload keys through strategyMasks by slot. secondaryIds is not filled, and it is never
     * mentioned in this method.
     */
    public static CombinedResultList fromItems(SparseArray<Byte> strategyMasks, boolean hasLongPayloads,
                                               List<CombineDocInfo> combineDocInfos) {
        CombinedResultList result = new CombinedResultList();
        result.setSize(combineDocInfos.size());
        result.payloadBytes = new SparseArray[combineDocInfos.size()];
        result.scores = new double[combineDocInfos.size()];
        result.features = new double[combineDocInfos.size()][];

        result.docIds = new int[combineDocInfos.size()];
        result.types = new int[combineDocInfos.size()];
        result.titles = new String[combineDocInfos.size()];
        result.urls = new String[combineDocInfos.size()];
        result.flags = new int[combineDocInfos.size()];
        result.recallMask = 0;
        result.indexId = -1;
        result.strategyMasks = strategyMasks;


        result.slotIds = new int[combineDocInfos.size()];
        for (int i = 0; i < combineDocInfos.size(); i++) {
            CombineDocInfo docInfo = combineDocInfos.get(i);
            result.docIds[i] = docInfo.getDocId();
            result.types[i] = docInfo.getFieldFlags();
            result.titles[i] = docInfo.getHitWords();
            result.urls[i] = docInfo.getKeys();
            result.flags[i] = docInfo.getFlags();
            result.scores[i] = docInfo.getScore();
            result.features[i] = docInfo.getWeightValues();
            result.payloadBytes[i] = docInfo.getBytesValues();
            // Stored so that getItem, with indexId at -1, can give the same value back as the
            // item's secondary rank.
            result.slotIds[i] = docInfo.getSecondaryRank();
        }

        // The caller's flag alone decides this; the longPayloads rows are copied from the items
        // only when it is true.
        if (hasLongPayloads) {
            result.setHasLongPayloads(true);
            result.longPayloads = new SparseArray[combineDocInfos.size()];
            for (int i = 0; i < combineDocInfos.size(); i++) {
                CombineDocInfo docInfo = combineDocInfos.get(i);
                result.longPayloads[i] = docInfo.getLongValues();
            }
        }
        result.payloads = new Object[combineDocInfos.size()][];
        boolean ppp = false;
        for (int i = 0; i < combineDocInfos.size(); i++) {
            CombineDocInfo docInfo = combineDocInfos.get(i);
            // SparseArray.valueAt walks keys in ascending order and the keys are dropped. getItem
            // pairs the j-th stored value with the j-th entry of getSetBitShorts for the masked
            // type, so the two orders must agree for keys to round-trip.
            SparseArray<Object> objectValues = docInfo.getObjectValues();
            // A document with null or empty object values keeps a null row, and getItem then
            // leaves its object values unset.
            if (objectValues != null && objectValues.size() > 0) {
                Object[] ret = new Object[objectValues.size()];
                for (int j = 0; j < objectValues.size(); j++) {
                    ret[j] = objectValues.valueAt(j);
                }
                result.payloads[i] = ret;
                ppp = true;
            }
        }
        result.setHasPayloads(ppp);
        // With no row filled, the array is dropped entirely and hasPayloads stays false, so slice,
        // subset, removeDocs and getItem skip payloads.
        if (!ppp) {
            result.payloads = null;
        }
        return result;
    }

    /**
     * Variant used by the rebuilding methods: indexId and recallMask come from the request,
     * secondaryIds holds each item's sort rank, and slotIds stays null. strategyMasks keeps its
     * empty default, and start, totalCount, extras, boost and filter lists all start unset.
     */
    public static CombinedResultList fromContext(SearchContext context, List<CombineDocInfo> combineDocInfos) {
        CombinedResultList result = new CombinedResultList();
        result.setSize(combineDocInfos.size());
        result.payloadBytes = new SparseArray[combineDocInfos.size()];
        result.scores = new double[combineDocInfos.size()];
        result.features = new double[combineDocInfos.size()][];
        // 没有slotIds
        result.docIds = new int[combineDocInfos.size()];
        result.secondaryIds = new int[combineDocInfos.size()];
        result.types = new int[combineDocInfos.size()];
        result.titles = new String[combineDocInfos.size()];
        result.urls = new String[combineDocInfos.size()];
        result.flags = new int[combineDocInfos.size()];
        // With a real index id, getItem reports this value as every item's secondary rank, so
        // items from different slots come back with the same rank.
        result.indexId = context.getSyntaxRequest().getIndexID();
        result.slotIds = null;
        result.recallMask = buildStrategyMask(context.getSyntaxRequest().getRecallStrategies());

        for (int i = 0; i < combineDocInfos.size(); i++) {
            CombineDocInfo docInfo = combineDocInfos.get(i);
            result.docIds[i] = docInfo.getDocId();
            result.secondaryIds[i] = docInfo.getSortRank();
            result.types[i] = docInfo.getFieldFlags();
            result.titles[i] = docInfo.getHitWords();
            result.urls[i] = docInfo.getKeys();
            result.flags[i] = docInfo.getFlags();
            result.scores[i] = docInfo.getScore();
            result.features[i] = docInfo.getWeightValues();
            result.payloadBytes[i] = docInfo.getBytesValues();
        }

        // Long payloads are kept only when the request has a payload loader, regardless of whether
        // the items carry long values.
        if (context.getSyntaxRequest().getPayloadLoader() != null) {
            result.setHasLongPayloads(true);
            result.longPayloads = new SparseArray[combineDocInfos.size()];
            for (int i = 0; i < combineDocInfos.size(); i++) {
                CombineDocInfo docInfo = combineDocInfos.get(i);
                result.longPayloads[i] = docInfo.getLongValues();
            }
        }
        result.payloads = new Object[combineDocInfos.size()][];
        boolean ppp = false;
        for (int i = 0; i < combineDocInfos.size(); i++) {
            CombineDocInfo docInfo = combineDocInfos.get(i);
            SparseArray<Object> objectValues = docInfo.getObjectValues();
            if (objectValues != null && objectValues.size() > 0) {
                Object[] ret = new Object[objectValues.size()];
                for (int j = 0; j < objectValues.size(); j++) {
                    ret[j] = objectValues.valueAt(j);
                }
                result.payloads[i] = ret;
                ppp = true;
            }
        }

        result.setHasPayloads(ppp);
        if (!ppp) {
            result.payloads = null;
        }
        return result;
    }

    /**
     * Same as fromContext; the boost list is stored by reference, not copied.
     */
    public static CombinedResultList fromContextWithBoost(SearchContext context, List<CombineDocInfo> combineDocInfos,
                                                          List<CombineDocInfo> boostResults) {
        CombinedResultList combinedResultList = CombinedResultList.fromContext(context, combineDocInfos);
        combinedResultList.boostResults = boostResults;
        return combinedResultList;
    }

    /**
     * Same as fromContext, then attaches the boost list, the query result and the filter results
     * by reference; subset passes these three on, slice does not.
     */
    public static CombinedResultList fromContextFull(SearchContext context, List<CombineDocInfo> combineDocInfos,
                                                     List<CombineDocInfo> boostResults,
                                                     GroundTruthResultList query, List<CombineDocInfo> filterResults) {
        CombinedResultList combinedResultList = CombinedResultList.fromContext(context, combineDocInfos);
        combinedResultList.boostResults = boostResults;
        combinedResultList.query = query;
        combinedResultList.filterResults = filterResults;
        return combinedResultList;
    }

    /**
     * Exclusive end in the overall ranking; for example start 20 and size 10 give 30.
     */
    public int end() {
        return start + size;
    }

    public byte getRecallMask() {
        return this.recallMask;
    }

    public double[] getScores() {
        return scores;
    }

    public int getSize() {
        return size;
    }

    public SparseArray<Long>[] getLongPayloads() {
        return longPayloads;
    }

    public int[] getTypes() {
        return types;
    }

    public String[] getTitles() {
        return titles;
    }

    public int[] getSecondaryIds() {
        return secondaryIds;
    }

    public int getIndexId() {
        return indexId;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public int getStart() {
        return start;
    }

    public Map<String, JSONObject> getExtras() {
        return extras;
    }

    /**
     * start and end are positions in this list, with end exclusive. The new list's start is offset
     * by this list's start, so end() still points into the overall ranking. Arrays.copyOfRange
     * throws if start is negative or greater than end, and pads with zeros or nulls past the array
     * end. secondaryIds, features and boost results are not carried over.
     */
    public CombinedResultList slice(int start, int end) {
        CombinedResultList result = new CombinedResultList();
        result.setDocIds(Arrays.copyOfRange(this.docIds, start, end));
        result.setScores(Arrays.copyOfRange(this.scores, start, end));
        result.setHasPayloads(this.hasPayloads);
        // The payload rows are shared with this list, since copyOfRange copies only the outer
        // array.
        if (hasPayloads) {
            result.setPayloads(Arrays.copyOfRange(this.payloads, start, end));
        }
        result.setHasLongPayloads(hasLongPayloads);
        if (hasLongPayloads) {
            result.setLongPayloads(Arrays.copyOfRange(this.longPayloads, start, end));
        }
        result.setHasExtras(this.hasExtras);
        if (hasExtras) {
            // addExtras gives the slice its own HashMap but the same JSONObject values.
            result.addExtras(this.extras);
        }
        result.setTypes(Arrays.copyOfRange(this.types, start, end));
        result.setTitles(Arrays.copyOfRange(this.titles, start, end));
        result.setUrls(Arrays.copyOfRange(this.urls, start, end));
        result.setFlags(Arrays.copyOfRange(this.flags, start, end));
        if (payloadBytes != null) {
            result.setPayloadBytes(Arrays.copyOfRange(this.payloadBytes, start, end));
        }
        result.setTotalCount(this.totalCount);
        // Size follows the arguments even when copyOfRange padded past the array end, so padded
        // slots read back as zeros and nulls.
        result.setSize(end - start);
        // For example a list with start 20 sliced as slice(5, 10) gets start 25 and size 5, so
        // end() is 30.
        result.setStart(this.start + start);
        result.indexId = indexId;
        result.recallMask = recallMask;
        // The mask array is shared, not copied; query, filter results and extraFlag are not set on
        // the slice.
        result.strategyMasks = strategyMasks;
        if (this.slotIds != null) {
            result.slotIds = Arrays.copyOfRange(this.slotIds, start, end);
        }
        return result;
    }

    public boolean hasPayloadsFlag() {
        return this.hasPayloads;
    }

    public boolean hasExtrasFlag() {
        return this.hasExtras;
    }

    /**
     * Turns both lists into fresh items, this list first and then another, and rebuilds through
     * fromContext. The result therefore takes indexId and recallMask from the context, has no
     * slotIds, and loses start, totalCount, extras, boost, query and filter data.
     */
    public CombinedResultList concat(SearchContext context, CombinedResultList another) {
        Iterator<CombineDocInfo> iterator = this.iterator();
        Iterator<CombineDocInfo> iterator1 = another.iterator();
        List<CombineDocInfo> combineDocInfos = new ArrayList<>();
        List<CombineDocInfo> temp = new ArrayList<>();
        while (iterator.hasNext()) {
            combineDocInfos.add(iterator.next());
        }
        while (iterator1.hasNext()) {
            temp.add(iterator1.next());
        }
        combineDocInfos.addAll(temp);
        return CombinedResultList.fromContext(context, combineDocInfos);
    }

    /**
     * Deduplicates on effective rank. Each record is put at the front, so records come out
     * reversed, and a clash removes every earlier holder of that rank. For example existing ranks
     * [5, 7] with records [7, 9] give [9, 7 from the records, 5].
     */
    public CombinedResultList prependUnique(SearchContext context, List<CombineDocInfo> records) {
        if (records == null || records.isEmpty()) {
            return this;
        }

        Iterator<CombineDocInfo> iterator = this.iterator();
        List<CombineDocInfo> combineDocInfos = new ArrayList<>();
        Set<Integer> uniqueKeys = new HashSet<>();
        while (iterator.hasNext()) {
            CombineDocInfo next = iterator.next();
            uniqueKeys.add(next.getEffectiveRank());
            combineDocInfos.add(next);
        }

        for (CombineDocInfo record : records) {
            boolean uniqueKey = uniqueKeys.add(record.getEffectiveRank());
            if (!uniqueKey) {
                // 去重
                combineDocInfos.removeIf(combineDocInfo ->
                        combineDocInfo.getEffectiveRank() == record.getEffectiveRank()
                );
            }
            combineDocInfos.add(0, record);
        }
        return CombinedResultList.fromContext(context, combineDocInfos);
    }

    /**
     * Like prependUnique but keyed on secondary rank, sort rank and doc id together. Items rebuilt
     * by getItem carry a sort rank only when secondaryIds matched size, and their secondary rank
     * is indexId whenever it is not -1.
     */
    public CombinedResultList prependMerged(SearchContext context, List<CombineDocInfo> records) {
        if (records == null || records.isEmpty()) {
            return this;
        }

        Iterator<CombineDocInfo> iterator = this.iterator();
        List<CombineDocInfo> combineDocInfos = new ArrayList<>();
        Set<Triple<Integer, Integer, Integer>> uniqueKeys = new HashSet<>();
        while (iterator.hasNext()) {
            CombineDocInfo next = iterator.next();
            uniqueKeys.add(new Triple<>(next.getSecondaryRank(), next.getSortRank(), next.getDocId()));
            combineDocInfos.add(next);
        }

        for (CombineDocInfo record : records) {
            // A false return means an earlier item or earlier record has the same key; only the
            // first such item in list order is removed.
            boolean uniqueKey = uniqueKeys.add(
                    new Triple<>(record.getSecondaryRank(), record.getSortRank(), record.getDocId()));
            if (!uniqueKey) {
                // 去重,但是需要对flag 合并
                Iterator<CombineDocInfo> iterator1 = combineDocInfos.iterator();
                while (iterator1.hasNext()) {
                    CombineDocInfo combineDocInfo = iterator1.next();
                    if (combineDocInfo.getSecondaryRank() == record.getSecondaryRank() &&
                            combineDocInfo.getSortRank() == record.getSortRank() &&
                            combineDocInfo.getDocId() == record.getDocId()) {
                        // OR-combines the flags, for example 0b01 on the existing item and 0b10 on
                        // the record give 0b11. The result is passed to record.withFlags before
                        // the match is removed.
                        int flags = record.getFlags();
                        record.withFlags(flags | combineDocInfo.getFlags());
                        iterator1.remove();
                        break;
                    }
                }
            }
            combineDocInfos.add(0, record);
        }
        return CombinedResultList.fromContext(context, combineDocInfos);
    }

    /**
     * Compacts in place: surviving documents slide forward, keeping their order, and the main
     * arrays are then cut to the survivor count. Null or empty input, or an empty list, returns
     * with nothing changed.
     */
    public void removeDocs(int[] deletedDocIds) {
        if (deletedDocIds == null || deletedDocIds.length == 0) {
            if (DmpLog.isApkInDebug()) {
                DmpLog.debug("CombinedResultList", "deletedDocIds is empty");
            }
            return;
        }

        if (docIds == null || docIds.length == 0) {
            if (DmpLog.isApkInDebug()) {
                DmpLog.debug("CombinedResultList", "origin mDocIDs is empty");
            }
            return;
        }
        int oriLength = docIds.length;
        int deletedLength = deletedDocIds.length;
        DmpLog.debug("CombinedResultList", "oriLength = " + oriLength + " , removeLength = " + deletedLength);

        // Boxed into a set so each membership test is a hash lookup rather than a scan of
        // deletedDocIds.
        Set<Integer> map = Arrays.stream(deletedDocIds)
                .boxed()
                .collect(Collectors.toSet());

        // 将保留的文档依次前移压缩
        boolean removeHeader = true;
        // Write position of the last kept document; it stays -1 when everything is removed, and
        // the copies below then become empty.
        int typeIndex = -1;
        int startIndex = 0;
        for (int i = 0; i < oriLength; i++) {
            int docId = docIds[i];
            if (!map.contains(docId)) {
                if (removeHeader) {
                    startIndex = i;
                    removeHeader = false;
                }

                typeIndex++;
                // Equal indices mean nothing before i was removed yet, so the slot is already in
                // place and is not copied.
                if (typeIndex == i) {
                    if (DmpLog.isApkInDebug()) {
                        DmpLog.debug("CombinedResultList", "remove the doc of the position is same");
                    }
                } else {
                    // For example docIds [4, 8, 9, 2] with 4 and 9 deleted: 8 moves to 0 and 2
                    // moves to 1, giving [8, 2], startIndex 1, size 2 and totalCount lowered by 2.
                    docIds[typeIndex] = docIds[i];
                    scores[typeIndex] = scores[i];
                    if (hasPayloads) {
                        payloads[typeIndex] = payloads[i];
                    }
                    if (hasLongPayloads) {
                        longPayloads[typeIndex] = longPayloads[i];
                    }
                    types[typeIndex] = types[i];
                    titles[typeIndex] = titles[i];
                    urls[typeIndex] = urls[i];
                    flags[typeIndex] = flags[i];
                    if (payloadBytes != null) {
                        payloadBytes[typeIndex] = payloadBytes[i];
                    }
                    if (slotIds != null) {
                        slotIds[typeIndex] = slotIds[i];
                    }
                    // slotIds and features are compacted but not truncated below, so they keep
                    // their old length; getItem reads them only up to size.
                    if (features != null) {
                        features[typeIndex] = features[i];
                    }
                }
            }
        }

        // secondaryIds is neither moved nor cut, so after any removal its length no longer equals
        // size and getItem stops using it.
        docIds = Arrays.copyOfRange(docIds, 0, typeIndex + 1);
        scores = Arrays.copyOfRange(scores, 0, typeIndex + 1);
        if (hasPayloads) {
            payloads = Arrays.copyOfRange(payloads, 0, typeIndex + 1);
        }
        if (hasLongPayloads) {
            longPayloads = Arrays.copyOfRange(longPayloads, 0, typeIndex + 1);
        }
        types = Arrays.copyOfRange(types, 0, typeIndex + 1);
        titles = Arrays.copyOfRange(titles, 0, typeIndex + 1);
        urls = Arrays.copyOfRange(urls, 0, typeIndex + 1);
        flags = Arrays.copyOfRange(flags, 0, typeIndex + 1);
        if (payloadBytes != null) {
            payloadBytes = Arrays.copyOfRange(payloadBytes, 0, typeIndex + 1);
        }

        size = docIds.length;
        // Counts only the documents actually found and dropped, not the length of deletedDocIds.
        totalCount -= oriLength - docIds.length;
        // Only leading removals move start: in the example above, the first document was removed,
        // so start grows by 1.
        start += startIndex;
    }

    /**
     * Picks the given indices in the given order, so duplicates and reordering are kept; every
     * index must be valid for the arrays. Null or empty input returns this list itself rather than
     * an empty one.
     */
    public CombinedResultList subset(int[] selectedIndices) {
        if (selectedIndices == null || selectedIndices.length == 0) {
            return this;
        }

        int subCount = selectedIndices.length;
        CombinedResultList result = new CombinedResultList();

        copyMainFields(result, selectedIndices, subCount);
        copyPayloads(result, selectedIndices, subCount);
        copyLongPayloads(result, selectedIndices, subCount);
        copyPayloadBytes(result, selectedIndices, subCount);
        copySlotIds(result, selectedIndices, subCount);
        copyFeatures(result, selectedIndices, subCount);
        copyMeta(result, subCount);

        return result;
    }

    public CombinedResultList setUrls(String[] urls) {
        this.urls = urls;
        return this;
    }

    public CombinedResultList setDocIds(int[] ids) {
        this.docIds = ids;
        return this;
    }

    /**
     * Sets hasPayloads when given an array but never clears it on null.
     */
    public CombinedResultList setPayloads(Object[][] payloads) {
        if (payloads != null) {
            this.hasPayloads = true;
        }
        this.payloads = payloads;
        return this;
    }

    public CombinedResultList setScores(double[] scores) {
        this.scores = scores;
        return this;
    }

    public CombinedResultList setHasPayloads(boolean hasPayloads) {
        this.hasPayloads = hasPayloads;
        return this;
    }

    public CombinedResultList setHasLongPayloads(boolean hasPayloads) {
        this.hasLongPayloads = hasPayloads;
        return this;
    }

    /**
     * The map passed in must be non-null, since HashMap.putAll rejects null; later keys overwrite
     * earlier ones.
     */
    public CombinedResultList addExtras(Map<String, JSONObject> extras) {
        if (this.extras == null) {
            this.extras = new HashMap<>();
        }
        this.hasExtras = true;
        this.extras.putAll(extras);
        return this;
    }

    public CombinedResultList setExtraFlag(boolean extra) {
        this.extraFlag = extra;
        return this;
    }

    /**
     * Each record is inserted at position 0, so records come out reversed: records [a, b] give [b,
     * a, then the existing items]. Unlike the other prepend methods, it removes no duplicates.
     */
    public CombinedResultList prepend(SearchContext context, List<CombineDocInfo> records) {
        if (records == null || records.isEmpty()) {
            return this;
        }

        Iterator<CombineDocInfo> iterator = this.iterator();
        List<CombineDocInfo> combineDocInfos = new ArrayList<>();
        while (iterator.hasNext()) {
            CombineDocInfo next = iterator.next();
            combineDocInfos.add(next);
        }

        for (CombineDocInfo each : records) {
            combineDocInfos.add(0, each);
        }
        return CombinedResultList.fromContext(context, combineDocInfos);
    }

    public CombinedResultList setHasExtras(boolean extras) {
        this.hasExtras = extras;
        return this;
    }

    public final void copyMainFields(CombinedResultList result, int[] selectedIndices, int subCount) {
        int[] subDocIds = new int[subCount];
        // Applies the same length check as getItem, so a stale secondaryIds, such as one left by
        // removeDocs, is dropped from the subset.
        int[] subSecondaryIds = (this.secondaryIds != null && this.secondaryIds.length == this.size)
                ? new int[subCount] : null;
        double[] subScores = new double[subCount];
        int[] subTypes = new int[subCount];
        String[] subTitles = new String[subCount];
        String[] subUrls = new String[subCount];
        int[] subFlags = new int[subCount];

        for (int j = 0; j < subCount; j++) {
            int idx = selectedIndices[j];
            subDocIds[j] = docIds[idx];
            if (subSecondaryIds != null) {
                subSecondaryIds[j] = secondaryIds[idx];
            }
            subScores[j] = scores[idx];
            subTypes[j] = types[idx];
            subTitles[j] = titles[idx];
            subUrls[j] = urls[idx];
            subFlags[j] = flags[idx];
        }

        result.setDocIds(subDocIds);
        if (subSecondaryIds != null) {
            result.setSecondaryIds(subSecondaryIds);
        }
        result.setScores(subScores);
        result.setTypes(subTypes);
        result.setTitles(subTitles);
        result.setUrls(subUrls);
        result.setFlags(subFlags);
    }

    public CombinedResultList setPayloadBytes(SparseArray<byte[]>[] payloadBytes) {
        this.payloadBytes = payloadBytes;
        return this;
    }

    /**
     * The flag is copied even when payloads is null, and the selected rows are shared, not copied.
     */
    public final void copyPayloads(CombinedResultList result, int[] selectedIndices, int subCount) {
        result.setHasPayloads(hasPayloads);
        if (hasPayloads && payloads != null) {
            Object[][] subPayloads = new Object[subCount][];
            for (int j = 0; j < subCount; j++) {
                subPayloads[j] = payloads[selectedIndices[j]];
            }
            result.setPayloads(subPayloads);
        }
    }

    public CombinedResultList setSize(int size) {
        this.size = size;
        return this;
    }

    /**
     * start is copied unchanged, unlike slice which offsets it, and boost, query, filter results
     * and strategyMasks are shared by reference.
     */
    public final void copyMeta(CombinedResultList result, int subCount) {
        result.setHasExtras(hasExtras);
        if (hasExtras) {
            result.addExtras(extras);
        }
        result.setTotalCount(totalCount);
        result.setSize(subCount);
        result.setStart(start);
        result.boostResults = boostResults;
        result.query = query;
        result.filterResults = filterResults;
        result.recallMask = recallMask;
        result.strategyMasks = strategyMasks;
        result.setExtraFlag(extraFlag);
    }

    public CombinedResultList setLongPayloads(SparseArray<Long>[] longPayloads) {
        this.longPayloads = longPayloads;
        return this;
    }

    public final void copyPayloadBytes(CombinedResultList result, int[] selectedIndices, int subCount) {
        if (payloadBytes != null) {
            SparseArray<byte[]>[] subBytes = new SparseArray[subCount];
            for (int j = 0; j < subCount; j++) {
                subBytes[j] = payloadBytes[selectedIndices[j]];
            }
            result.setPayloadBytes(subBytes);
        }
    }

    public final void copyLongPayloads(CombinedResultList result, int[] selectedIndices, int subCount) {
        result.setHasLongPayloads(hasLongPayloads);
        if (hasLongPayloads && longPayloads != null) {
            SparseArray<Long>[] subLong = new SparseArray[subCount];
            for (int j = 0; j < subCount; j++) {
                subLong[j] = longPayloads[selectedIndices[j]];
            }
            result.setLongPayloads(subLong);
        }
    }

    public CombinedResultList setTypes(int[] types) {
        this.types = types;
        return this;
    }

    public CombinedResultList setTitles(String[] titles) {
        this.titles = titles;
        return this;
    }

    public final void copySlotIds(CombinedResultList result, int[] selectedIndices, int subCount) {
        // indexId travels with the slot ids because getItem needs both to pick the secondary rank
        // and the payload mask.
        result.indexId = indexId;
        if (slotIds != null) {
            int[] subSlotIds = new int[subCount];
            for (int j = 0; j < subCount; j++) {
                subSlotIds[j] = slotIds[selectedIndices[j]];
            }
            result.slotIds = subSlotIds;
        }
    }

    public CombinedResultList setSecondaryIds(int[] ids) {
        this.secondaryIds = ids;
        return this;
    }

    /**
     * Rows are shared with this list; only the outer array is new.
     */
    public final void copyFeatures(CombinedResultList result, int[] selectedIndices, int subCount) {
        if (features != null) {
            result.features = new double[subCount][];
            for (int j = 0; j < subCount; j++) {
                result.features[j] = features[selectedIndices[j]];
            }
        }
    }

    public CombinedResultList setTotalCount(int count) {
        this.totalCount = count;
        return this;
    }

    public CombinedResultList setFlags(int[] flags) {
        this.flags = flags;
        return this;
    }

    /**
     * Returns void, unlike the other setters, so it cannot be chained.
     */
    public void setStart(int start) {
        this.start = start;
    }

    /**
     * Builds a new CombineDocInfo on each call, so changing the result does not change these
     * arrays. Only the upper bound is checked; a negative index hits the array bounds check.
     */
    public CombineDocInfo getItem(int index) {
        if (index >= this.size) {
            return null;
        }
        CombineDocInfo ret = new CombineDocInfo().withDocId(this.docIds[index])
                .withFieldFlags(this.types[index])
                .withScore(this.scores[index])
                .withBytesValues(this.payloadBytes[index])
                .withLongValues(hasLongPayloads ? this.longPayloads[index] : new SparseArray<Long>())
                .withFieldFlags(this.types[index])
                .withHitWords(this.titles[index])
                .withKeys(this.urls[index])
                .withFlags(this.flags[index])
                .withSecondaryRank(this.indexId == -1 ? this.slotIds[index] : this.indexId);
        if (this.features != null) {
            ret.withWeights(features[index]);
        }
        if (this.secondaryIds != null && this.secondaryIds.length == this.size) {
            ret.withSortRank(this.secondaryIds[index]);
        }
        if (hasPayloads) {
            Object[] vals = payloads[index];
            // The fromContext layout: keys come from the type masked with recallMask, for example
            // type 0b1011 with mask 0b0011 leaves 0b0011.
            if (slotIds == null && vals != null) {
                ArrayList<Short> setBits =
                        BitArrayUtils.getSetBitShorts((byte)(types[index] & recallMask));
                SparseArray<Object> payload = new SparseArray<>();
                for (int j = 0; j < vals.length; j++) {
                    // A value with no masked type bit left (no type, or one above 7) keeps -1, the
                    // key CombineDocInfo gives an extend of no type.
                    payload.put(j < setBits.size() ? setBits.get(j) : -1, vals[j]);
                }
                ret.withObjectValues(payload);
            } else if (vals != null && vals.length > 0) {
                int slotIndex = slotIds[index];
                // 有 indexId 时使用 recallMask，否则按 slot 取策略掩码
                byte mask = (indexId != -1) ? recallMask : strategyMasks.get(slotIndex);
                int maskedType = types[index] & mask;
                ArrayList<Short> setBits =
                        BitArrayUtils.getSetBitShorts((byte)maskedType);

                SparseArray<Object> payload = new SparseArray<>();
                for (int j = 0; j < vals.length; j++) {
                    // Pairs the j-th value with the j-th entry of setBits, the same order
                    // fromItems and fromContext used when they dropped the keys.
                    payload.put(setBits.get(j), vals[j]);
                }
                ret.withObjectValues(payload);
            }
        }
        return ret;
    }

    public String[] getUrls() {
        return urls;
    }

    public int[] getDocIds() {
        return docIds;
    }

    /**
     * Reads through getItem, so each step builds a new item and reflects the arrays at that
     * moment; remove is not overridden.
     */
    @Override
    public Iterator<CombineDocInfo> iterator() {
        return new Iterator<CombineDocInfo>() {
            // Index of the item last returned; -1 before the first call to next.
            public int index = -1;

            @Override
            public boolean hasNext() {
                return index < sizeOf(CombinedResultList.this) - 1;
            }

            @Override
            public CombineDocInfo next() {
                // Once past the last item, next returns null from getItem instead of throwing.
                return getItem(++index);
            }
        };
    }
}
