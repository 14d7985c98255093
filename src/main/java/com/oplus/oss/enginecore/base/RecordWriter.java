package com.oplus.oss.enginecore.base;

import java.util.List;

/**
 * 数据记录写入器
 */
public interface RecordWriter {

    /**
     * add one record
     *
     * @param docId  资源id
     * @param record 数值数据
     */
    void putRecord(int docId, DataRecord record);

    /**
     * append fields to one doc
     *
     * @param docId   resource id
     * @param records field-value pairs
     */
    void appendFields(int docId, List<FieldProvider> records);

    /**
     * append fields to a range of docs
     *
     * @param rStart  range start
     * @param rEnd    range end
     * @param records field-value pairs
     */
    void appendFieldsRange(int rStart, int rEnd, List<FieldProvider> records);

    /**
     * save all buffered fields
     *
     * @return true, saved;
     * false otherwise
     */
    boolean flush();

}
