/*
 * Pulls plain text out of a legacy binary Excel workbook by streaming its records through event
 * listeners instead of loading a full workbook model. extract resets the buffer and limit, wraps
 * this object behind a missing-record-aware listener and then a format-tracking listener, and
 * registers that chain for every record. processWorkbook opens the workbook stream, and
 * processStream feeds records to the chain one at a time. processRecord, at the end of the chain,
 * keeps the sheet and shared-string records that later records depend on and turns cell values
 * into strings for appendText. Reading stops at the end of the stream or once appendText sets
 * truncated.
 */
package com.oplus.oss.common.utils.file.simpleextractor;

import android.text.TextUtils;

import com.oplus.oss.common.utils.file.TextExtractor;
import com.oplus.oss.common.utils.DmpLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.poi.hssf.eventusermodel.EventWorkbookBuilder;
import org.apache.poi.hssf.eventusermodel.FormatTrackingHSSFListener;
import org.apache.poi.hssf.eventusermodel.HSSFListener;
import org.apache.poi.hssf.eventusermodel.HSSFRequest;
import org.apache.poi.hssf.eventusermodel.HSSFUserException;
import org.apache.poi.hssf.eventusermodel.MissingRecordAwareHSSFListener;
import org.apache.poi.hssf.model.InternalWorkbook;
import org.apache.poi.hssf.record.BOFRecord;
import org.apache.poi.hssf.record.BoolErrRecord;
import org.apache.poi.hssf.record.BoundSheetRecord;
import org.apache.poi.hssf.record.FormulaRecord;
import org.apache.poi.hssf.record.LabelRecord;
import org.apache.poi.hssf.record.LabelSSTRecord;
import org.apache.poi.hssf.record.NumberRecord;
import org.apache.poi.hssf.record.Record;
import org.apache.poi.hssf.record.RecordFactoryInputStream;
import org.apache.poi.hssf.record.SSTRecord;
import org.apache.poi.hssf.record.StringRecord;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.DirectoryNode;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

public class XlsTextExtractor implements TextExtractor, HSSFListener {
    // 激活状态，默认为true，当前暂时未使用
    public final boolean active = true;

    // 存储输入流的POIFS文件系统
    public POIFSFileSystem fileSystem;

    // 积累提取到的文本内容
    public StringBuilder text;

    // 工作簿中的工作表记录列表
    public final List<BoundSheetRecord> boundSheets = new ArrayList<>();

    // 当前解析到的工作表索引
    public int sheetIndex = -1;

    // 按BOF位置排序的工作表记录数组，方便索引访问
    public BoundSheetRecord[] sheets;

    // 共享字符串表记录（用于单元格文本）
    public SSTRecord sstRecord;

    // 格式跟踪监听器，用于处理数字、日期格式化
    public FormatTrackingHSSFListener formatListener;

    // 存根工作簿
    public HSSFWorkbook workbook;

    // 记录收集监听器，用于获取存根工作簿
    public EventWorkbookBuilder.SheetRecordCollectingListener collectingListener;

    // 标记是否等待字符串形式的公式结果
    public boolean pendingStringResult;

    // 最大提取字符长度
    public int maxLength;

    // 标记文本是否已截断
    public boolean truncated;

    /**
     * 构造函数：接收已存在的POIFS文件系统对象
     * @param input POIFSFileSystem实例，包含XLS文件数据
     */
    public XlsTextExtractor(POIFSFileSystem input) {
        super();
        this.fileSystem = input;
    }

    /**
     * 实现TextExtractor接口的提取方法：核心文本提取流程
     * @param maxLength 最大提取长度（≤0表示不限制）
     * @return 提取的文本内容
     * @throws IOException 输入输出异常
     */
    @Override
    public String extract(int maxLength) throws IOException {
        // 初始化文本容器和最大长度限制
        text = new StringBuilder();
        // A limit of zero or less turns off the cut in appendText. A positive limit caps the text
        // length, and reaching it also stops processStream from reading further records.
        this.maxLength = maxLength;

        // 当前对象作为基础监听器
        HSSFListener listener = this;
        // 创建缺失记录感知监听器
        MissingRecordAwareHSSFListener missingListener = new MissingRecordAwareHSSFListener(listener);
        // 创建格式跟踪监听器
        formatListener = new FormatTrackingHSSFListener(missingListener);

        // 创建请求对象并为所有记录注册监听器
        RecordRequest request = new RecordRequest();
        // Only the format-tracking listener is registered, so each record passes through it and
        // the missing-record-aware listener before it reaches processRecord. formatListener must
        // be assigned here because the number and formula branches use it for formatting.
        request.addListenerForAllRecords(formatListener);

        // 执行工作簿处理
        processWorkbook(request);
        // The text gathered so far is returned, including partial text when the limit cut it
        // short.
        return text.toString();
    }

    /**
     * 处理BOF（Beginning of file）记录：提取工作表名称
     * @param bof BOFRecord实例，包含记录类型信息
     */
    public final void handleBof(BOFRecord bof) {
        // 0x10 is the worksheet BOF type in the HSSF record model, so the workbook-globals BOF
        // does not move the sheet counter. Each worksheet BOF appends that sheet's name ahead of
        // its cells.
        if (bof.getType() == 0x10) {
            if (collectingListener != null && workbook == null) {
                workbook = collectingListener.getStubHSSFWorkbook();
            }
            // sheetIndex starts at -1, so the first worksheet BOF selects sheets[0], the second
            // selects sheets[1], and so on.
            sheetIndex++;
            // The ordered array is built only once, at the first worksheet BOF, from the
            // BoundSheet records that processRecord collected from the workbook globals.
            if (sheets == null) {
                sheets = BoundSheetRecord.orderByBofPosition(boundSheets);
            }
            appendText(sheets[sheetIndex].getSheetname());
        }
    }

    /**
     * 格式化公式记录：处理公式计算结果
     * @param frec 公式记录对象
     * @return 格式化后的字符串值，结果为字符串时返回null
     */
    public final String formatFormula(FormulaRecord frec) {
        // A NaN cached value marks a string formula result, whose text comes in a later
        // StringRecord. The flag is set and null is returned, so processRecord appends nothing for
        // the formula record itself.
        if (Double.isNaN(frec.getValue())) {
            // 标记等待后续字符串记录
            pendingStringResult = true;
            return null;
        }
        // 使用格式监听器格式化
        return formatListener.formatNumberDateCell(frec);
    }

    /**
     * 关闭资源方法：释放POIFS文件系统与文本容器
     */
    @Override
    public void close() {
        // A failure while closing is only logged. Because processWorkbook skips a null fileSystem,
        // a later extract returns an empty string.
        try {
            text = null;
            if (fileSystem != null) fileSystem.close();
            fileSystem = null;
        } catch (IOException e) {
            DmpLog.report("XLSTextExtractor", e.getMessage());
        }
    }

    /**
     * 自定义HSSFRequest实现：仅包含方法声明，未实现额外逻辑
     */
    public static class RecordRequest extends HSSFRequest {
        /**
         * Each record goes straight to the base request, which dispatches it to the listeners
         * registered in extract. The returned value decides whether processStream keeps reading.
         */
        @Override
        public short processRecord(org.apache.poi.hssf.record.Record record) throws HSSFUserException {
            return super.processRecord(record);
        }
    }

    /**
     * 处理工作簿核心流程：打开POIFS文件系统并提取记录
     * @param request 预配置好的HSSFRequest对象
     * @throws IOException 输入输出异常
     */
    public final void processWorkbook(RecordRequest request) throws IOException {
        if (fileSystem != null) {
            DirectoryNode documentDirectory = fileSystem.getRoot();
            Set<String> entryNames = documentDirectory.getEntryNames();
            String workbookName = null;

            // 遍历预定义工作簿目录条目
            for (String name : InternalWorkbook.WORKBOOK_DIR_ENTRY_NAMES) {
                // The first name in the library's list of workbook stream names that exists in the
                // root directory is used. When none of them exists, the first entry of the list is
                // used.
                if (entryNames.contains(name)) {
                    workbookName = name;
                    break;
                }
            }
            // 处理未匹配情况：使用第一个条目
            workbookName = workbookName == null ? InternalWorkbook.WORKBOOK_DIR_ENTRY_NAMES.get(0) : workbookName;

            // The document stream is closed on exit. A listener exception is logged and swallowed,
            // so extract still returns what was gathered, while an IOException reaches extract's
            // caller.
            try (InputStream stream = documentDirectory.createDocumentInputStream(workbookName)) {
                processStream(request, stream);
            } catch (HSSFUserException e) {
                DmpLog.wtf("XLSTextExtractor", e.getMessage());
            }
        }
    }

    /**
     * 解析输入流中的记录并触发监听器
     * @param request 文档请求对象
     * @param in 输入流（包含工作簿数据）
     * @throws HSSFUserException Excel记录处理异常
     */
    public final void processStream(RecordRequest request, InputStream in) throws HSSFUserException {
        short sid = 0;
        RecordFactoryInputStream recordFactoryInputStream = new RecordFactoryInputStream(in, false);

        // Checking truncated before each read means no record after the one that hit the limit is
        // parsed.
        while (!truncated) {
            org.apache.poi.hssf.record.Record record = recordFactoryInputStream.nextRecord();
            if (record == null) break;

            // A null request counts as 0. Any non-zero result ends the loop early, the same as
            // reaching the end of the stream.
            sid = request != null ? request.processRecord(record) : 0;
            if (sid != 0) break;
        }
    }

    /**
     * 处理单个记录：提取特定类型记录的文本节点
     * @param record 待处理的Record对象
     */
    @Override
    public void processRecord(Record record) {
        String thisstr = null;
        switch (record.getSid()) {
            case BoundSheetRecord.sid:
                boundSheets.add((BoundSheetRecord) record);
                break;
            case BOFRecord.sid:
                handleBof((BOFRecord) record);
                break;
            case SSTRecord.sid:
                // Stored so that later LabelSST cells can resolve their index into this table.
                sstRecord = (SSTRecord) record;
                break;
            // Booleans become TRUE or FALSE. Error values become an empty string, which appendText
            // ignores, so error cells add no text.
            case BoolErrRecord.sid:{
                BoolErrRecord boolErrRecord = (BoolErrRecord) record;
                if (boolErrRecord.isBoolean()) {
                    thisstr = boolErrRecord.getBooleanValue() ? "TRUE" : "FALSE";
                } else {
                    thisstr = "";
                }
                break;
            }
            case FormulaRecord.sid:
                FormulaRecord frec = (FormulaRecord) record;
                thisstr = formatFormula(frec);
                break;
            case StringRecord.sid:
                // A StringRecord counts only while formatFormula has flagged a pending string
                // result. The flag is cleared after one use, so any further StringRecord adds
                // nothing.
                if (pendingStringResult) {
                    StringRecord srec = (StringRecord) record;
                    thisstr = srec.getString();
                    pendingStringResult = false;
                }
                break;
            case NumberRecord.sid:
                NumberRecord numrec = (NumberRecord) record;
                thisstr = formatListener.formatNumberDateCell(numrec);
                break;
            case LabelSSTRecord.sid:
                LabelSSTRecord lrec = (LabelSSTRecord) record;
                // A label that arrives before any shared-string table adds no text.
                if (sstRecord != null) {
                    thisstr = sstRecord.getString(lrec.getSSTIndex()).toString();
                }
                break;
            case LabelRecord.sid:
                LabelRecord lblrec = (LabelRecord) record;
                thisstr = lblrec.getValue();
                break;
            default:
                break;
        }
        if (thisstr != null) {
            appendText(thisstr);
        }
    }

    private void appendText(String str) {
        // Null or empty strings add neither text nor a separator.
        if (TextUtils.isEmpty(str)) {
            return;
        }
        // Example: with maxLength 10, 6 characters already buffered and a 6-character string, 12
        // is at least 10. Only the first 4 characters are added, with no trailing space, and
        // truncated ends the record loop. Below the limit, each piece is followed by one space.
        if (maxLength > 0 && text.length() + str.length() >= maxLength) {
            text.append(str.substring(0, maxLength - text.length()));
            truncated = true;
        } else {
            text.append(str).append(' ');
        }
    }
}
