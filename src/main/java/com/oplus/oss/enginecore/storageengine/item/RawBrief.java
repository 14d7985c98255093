/*
 * Reads one stored field's values for many documents out of packed byte buffers, one section at a
 * time, both by random docID lookup and by forward iteration. The section list fixes which docID
 * ranges exist. docIds holds fixed-width records whose width depends on valueType, and values
 * (plus valueOffsets for indirect strings) holds the payload. Typed getters check valueType and
 * find the record through findDocIdPos, which first calls loadSection to bring in the section
 * covering the docID, then decode the bytes. Iteration uses cursor and sectionIndex, so lookups
 * and iteration share and move the same state.
 */
package com.oplus.oss.enginecore.storageengine.item;

import com.oplus.oss.common.exception.ArrayOutOfBoundsException;
import com.oplus.oss.common.exception.NotFoundException;
import com.oplus.oss.common.exception.UnsupportedTypeException;
import com.oplus.oss.common.utils.ArrayUtils;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.enginecore.base.RecordCursor;
import com.oplus.oss.enginecore.storageengine.adapter.BriefTableAdapter;
import com.oplus.oss.enginecore.storageengine.adapter.BriefWriter;
import com.oplus.oss.enginecore.storageengine.utils.ByteArrayCodec;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;

/**
 * valueType codes, as the getters read them: 0 inline string, 1 string via valueOffsets, 2
 * boolean, 3 byte, 4 short, 5 int, 6 long, 7 float, 8 double, 9 blob.
 */
public class RawBrief implements RecordCursor {
    /**
     * Parsed once from the section buffer; each section gives an inclusive docID range and,
     * optionally, an address to load its buffers from.
     */
    public final List<InvListSection> sections;
    public final byte valueType;
    public final int sourceId;
    public final short fieldId;
    /**
     * Byte offset of the current record in docIds, not a record index; -1 means iteration has not
     * started or has run out.
     */
    public int cursor = -1;
    /**
     * Index into sections of the section whose buffers are loaded; loadSection and advanceSection
     * both move it.
     */
    public int sectionIndex;
    /**
     * Lets checkData validate a section only once; advanceSection sets it again for each newly
     * loaded section.
     */
    public boolean needCheck = true;

    /**
     * Each record starts with a 4-byte docID, followed by a 3-byte offset and 2-byte length (type
     * 0), a 3-byte position in valueOffsets (type 1), a 3-byte offset and 3-byte length (type 9),
     * or nothing for numeric types.
     */
    public byte[] docIds;
    public byte[] valueOffsets;
    public byte[] values;

    public RawBrief(int sourceId, short fieldId, byte valueType, byte[] sectionBuffer, byte[] docIds, byte[] valueOffsets, byte[] values) {
        this.sourceId = sourceId;
        this.fieldId = fieldId;
        this.valueType = valueType;
        sections = InvListSection.parse(sectionBuffer);
        this.docIds = docIds;
        this.valueOffsets = valueOffsets;
        this.values = values;
    }

    /**
     * 设置正在使用的内存数据信息
     *
     * @param docIds       新的文档ID列表信息
     * @param valueOffsets 新的文档存储数据的偏移信息
     * @param values       新的文档存储数据
     */
    public void setBuffers(byte[] docIds, byte[] valueOffsets, byte[] values) {
        this.docIds = docIds;
        this.valueOffsets = valueOffsets;
        this.values = values;

        // Null buffers end iteration. An active cursor is rewound to the first record of the new
        // buffers, while an unstarted one stays -1 so moveToNext can still begin at 0.
        if (null == docIds) {
            cursor = -1;
        } else if (cursor != -1) {
            cursor = 0;
        }
    }

    @Override
    public int getCount() {
        if (-1 == cursor) {
            throw new ArrayOutOfBoundsException("invalid cursor", 3002);
        }

        // Returns the docID of the current record rather than a count, so it only works while the
        // cursor is on a record.
        return ByteArrayCodec.readUnsignedInt(docIds, cursor, 4);
    }

    public boolean checkData() {
        if (!needCheck) {
            return true;
        }
        // Cleared before the checks run, so a repeat call returns true even after a failed check,
        // until advanceSection sets the flag again.
        needCheck = false;
        int docIDInfoSize = BriefWriter.getDocIDInfoSize(valueType);
        int docCount = sections.get(sectionIndex).getDocId();
        // docIds must be non-empty, hold a whole number of records and contain exactly docCount
        // records.
        if (ArrayUtils.isEmptyBytes(docIds)
                || (docCount != (docIds.length / docIDInfoSize))
                || (0 != docIds.length % docIDInfoSize)) {
            DmpLog.error("RawBrief", "checkData mDocIDs.length:" + (null == docIds ? 0 : docIds.length) + ", docCount:" + docCount + ", cellSize:" + docIDInfoSize);
            return false;
        }

        switch (valueType) {
            case 0:
                // 每条记录：docID(4) + 偏移(3) + 长度(2)，偏移须首尾相接
                int start = 0;
                // Example: records with lengths 5 and 3 must carry offsets 0 and 5, and values
                // must then be exactly 8 bytes long.
                for (int pos = 0; pos < docIds.length; ) {
                    int off = ByteArrayCodec.readUnsignedInt(docIds, pos + 4, 3);
                    int len = ByteArrayCodec.readUnsignedInt(docIds, pos + 7, 2);
                    pos += 9;
                    if (start != off) {
                        DmpLog.error("RawBrief", "checkData start:" + start + ", offset:" + off);
                        return false;
                    }
                    start += len;
                }
                if (start != values.length) {
                    DmpLog.error("RawBrief", "checkData start:" + start + ", mValues.length:" + values.length);
                    return false;
                }
                break;

            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                // For fixed-width numbers, values must hold exactly docCount numbers of numSize
                // bytes each.
                int numSize = getNumberSize();
                if (ArrayUtils.isEmptyBytes(values)
                        || (docCount != (values.length / numSize))
                        || (0 != values.length % numSize)) {
                    DmpLog.error("RawBrief", "checkData mValues.length:" + values.length + ", docCount:" + docCount + ", numSize:" + numSize);
                    return false;
                }
                break;

            // String-by-offset and blob fields get no payload check beyond the record count above.
            case 1:
            case 9:
                break;

            default:
                DmpLog.error("RawBrief", "checkData error type:" + valueType);
                return false;
        }

        return true;
    }

    public final void checkDocIdPos(int docIDPos) throws NotFoundException {
        // A position of -1, which findDocIdPos returns when no section covers the docID, fails
        // here, and get turns the resulting NotFoundException into null.
        if (0 > docIDPos || docIDPos >= docIds.length) {
            throw new NotFoundException("error docIDPos[" + docIDPos + "] for type:" + valueType,
                    17002);
        }
    }

    /**
     * Each caller passes the record width its reader then decodes: 4 for numbers, 7 for indirect
     * strings, 9 for inline strings and 10 for blobs.
     */
    public final int findDocIdPos(int docID, int docIdPosHint) {
        if (!loadSection(docID)) {
            return -1;
        }

        return ByteArrayCodec.searchExact(
                docIds,
                docIdPosHint,
                docID,
                4);
    }

    public byte[] getBlob(int docID) throws NotFoundException {
        if (9 != valueType) {
            throw new UnsupportedTypeException("getBlob, current type:" + valueType,
                    9019);
        }

        return readBlob(findDocIdPos(docID, 10));
    }

    public final byte[] readBlob(int docIDPos) throws NotFoundException {
        checkDocIdPos(docIDPos);

        int offset = ByteArrayCodec.readUnsignedInt(docIds, docIDPos + 4, 3);
        // Blob records carry a 3-byte length, unlike the 2-byte length of inline strings, so a
        // blob may exceed 65535 bytes.
        int length = ByteArrayCodec.readUnsignedInt(docIds, docIDPos + 7, 3);

        return Arrays.copyOfRange(values, offset, offset + length);
    }

    public boolean getBoolean(int docID) throws NotFoundException {
        if (2 != valueType) {
            throw new UnsupportedTypeException("getBoolean, current type:" + valueType,
                    9020);
        }

        // Any nonzero stored value reads as true.
        return 0L != readNumber(docID);
    }

    @Override
    public Object get(int docID) {
        // Only a missing document becomes null; a field of unknown type still throws
        // UnsupportedTypeException from getValue.
        try {
            return getValue(docID);
        } catch (NotFoundException e) {
            return null;
        }
    }

    public short getShort(int docID) throws NotFoundException {
        if (4 != valueType) {
            throw new UnsupportedTypeException("getShort, current type:" + valueType,
                    9015);
        }

        return (short) readNumber(docID);
    }

    public byte[] getDocIds() {
        return docIds;
    }

    public double getDouble(int docID) throws NotFoundException {
        if (8 != valueType) {
            throw new UnsupportedTypeException("getDouble, current type:" + valueType,
                    9018);
        }

        // The 8 stored bytes are the raw bit pattern of the double.
        return Double.longBitsToDouble(readNumber(docID));
    }

    public byte getByte(int docID) throws NotFoundException {
        if (3 != valueType) {
            throw new UnsupportedTypeException("getByte, current type:" + valueType,
                    9014);
        }

        return (byte) readNumber(docID);
    }

    public String getString(int docID) throws NotFoundException {
        // Type 0 keeps offset and length in the record itself, while type 1 goes through
        // valueOffsets.
        if (0 == valueType) {
            return readStringAt(findDocIdPos(docID, 9));
        } else if (1 == valueType) {
            return readString(findDocIdPos(docID, 7));
        }

        throw new UnsupportedTypeException("getString, current type:" + valueType,
                9011);
    }

    public float getFloat(int docID) throws NotFoundException {
        if (7 != valueType) {
            throw new UnsupportedTypeException("getFloat, current type:" + valueType,
                    9017);
        }

        // The low 32 bits are the float's bit pattern.
        return Float.intBitsToFloat((int) readNumber(docID));
    }

    public List<InvListSection> getSections() {
        return sections;
    }

    public long getLong(int docID) throws NotFoundException {
        if (6 != valueType) {
            throw new UnsupportedTypeException("getLong, current type:" + valueType,
                    9016);
        }

        return readNumber(docID);
    }

    public final long readNumber(int docID) throws NotFoundException {
        return readNumberAt(findDocIdPos(docID, 4));
    }

    @Override
    public boolean moveToNext() {
        // Before the first call, the cursor starts at record 0, but only while still on the first
        // section with buffers present; after the last section it stays -1 and returns false.
        if (-1 == cursor) {
            if (0 == sectionIndex && null != docIds) {
                // 还未开始加载，则指向第一个位置
                cursor = 0;
                return true;
            } else {
                return false;
            }
        }

        // Step one record ahead; reaching exactly docIds.length means this section is done.
        cursor += BriefWriter.getDocIDInfoSize(valueType);
        if (cursor != docIds.length) {
            return true;
        }

        // 当前section遍历完成，获取下一个
        return advanceSection();
    }

    /**
     * Numeric records are 4 bytes (docID only), so docIDPos / 4 is the record index and the value
     * sits at that index times the number size. For example, a short at docIDPos 8 is record 2 and
     * is read from bytes 4 and 5 of values. The narrowing casts in getByte, getShort and getInt
     * cut the unsigned result back to the stored width.
     */
    public final long readNumberAt(int docIDPos) throws NotFoundException {
        checkDocIdPos(docIDPos);

        int valueSize = getNumberSize();
        int index = (docIDPos / 4) * valueSize;
        return ByteArrayCodec.readUnsignedLong(values, index, valueSize);
    }

    public final int getNumberSize() {
        return switch (valueType) {
            case 2, 3 -> 1;
            case 4 -> 2;
            case 5, 7 -> 4;
            case 6, 8 -> 8;
            default -> throw new UnsupportedTypeException("getNumberSize, current type:" + valueType,
                    9023);
        };
    }

    /**
     * The lookup has two levels: the record's 3-byte value is a position in valueOffsets, and the
     * entry there holds a 3-byte offset into values and a 2-byte length. The bytes are decoded
     * with the platform default charset.
     */
    public final String readString(int docIDPos) throws NotFoundException {
        checkDocIdPos(docIDPos);

        int offset1 = ByteArrayCodec.readUnsignedInt(docIds, docIDPos + 4, 3);

        int offset2 = ByteArrayCodec.readUnsignedInt(valueOffsets, offset1, 3);
        int len = ByteArrayCodec.readUnsignedInt(valueOffsets, offset1 + 3, 2);

        return new String(values, offset2, len, Charset.defaultCharset());
    }

    public final String readStringAt(int docIDPos) throws NotFoundException {
        checkDocIdPos(docIDPos);

        int offset = ByteArrayCodec.readUnsignedInt(docIds, docIDPos + 4, 3);
        int len = ByteArrayCodec.readUnsignedInt(docIds, docIDPos + 7, 2);

        return new String(values, offset, len, Charset.defaultCharset());
    }

    /**
     * Dispatches on valueType to the matching typed getter and boxes the result; NotFoundException
     * passes through to the caller.
     */
    public Object getValue(int docID) throws NotFoundException {
        return switch (valueType) {
            case 0, 1 -> getString(docID);
            case 4 -> getShort(docID);
            case 5 -> getInt(docID);
            case 6 -> getLong(docID);
            case 3 -> getByte(docID);
            case 2 -> getBoolean(docID);
            case 7 -> getFloat(docID);
            case 8 -> getDouble(docID);
            case 9 -> getBlob(docID);
            default -> throw new UnsupportedTypeException("getOrThrowException, current type:" + valueType,
                    9021);
        };
    }

    @Override
    public int getInt(int docID) throws NotFoundException {
        if (5 != valueType) {
            throw new UnsupportedTypeException("getInt, current type:" + valueType,
                    9012);
        }

        return (int) readNumber(docID);
    }

    @Override
    public short getField() {
        return fieldId;
    }

    @Override
    public int getFieldType() {
        return valueType;
    }

    /**
     * Copies the raw stored bytes of the record at cursor, using the same layouts as the typed
     * readers but without converting them. For a type-4 field at cursor 8 that is values[4..6),
     * the second short. An unknown type is logged and yields null.
     */
    public byte[] getValueBytes() {
        if (-1 == cursor) {
            throw new ArrayOutOfBoundsException("invalid cursor", 3003);
        }

        switch (valueType) {
            case 0: {
                int offset = ByteArrayCodec.readUnsignedInt(docIds, cursor + 4, 3);
                int length = ByteArrayCodec.readUnsignedInt(docIds, cursor + 7, 2);
                return Arrays.copyOfRange(values, offset, offset + length);
            }
            case 1: {
                int offset1 = ByteArrayCodec.readUnsignedInt(docIds, cursor + 4, 3);
                int offset2 = ByteArrayCodec.readUnsignedInt(valueOffsets, offset1, 3);
                int len = ByteArrayCodec.readUnsignedInt(valueOffsets, offset1 + 3, 2);
                return Arrays.copyOfRange(values, offset2, offset2 + len);
            }
            case 2:
            case 3: {
                int index = cursor / 4;
                return Arrays.copyOfRange(values, index, index + 1);
            }
            case 4: {
                int index = (cursor / 4) * 2;
                return Arrays.copyOfRange(values, index, index + 2);
            }
            case 5:
            case 7: {
                int index = (cursor / 4) * 4;
                return Arrays.copyOfRange(values, index, index + 4);
            }
            case 6:
            case 8: {
                int index = (cursor / 4) * 8;
                return Arrays.copyOfRange(values, index, index + 8);
            }
            case 9: {
                int offset = ByteArrayCodec.readUnsignedInt(docIds, cursor + 4, 3);
                int length = ByteArrayCodec.readUnsignedInt(docIds, cursor + 7, 3);
                return Arrays.copyOfRange(values, offset, offset + length);
            }
            default:
                DmpLog.error("RawBrief", "getValueBytes, error type:" + valueType);
                break;
        }

        return null;
    }

    public byte[] getValueOffsets() {
        return valueOffsets;
    }

    public byte[] getValues() {
        return values;
    }

    /**
     * Moves to the next section and loads its buffers through BriefTableAdapter from that
     * section's address.
     */
    public final boolean advanceSection() {
        sectionIndex++;

        if (sectionIndex >= sections.size()) {
            // Past the last section the cursor goes to -1, so later moveToNext calls keep
            // returning false.
            cursor = -1;
            return false;
        }

        // 重置标记
        needCheck = true;
        return BriefTableAdapter.loadBriefValues(sourceId, this, sections.get(sectionIndex).getAddress());
    }

    /**
     * Section ranges include both ends. The current section is tried first; otherwise a linear
     * scan sets sectionIndex to the matching section before loading. A section without an address
     * borrows the buffers of the brief that BriefTableAdapter returns for this source and field,
     * or clears them when there is none, and that branch returns true either way.
     */
    public final boolean loadSection(int docID) {
        // 优先判断当前的 section，一旦命中，则避免了一次列表查找
        InvListSection section = sectionIndex < sections.size() ? sections.get(sectionIndex) : null;

        if (null != section
                && section.getStart() <= docID
                && docID <= section.getEnd()) {
            return true;
        }

        for (short i = 0; i < sections.size(); i++) {
            section = sections.get(i);
            if (section.getStart() <= docID && docID <= section.getEnd()) {
                DmpLog.debug("RawBrief", "loadSection, section:" + section);
                sectionIndex = i;
                if (section.hasAddress()) {
                    //  当存在brief指向地址时候，更新brief索引信息
                    return BriefTableAdapter.loadBriefValues(sourceId, this, section.getAddress());
                } else {
                    //  不存在指向时候，更新brief的索引信息为当前的信息
                    RawBrief other = BriefTableAdapter.getBriefByField(sourceId, fieldId);
                    if (null == other) {
                        docIds = null;
                        valueOffsets = null;
                        values = null;
                    } else {
                        docIds = other.docIds;
                        valueOffsets = other.valueOffsets;
                        values = other.values;
                    }
                    return true;
                }
            }
        }

        // No section covers docID, so findDocIdPos reports -1.
        DmpLog.error("RawBrief", "loadSection, not found:" + docID);
        return false;
    }
}
