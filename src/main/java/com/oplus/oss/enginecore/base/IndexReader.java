package com.oplus.oss.enginecore.base;

/**
 * 简易倒排索引读取器
 */
public interface IndexReader {

    /**
     * Takes no id, unlike getCursor and getFieldOffset, so the count covers the whole reader.
     */
    int getDocCount();

    /**
     * get the field-offset in the file
     *
     * @param field the specific field
     * @return offset
     */
    long getFieldOffset(short field);

    /**
     * get segment count
     *
     * @return segment count
     */
    int getSegmentCount();

    /**
     * @return 分片的大小因子
     */
    double getRatio();

    /**
     * get a cursor to read bytes
     *
     * @param id term id
     * @return bytes-ref cursor
     */
    BytesRefCursor getCursor(int id);
}
