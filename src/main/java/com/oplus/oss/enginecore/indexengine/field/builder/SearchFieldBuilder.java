/*
 * Builds the tokenized index fields for one record. build first asks PayloadFieldBuilder for the
 * record's payload fields and keeps them in storeFields. It then runs every config-type-1 field
 * with a non-null value through its configured tokenizer, reading the text from a string, a file
 * path, a content URI or a LineReader, depending on the field type. parseString and parseStream
 * time each tokenizer call into parseTimeNanos and hand the term list to buildFields. buildFields
 * emits one MultiIndexField per term and attaches a value from every stored payload field. Because
 * buildFields reads storeFields, build must have set it for the same record first, and
 * showAndClearParseTime reports and clears the time summed across calls.
 */
package com.oplus.oss.enginecore.indexengine.field.builder;

import android.net.Uri;
import android.text.TextUtils;
import android.util.SparseLongArray;

import com.oplus.oss.common.eventtrack.BuriedManager;
import com.oplus.oss.common.eventtrack.BuriedModel;
import com.oplus.oss.common.exception.IndexDataErrorException;
import com.oplus.oss.common.utils.LocaleUtils;
import com.oplus.oss.common.utils.file.FileUtils;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.config.IndexConfig;
import com.oplus.oss.config.index.DocSizeConfig;
import com.oplus.oss.config.index.IFieldConfig;
import com.oplus.oss.config.index.SearchFieldConfig;
import com.oplus.oss.enginecore.base.AbstractFieldPayload;
import com.oplus.oss.enginecore.base.DataRecord;
import com.oplus.oss.enginecore.base.FieldProvider;
import com.oplus.oss.enginecore.base.LineReader;
import com.oplus.oss.enginecore.indexengine.field.MultiIndexField;
import com.oplus.oss.enginecore.indexengine.stream.FileContentStream;
import com.oplus.oss.enginecore.indexengine.stream.ProviderUriStream;
import com.oplus.oss.enginecore.indexengine.stream.ReaderStream;
import com.search.queryparser.base.IStream;
import com.search.queryparser.textparser.IIndexTokenizer;
import com.search.queryparser.textparser.IndexTermList;
import com.search.queryparser.textparser.TextParserFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * 检索字段构建器
 */
public class SearchFieldBuilder implements FieldBuilder {
    public final IndexConfig indexConfig;
    public final PayloadFieldBuilder payloadFieldBuilder;
    public final DocSizeConfig docSizeConfig;
    /**
     * Replaced on every build call that gets past the locale check, and read by buildFields for
     * every term, so it holds the last record's payload fields.
     */
    public List<AbstractFieldPayload> storeFields;

    /**
     * Summed over every parse since the last showAndClearParseTime; only tokenizer time counts,
     * not field construction.
     */
    public long parseTimeNanos = 0L;

    public SearchFieldBuilder(IndexConfig indexConfig) {
        this.indexConfig = indexConfig;
        this.payloadFieldBuilder = new PayloadFieldBuilder(indexConfig);
        docSizeConfig = indexConfig.getDocSizeConfig();
    }

    /**
     * 执行检索字段构建
     *
     * @param record 待索引的数据
     * @return 检索字段列表
     */
    @Override
    public List<FieldProvider> build(DataRecord record) {
        List<FieldProvider> fields = new ArrayList<>();
        // The record is skipped only when both conditions hold: the device locale is neither
        // Chinese nor English, and the resource is "localApp". Other resources are indexed in any
        // locale.
        if (!LocaleUtils.isChineseOrEnglish()
                && "localApp".equals(indexConfig.getResource())) {
            DmpLog.info("SearchFieldBuilder", "unsupported domestic locale");
            return fields;
        }
        int count = record.size();
        // 分词需要存储的域属性值列表
        storeFields = payloadFieldBuilder.buildPayloadFields(record);
        for (int index = 0; index < count; index++) {
            short id = record.getFieldKey(index);
            IFieldConfig config = indexConfig.getFieldConfig(id);
            // config type 1: search field
            if (config.getConfigType() != 1) {
                continue;
            }

            Object value = record.getFieldValueAt(index);
            if (value == null) {
                continue;
            }

            // The cast relies on every config-type-1 entry being a SearchFieldConfig; another
            // class throws ClassCastException here.
            SearchFieldConfig fieldConfig = (SearchFieldConfig) config;
            // 获取分词器, 每个字段可以配置多个分词器
            IIndexTokenizer parser = TextParserFactory.getIndexTextParser(fieldConfig.getTokenizers(), null);
            // 字段最大位置信息数
            int maxContent = indexConfig.getFieldMaxPositionCount(fieldConfig);
            switch (fieldConfig.getFieldType()) {
                case 0:
                    // plain text value
                    fields.addAll(parseString(parser, (String) value, id, maxContent));
                    break;
                case 12:
                    // file path
                    String path = (String) value;
                    // Stays 0 when there is no DocSizeConfig, and a 0 maxLength makes the stream's
                    // limitLength pass every line through uncapped.
                    int defaultMax = 0;
                    if (docSizeConfig != null) {
                        int mwType = FileUtils.getFileType(path);
                        // 检查大文件
                        if (!isWithinSizeLimit(path, docSizeConfig.getMaxDocSize(mwType))) {
                            break;
                        }
                        defaultMax = docSizeConfig.getMaxDocContentSize(mwType);
                    }
                    // read the checksum and identification store fields of the record
                    Object checksumValue = record.getFieldValue((short) indexConfig.getStoreFieldId("checksum"));
                    Object mountCommit = record.getFieldValue((short) indexConfig.getStoreFieldId("identification"));
                    // The checksum and identification are looked up by store-field name in the
                    // same record; when they are absent, 0 and an empty string are passed on to
                    // the file reader.
                    long checksum = checksumValue != null ? (Long) checksumValue : 0L;
                    String identification = mountCommit != null ? (mountCommit).toString() : "";
                    fields.addAll(parseStream(parser, new FileContentStream(indexConfig.getResourceID(), path, defaultMax, identification, checksum), id, maxContent));
                    break;
                case 13:
                    // content uri
                    fields.addAll(parseStream(parser, new ProviderUriStream(Uri.parse(value.toString()), getDefaultMaxContent()), id, maxContent));
                    break;
                case 14:
                    // line reader
                    fields.addAll(parseStream(parser, new ReaderStream((LineReader) value, getDefaultMaxContent()), id, maxContent));
                    break;
                default:
                    // Unsupported search field types are logged and skipped without failing the
                    // record.
                    DmpLog.error("SearchFieldBuilder", "build, ignore unsupported field, " + "type:"
                            + fieldConfig.getFieldType() + ", field:" + id);
                    break;
            }
        }
        return fields;
    }

    /**
     * check file size limit
     * @param path file path
     * @param limit limit size
     * @return false if the file is larger than the limit
     */
    public final boolean isWithinSizeLimit(String path, int limit) {
        // check file size `limit == 0` means no limit
        if (limit != 0) {
            long size = FileUtils.getFileSize(path);
            if (size > limit) {
                DmpLog.report("SearchFieldBuilder", "build, ignore large file:" + DmpLog.sanitize(path)
                        + ", size:" + size + ", max:" + limit);
                return false;
            }
        }
        return true;
    }

    public final int getDefaultMaxContent() {
        // 0 means no content cap in the streams built with it.
        return docSizeConfig != null ? docSizeConfig.getDefaultMaxContent() : 0;
    }
    /**
     * 执行从文本流解析
     *
     * @param parser 分词器
     * @param stream 文件流
     * @param field  字段索引
     * @return 分词结果
     */
    public final List<MultiIndexField> parseStream(IIndexTokenizer parser, IStream stream, short field, int maxPositionCount) {
        // Only the tokenizer's parse is timed; the time spent in buildFields is not added.
        long startTime = System.nanoTime();
        IndexTermList termList = parser.parse(stream, maxPositionCount);
        parseTimeNanos += (System.nanoTime() - startTime);

        return buildFields(termList, field, maxPositionCount);
    }

    /**
     * 执行从文本字符串解析
     *
     * @param parser 分词器
     * @param str    字符串
     * @param field  字段索引
     * @return 分词结果
     */
    public final List<MultiIndexField> parseString(IIndexTokenizer parser, String str, short field, int maxPositionCount) {
        // Null or empty strings return an empty list without calling the tokenizer or adding time.
        if (TextUtils.isEmpty(str)) {
            DmpLog.debug("SearchFieldBuilder", "parse empty value, field:" + field);
            return new ArrayList<>();
        }

        long startTime = System.nanoTime();
        IndexTermList termList = parser.parse(str, maxPositionCount);
        parseTimeNanos += (System.nanoTime() - startTime);

        return buildFields(termList, field, maxPositionCount);
    }

    /**
     * 构建底层索引字段
     *
     * @param termList 词列表
     * @param field    字段索引
     * @return 索引字段列表
     */
    public final List<MultiIndexField> buildFields(IndexTermList termList, short field, int maxPositionCount) {
        // Looked up again from the field id, so the id must name a search field; any other config
        // class throws ClassCastException.
        SearchFieldConfig fieldConfig = (SearchFieldConfig) indexConfig.getFieldConfig(field);
        List<MultiIndexField> fields = new ArrayList<>();
        // A null or empty term list yields an empty list, so the field adds nothing to the index.
        if (termList == null || termList.length() == 0) {
            DmpLog.debug("SearchFieldBuilder", "parse termList is empty");
            return fields;
        }

        for (int iIndex = 0; iIndex < termList.length(); iIndex++) {
            int[] positionArray = null;
            IndexTermList.TermInfo termInfo = termList.getTermByID(iIndex);
            // A missing term is logged and skipped; the remaining terms are still emitted.
            if (termInfo == null) {
                DmpLog.error("SearchFieldBuilder", "termID:" + iIndex + ", get term fail");
                continue;
            }
            if (fieldConfig.usePosition()) {
                List<Integer> positionList = termInfo.getPositionList();
                // With positions enabled, a term that has no positions throws
                // IndexDataErrorException, ending the whole record's build rather than just this
                // term.
                if (positionList != null && positionList.size() > 0) {
                    int positionCount = positionList.size();
                    int freq = termInfo.getFreq();
                    // An inconsistent term is reported as a level-1 event and dropped, and the
                    // loop goes on with the next term.
                    if (!isPositionCountValid(positionCount, freq, maxPositionCount)) {
                        // burial point
                        String errorMsg = "termFreq[" + freq + "] and positionCount[" + positionCount + ']'
                                + " not match fieldMaxPosition[" + maxPositionCount + ']'
                                + " of field[" + field + "], resource: " + indexConfig.getResource();
                        DmpLog.error("SearchFieldBuilder", errorMsg);
                        BuriedManager.getInstance().submit(
                                BuriedModel.createLevelEvent(1,
                                        6024,
                                        errorMsg));
                        continue;
                    }

                    // The array is cut to the field cap. Example: with freq 8, 8 positions and a
                    // cap of 5, the count equals freq, so the term is valid, and only the first 5
                    // positions are kept. Null entries become position 0.
                    positionArray = positionList.stream().limit(Math.min(maxPositionCount, positionCount)).mapToInt(
                            positionInteger -> positionInteger == null ? 0 : positionInteger
                    ).toArray();
                } else {
                    throw new IndexDataErrorException(
                            "use position, but position list is empty", 6023);
                }
            }
            // 非检索域结构化属性值
            SparseLongArray payload = new SparseLongArray();
            for (AbstractFieldPayload storeField : storeFields) {
                payload.put(storeField.getField(), storeField.getFieldPayload(termInfo.getWord(), field));
            }
            // positionArray stays null when the field does not use positions.
            fields.add(new MultiIndexField(termInfo.getWord(), field, termInfo.getFreq(), positionArray, payload));
        }

        return fields;
    }

    /**
     * showAndClearParseTime
     */
    public void showAndClearParseTime() {
        // change to ms
        parseTimeNanos /= 1000000L;
        DmpLog.wtf("SearchFieldBuilder", "showAndClearParseTime[" + parseTimeNanos + "]ms");
        parseTimeNanos = 0L;
    }

    /**
     * isPositionCountValid
     *
     * @param positionCount 位置信息数
     * @param termFreq      词频
     * @param maxPosition   索引字段最大位置信息数
     * @return true 有效，否则无效
     */
    public final boolean isPositionCountValid(int positionCount, int termFreq, int maxPosition) {
        // A position count is valid when it equals the term frequency, or when it is below the
        // frequency but has reached the cap. Example: freq 10 with 5 positions and a cap of 5 is
        // valid, while freq 10 with 3 positions and a cap of 5 is not. More positions than freq is
        // always invalid.
        return positionCount == termFreq
                || (positionCount < termFreq && positionCount >= maxPosition);
    }
}
