/*
 * Parses and encodes the section table of an inverted list, a flat run of unsigned 4-byte fields.
 * Each section stores docId, start and end, and each section after the first also stores a 4-byte
 * address. parse turns the bytes into InvListSection objects and gives the first one address -1.
 * encode writes them back in the same layout and skips sections whose docId is not positive. The
 * rest of the class is plain accessors and value equality over all four fields.
 */
package com.oplus.oss.enginecore.storageengine.item;

import com.oplus.oss.enginecore.storageengine.utils.ByteArrayCodec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * 倒排表的存储块对象，用于获取存储结果
 */
public class InvListSection {
    /**
     * 该倒排表块对应的起始文档Id
     */
    public int docId;

    /**
     * 该倒排表块内的首个文档Id
     */
    public int start;

    /**
     * 该倒排表块内的最后一个文档Id
     */
    public int end;

    /**
     * 该倒排表块的存储地址，-1表示无
     */
    public int address;

    /**
     * The defaults give docId 0, so hasDocId is false and encode skips the section, and address
     * -1, so hasAddress is false.
     */
    public InvListSection() {
        this(0, -1, -1, -1);
    }

    public InvListSection(int docId, int start, int end, int address) {
        this.docId = docId;
        this.start = start;
        this.end = end;
        this.address = address;
    }

    /**
     * 从索引数据中解析section信息
     * @param data 索引中读出的关于section的数据
     * @return InvListSection列表
     */
    public static List<InvListSection> parse(byte[] data) {
        List<InvListSection> sectionList = new ArrayList<>();
        // Null or empty input yields an empty list, never null.
        if (data == null || data.length == 0) {
            return sectionList;
        }

        int offset = 0;
        // Declared outside the loop so the first section keeps -1 and every later one carries the
        // value read from the bytes.
        int address = -1;
        while (offset < data.length) {
            int docId = ByteArrayCodec.readUnsignedInt(data, offset, 4);
            int start = ByteArrayCodec.readUnsignedInt(data, offset + 4, 4);
            int end = ByteArrayCodec.readUnsignedInt(data, offset + 8, 4);
            offset += 12;

            // 第一段的address不记录
            if (sectionList.size() > 0) {
                address = ByteArrayCodec.readUnsignedInt(data, offset, 4);
                offset += 4;
            }

            sectionList.add(new InvListSection(docId, start, end, address));
        }
        return sectionList;
    }

    /**
     * 将section信息列表编码成字节数组，用于写入索引数据
     * @param sections section信息列表
     * @param len 参与编码的section数量
     * @return 编码后的字节数组
     */
    public static byte[] encode(List<InvListSection> sections, int len) {
        // This is the upper bound if every section is written: 12 bytes each, plus 4 address bytes
        // for all but the first. For example, len 3 gives 36 + 8 = 44.
        int bytesLen = len * 12 + Math.max(len - 1, 0) * 4;
        byte[] encodeBytes = new byte[bytesLen];
        int offset = 0;
        for (int i = 0; i < len; ++i) {
            InvListSection section = sections.get(i);
            if (section.hasDocId()) {
                offset = ByteArrayCodec.putLong(encodeBytes, offset, section.docId, 4);
                offset = ByteArrayCodec.putLong(encodeBytes, offset, section.start, 4);
                offset = ByteArrayCodec.putLong(encodeBytes, offset, section.end, 4);
                // An offset above 12 means this is not the first written section, so the address
                // is appended; the first written section never carries one.
                if (offset > 12) {
                    offset = ByteArrayCodec.putLong(encodeBytes, offset, section.address, 4);
                }
            }
        }
        // Trims the buffer when sections were skipped; for example, three sections with the middle
        // docId 0 fill 28 of 44 bytes.
        if (offset < bytesLen) {
            return Arrays.copyOf(encodeBytes, offset);
        }
        return encodeBytes;
    }

    public int getAddress() {
        return address;
    }

    public int getDocId() {
        return docId;
    }

    public int getEnd() {
        return end;
    }

    public int getStart() {
        return start;
    }

    public boolean hasAddress() {
        return -1 != address;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        InvListSection that = (InvListSection) o;
        return docId == that.docId && start == that.start && end == that.end && address == that.address;
    }

    public boolean hasDocId() {
        return docId > 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(docId, start, end, address);
    }

    public void setAddress(int address) {
        this.address = address;
    }

    public void setDocId(int docId) {
        this.docId = docId;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    public void setStart(int start) {
        this.start = start;
    }

    @Override
    public String toString() {
        return "[start:" + start + ", end:" + end + ", address:" + address + "]";
    }
}
