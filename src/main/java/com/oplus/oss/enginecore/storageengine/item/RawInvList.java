/*
 * Walks one term's posting list as a forward-only cursor over sections, loading one section's
 * bytes at a time into data through InvListTableAdapter. byteOffset points at the current record
 * and docId holds the id before it, so the current id is docId plus the record's delta.
 * pendingDocDelta caches a peeked delta, and when the shared DocInfo has a sequence it supplies
 * the id instead. Callers position the cursor with moveToFirst, moveToNext or skipTo before
 * calling decodeCurrent, which fills and returns the same DocInfo each time. toResultList drains
 * the whole list into parallel result arrays.
 */
package com.oplus.oss.enginecore.storageengine.item;

import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.config.ConfigManager;
import com.oplus.oss.config.IndexConfig;
import com.oplus.oss.config.index.ScoreFieldConfig;
import com.oplus.oss.config.index.SearchFieldConfig;
import com.oplus.oss.enginecore.base.BytesRef;
import com.oplus.oss.enginecore.base.BytesRefCursor;
import com.oplus.oss.enginecore.base.ChunkRecord;
import com.oplus.oss.enginecore.base.IndexReader;
import com.oplus.oss.enginecore.exception.InternalSearchException;
import com.oplus.oss.enginecore.searchengine.explainvalue.ResultList;
import com.oplus.oss.enginecore.searchengine.mergeengine.MergeTreeNode;
import com.oplus.oss.enginecore.searchengine.mergeengine.RootMergeTree;
import com.oplus.oss.enginecore.searchengine.scorer.TermIdPostings;
import com.oplus.oss.enginecore.searchengine.utils.HitTermBitUtils;
import com.oplus.oss.enginecore.storageengine.adapter.InvListTableAdapter;
import com.oplus.oss.enginecore.storageengine.utils.ByteArrayCodec;
import com.oplus.oss.enginecore.storageengine.utils.VarIntCodec;

import java.util.List;

/**
 * 原始倒排表，保存 invListBytes 及其解码过程的相关数据。
 *
 *  <pre>
 * Format:
 * | deltaDocId(VInt) | Freq(VInt) | [PosByteLen(VInt) | PosBytes] | Data1(8 bytes) | ... | Data n(8 bytes) |
 * | deltaDocId(VInt) | Freq(VInt) | [PosByteLen(VInt) | PosBytes] | Data1(8 bytes) | ... | Data n(8 bytes) |
 * ...
 * | deltaDocId(VInt) | Freq(VInt) | [PosByteLen(VInt) | PosBytes] | Data1(8 bytes) | ... | Data n(8 bytes) |
 *
 * PosBytes: 仅在字段使用位置信息时存在
 * </pre>
 */
public class RawInvList implements ChunkRecord {
    /**
     * 当前section已读取的文档数
     */
    public int docCounter;

    /**
     * 上一个文档的docId，当前文档docId由其加上delta得到
     */
    public int docId;

    /**
     * 当前倒排表的section-list的索引
     */
    public int sectionIndex;

    /**
     * 当前倒排表的section对应的数组的下标索引值
     */
    public int byteOffset = -1;

    /**
     * 延迟计算的docId增量，-1表示尚未读取
     */
    public int pendingDocDelta = -1;

    /**
     * 索引Id
     */
    public final int indexId;

    /**
     * 词Term
     */
    public final String term;

    /**
     * 字段
     */
    public final short field;

    /**
     * 当前词term的总文档数
     */
    public final int totalDocs;

    /**
     * 该词的所有字节流对应的section列表（docId, start, end, address）
     */
    public final List<InvListSection> sections;

    /**
     * 该词对应的倒排表内容
     */
    public byte[] data;

    /**
     * 当前倒排表项的实例对象
     */
    public final DocInfo currentItem;

    /**
     * 是否使用位置信息
     */
    public final boolean usePosition;

    /**
     * 位置信息相关缓冲区
     */
    public BytesRef positionBuffer;

    /**
     * 位置信息读游标
     */
    public BytesRefCursor positionReader;

    /**
     * 分数字段相关的字节长度，单位：字节
     */
    public final int scoreStride;

    /**
     * 分数字段列表
     */
    public final short[] scoreFields;

    /**
     * 第一个分数字段信息
     */
    public final short firstScoreField;

    public RawInvList(int indexId, String term, short field, int totalDocs, byte[] sectionBytes, byte[] data) {
        this.indexId = indexId;
        this.term = term;
        this.field = field;
        this.totalDocs = totalDocs;
        this.sections = InvListSection.parse(sectionBytes);
        this.data = data;
        this.currentItem = new DocInfo();

        // Whether positions are used and how many score fields exist are fixed here, and they
        // decide how every record is stepped over and decoded.
        IndexConfig indexConfig = ConfigManager.getInstance().getIndexConfig(indexId);
        SearchFieldConfig fieldConfig = (SearchFieldConfig) indexConfig.getFieldConfig(field);
        if (fieldConfig.usePosition()) {
            usePosition = true;
            positionBuffer = new BytesRef();
            positionReader = new BytesRefCursor(positionBuffer);
        } else {
            usePosition = false;
        }

        List<ScoreFieldConfig> scoreFieldConfigs = indexConfig.getScoreFieldConfigs();
        int scoreFieldNum = scoreFieldConfigs.size();
        // Each score field takes one 8-byte slot per record, so with 3 score fields moveToNext
        // skips 24 bytes after the positions.
        scoreStride = scoreFieldNum * Long.BYTES;
        scoreFields = new short[scoreFieldNum];
        for (int i = 0; i < scoreFieldNum; ++i) {
            scoreFields[i] = (short)scoreFieldConfigs.get(i).getField();
        }
        firstScoreField = scoreFieldNum > 0 ? scoreFields[0] : (short)-1;
    }

    private int readVInt() {
        // The offset advances by the encoded size of the decoded value, not by a count of bytes
        // read.
        int temp = VarIntCodec.readVarInt(data, byteOffset);
        byteOffset += VarIntCodec.varIntSize(temp);
        return temp;
    }

    private boolean loadNextSection() {
        // Running past the last section marks the cursor exhausted, and because sectionIndex is
        // then above 0, currentDocId and nextDocId report Integer.MAX_VALUE.
        if (++sectionIndex >= sections.size()) {
            byteOffset = -1;
            return false;
        }
        return InvListTableAdapter.loadDocListByAddress(indexId, this, sections.get(sectionIndex).getAddress());
    }

    private boolean seekSection(int docId) {
        InvListSection section = sections.get(sectionIndex);
        // No reload is needed when data is loaded and the current section's end already reaches
        // the target.
        if (section != null &&
                docId <= section.getEnd() && data != null) {
            return true;
        }
        // Scans forward from the current section only and takes the first section whose end
        // reaches docId. Sections with an address are fetched by it, and the others through the
        // exact lookup. False means the target lies past every section.
        for (int i = sectionIndex; i < sections.size(); i++) {
            section = sections.get(i);
            if (docId <= section.getEnd()) {
                DmpLog.debug("RawInvList", "loadSection, section:" + section);

                sectionIndex = i;
                if (section.hasAddress()) {
                    return InvListTableAdapter.loadDocListByAddress(indexId, this, section.getAddress());
                } else {
                    return loadSection();
                }
            }
        }
        return false;
    }

    @Override
    public int currentDocId() {
        if (-1 == byteOffset) {
            // A byteOffset of -1 means either not started (sectionIndex 0, returns -1) or
            // exhausted (sectionIndex advanced, returns Integer.MAX_VALUE).
            return (sectionIndex > 0) ? Integer.MAX_VALUE : -1;
        }
        // The delta is only peeked, so repeated calls stay on the same record; moveToNext later
        // adds the cached value to docId and skips its bytes. With a sequence, segment count 120
        // and docId 100 give a delta of 20.
        if (-1 == pendingDocDelta) {
            // 尚未计算当前文档的delta
            if (currentItem.hasSequence()) {
                pendingDocDelta = currentItem.getSegmentCount() - docId;
            } else {
                pendingDocDelta = VarIntCodec.readVarInt(data, byteOffset);
            }
        }
        return docId + pendingDocDelta;
    }

    @Override
    public IndexReader decodeCurrent() {
        if (-1 == byteOffset) {
            return null;
        }

        if (currentItem.hasSequence()) {
            return currentItem;
        }

        // Decoding reads ahead and then restores this offset, so the cursor never moves here; only
        // moveToNext advances it.
        int oldOffset = byteOffset;

        // The absolute id is the stored delta added to the previous document's id.
        int docId = this.docId + readVInt();
        int freq = readVInt();

        if (usePosition) {
            int posByteLen = readVInt();
            // A field with positions must store a non-empty position block, so a zero length
            // aborts with code 38.
            if (posByteLen == 0) {
                throw new InternalSearchException("use position, but position byte Length is 0", 38);
            }
            positionBuffer.setRange(data, byteOffset, posByteLen);
            positionReader.setBytesRef(positionBuffer);
            byteOffset += posByteLen;
        }

        short[] scoreFields = this.scoreFields;
        int scoreFieldNum = scoreFields.length;
        // A fresh array per call holds one unsigned 8-byte value per score field, in configuration
        // order.
        long[] scores = new long[this.scoreFields.length];
        for (int i = 0; i < scoreFieldNum; ++i) {
            scores[i] = ByteArrayCodec.readUnsignedLong(data, byteOffset, Long.BYTES);
            byteOffset += Long.BYTES;
        }

        byteOffset = oldOffset;
        // currentItem is a single reused instance, so a reader returned earlier is overwritten by
        // this call.
        currentItem.reset(oldOffset, docId, freq, positionReader, scores, firstScoreField);
        return currentItem;
    }

    @Override
    public int nextDocId() {
        if (!moveToNext()) {
            // Failure gives -1 if the list never started and Integer.MAX_VALUE once it is
            // exhausted.
            return (sectionIndex > 0) ? Integer.MAX_VALUE : -1;
        }
        return currentDocId();
    }

    @Override
    public short getField() {
        return this.field;
    }

    @Override
    public int getLength() {
        return totalDocs;
    }

    @Override
    public String getTerm() {
        return term;
    }

    /**
     * 倒排表跳转，将当前倒排表跳转至目标
     * @param docId 目标跳转的文档Id
     * @return 第一个不小于目标文档Id的文档Id，若不存在则返回-1
     */
    @Override
    public int skipTo(int docId) {
        // An unstarted cursor is first moved onto its first record, while an exhausted one returns
        // -1 here.
        if (-1 == byteOffset) {
            if (!moveToNext()) {
                return -1;
            }
        }

        // Jumping to the covering section avoids walking earlier sections; the loop below then
        // scans records linearly.
        if (!seekSection(docId)) {
            return -1;
        }

        // For example, with ids 3, 8, 15 and target 9, moveToNext passes 3 and 8 and the loop
        // returns 15.
        do {
            int curDocid = currentDocId();
            if (curDocid >= docId) {
                return curDocid;
            }
        } while (moveToNext());

        return -1;
    }

    @Override
    public ResultList toResultList(RootMergeTree rootTree) {
        long st = System.currentTimeMillis();
        int invListLen = getLength();
        if (invListLen == 0) {
            DmpLog.info("RawInvList", "invList length is 0.");
            return null;
        }

        if (!moveToFirst()) {
            DmpLog.error("RawInvList", "invList move to first fail.");
            return null;
        }
        // The arrays are sized by totalDocs, the same count moveToNext uses to decide when the
        // list is exhausted.
        int docNum = getLength();
        IndexReader item = decodeCurrent();
        byte[] hitTermID;
        int termWidth;

        MergeTreeNode root = rootTree.getResultSet();
        // Without a merge result node there is no hit-term bitmap, and width 0 leaves matchedTerms
        // empty.
        if (root != null) {
            hitTermID = root.getEncodedBytes();
            if (hitTermID == null) {
                DmpLog.error("RawInvList", "root hitTermID is null.");
                return null;
            }
            termWidth = root.getBitWidth();
        } else {
            hitTermID = new byte[0];
            termWidth = 0;
        }

        int[] docIds = new int[docNum];
        byte[] matchedTerms = new byte[docNum * termWidth];
        double[] scores = null;
        long[] payloads = null;

        // Scores and payloads are allocated only when the tree has a scorer or data loader;
        // otherwise they stay null.
        if (rootTree.getScorer() != null) {
            scores = new double[docNum];
        }
        if (rootTree.getDataLoader() != null) {
            payloads = new long[docNum];
        }

        TermIdPostings hit = new TermIdPostings();
        DmpLog.info("RawInvList", "term node convert to result, before while cost["
                + (System.currentTimeMillis() - st) + "]");
        int i = 0;
        while (item != null) {
            // 计算分数
            if (scores != null) {
                // Every document uses the same root bitmap, and one TermIdPostings wrapper is
                // reused by swapping its delegate.
                hit.setTermBytes(hitTermID);
                hit.setDelegate(item);
                scores[i] = rootTree.getScorer().scoreSingleDoc(hit);
            }
            // 填充数据
            if (payloads != null) {
                payloads[i] = rootTree.getDataLoader().getPayload(item);
            }
            // 填充多词位图
            HitTermBitUtils.copyBytesInto(hitTermID, matchedTerms, i, termWidth);
            // 记录DocId
            docIds[i] = item.getSegmentCount();
            item = nextItem();
            i++;
        }
        DmpLog.info("RawInvList", "term node convert to result, cost["
                + (System.currentTimeMillis() - st) + "]");
        return ResultList.createFromRaw(docNum, docIds, matchedTerms, termWidth)
                .withScores(scores).withPayloads(payloads);
    }

    /**
     * 调用存储引擎接口读取数据
     * @return 查询是否成功
     */
    public boolean loadSection() {
        // Uses the adapter's exact lookup instead of an address, as the first section never has
        // one.
        return InvListTableAdapter.loadExactDocList(indexId, this);
    }

    @Override
    public boolean moveToFirst() {
        // At the first record of section 0 nothing is reloaded; otherwise the cursor rewinds and
        // refetches section 0.
        if (byteOffset == 0 && sectionIndex == 0) {
            return true;
        }
        sectionIndex = 0;
        byteOffset = 0;
        return loadSection();
    }

    @Override
    public boolean moveToNext() {
        // With sectionIndex 0 the list was never started, so the record at offset 0 becomes
        // current and counts as read; otherwise the list is exhausted.
        if (-1 == byteOffset) {
            if (sectionIndex == 0) {
                byteOffset = 0;
                ++docCounter;
                return loadSection();
            } else {
                return false;
            }
        }

        // 已读完全部文档
        if (sectionIndex * 50000 + docCounter >= totalDocs) {
            byteOffset = -1;
            ++sectionIndex;
            return false;
        }

        // useDelta records that docId moved without reading the delta bytes, so they are skipped
        // below; readVInt has already consumed them.
        boolean useDelta = false;
        if (-1 != pendingDocDelta) {
            docId += pendingDocDelta;
            pendingDocDelta = -1;
            useDelta = true;
        } else if (!currentItem.hasSequence()) {
            docId += readVInt();
        } else {
            docId = currentItem.getSegmentCount();
            useDelta = true;
        }

        currentItem.clearSequence();
        if (useDelta) {
            byteOffset = VarIntCodec.skipVarInt(data, byteOffset);
        }
        // Skips freq, then the position block and the score slots, which leaves byteOffset at the
        // next record's delta.
        byteOffset = VarIntCodec.skipVarInt(data, byteOffset);
        if (usePosition) {
            int posByteLen = readVInt();
            if (posByteLen == 0) {
                throw new InternalSearchException("use position, but position byte Length is 0", 38);
            }
            byteOffset += posByteLen;
        }
        byteOffset += scoreStride;
        ++docCounter;
        // Landing exactly at the end of data means the section is used up, so the next one is
        // loaded by its address.
        if (byteOffset == data.length) {
            return loadNextSection();
        }
        return true;
    }

    /**
     * 获取当前倒排表的字节数组
     * @return 倒排表原始字节数据
     */
    public byte[] getData() {
        // When nothing is loaded yet, this seeks by the current section's start so that the
        // covering section is fetched. The result is ignored, so data may still be null.
        if (data == null) {
            seekSection(sections.get(sectionIndex).getStart());
        }
        return data;
    }

    /**
     * 获取当前倒排表的section列表
     * @return section列表
     */
    public List<InvListSection> getSections() {
        return sections;
    }

    /**
     * 获取下一个倒排表项
     * @return 倒排表下一项，如果读取结束返回null
     */
    public IndexReader nextItem() {
        if (!moveToNext()) {
            return null;
        }
        return decodeCurrent();
    }

    public void setData(byte[] data) {
        this.data = data;
        docCounter = 0;
        pendingDocDelta = -1;
        currentItem.clearSequence();
        // A non-null buffer moves to its first record and counts it as read only if the cursor was
        // positioned; an unpositioned cursor stays at -1.
        if (data == null) {
            byteOffset = -1;
        } else if (-1 != byteOffset) {
            byteOffset = 0;
            ++docCounter;
        }
        // Deltas restart from the previous section's end, so if section 0 ends at 500, a delta of
        // 3 opens section 1 at document 503.
        if (0 == sectionIndex) {
            docId = 0;
        } else {
            docId = sections.get(sectionIndex - 1).getEnd();
        }
    }
}
