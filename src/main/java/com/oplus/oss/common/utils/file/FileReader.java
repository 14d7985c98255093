/*
 * Turns a file path into a list of text and image content items, with a per-resource in-memory
 * cache and blacklists of files whose parsing failed. readFile is the entry point: it checks both
 * blacklists and then the cache, records the file in the exception table, and tries a restore
 * index. If that gives nothing, it falls back to parseByMimeType, which dispatches to the OOXML,
 * OLE2, PDF or plain-text readers and strips text that does not survive a UTF-8 round trip. All
 * state is static and shared per process; initCache must run before the blacklists are consulted,
 * and createCache before any result can be cached.
 */
package com.oplus.oss.common.utils.file;

import android.net.Uri;

import com.oplus.oss.backup.BaseRestoreIndex;
import com.oplus.oss.backup.IndexRestoreFactory;
import com.oplus.oss.common.eventtrack.BuriedManager;
import com.oplus.oss.common.eventtrack.BuriedModel;
import com.oplus.oss.common.utils.ContextUtils;
import com.oplus.oss.common.utils.DMPInfo;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.common.utils.file.simpleextractor.OleContentExtractor;
import com.oplus.oss.common.utils.file.simpleextractor.OoxmlContentExtractor;
import com.oplus.oss.config.ConfigManager;
import com.oplus.oss.enginecore.exception.FatalException;
import com.oplus.oss.enginecore.exception.NormalException;
import com.oplus.oss.enginecore.storageengine.adapter.ExceptionTableAdapter;
import com.tom_roush.pdfbox.android.PDFBoxConfig;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

import org.apache.poi.hwpf.extractor.WordExtractor;
import org.apache.poi.poifs.filesystem.DirectoryNode;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

public class FileReader {
    private static final String TAG = "FileReader";
    /**
     * Keyed by file path with the file time recorded at failure; loaded from the exception table
     * by initCache and reloaded by readFile after each failure.
     */
    public static volatile Map<String, Long> storedBlackList = null; // 内存缓存，避免频繁读取数据库 |
    /**
     * Filled only by readFile on failure, so the file is skipped for the rest of the process at
     * that file time even without the table reload.
     */
    public static Map<String, Long> localBlackList = null; // 本地新增的黑名单不再搜索 |
    /**
     * Indexed directly by resId; createCache grows the array and creates the map, and the get/put
     * helpers silently do nothing for a slot that was never created.
     */
    public static Map<String, List<FileContentItem>>[] cacheByResId = new Map[8]; // 内容缓存，避免重复读取 |
    /**
     * Counts adds minus removes made by this process; addBlackList stops writing records once it
     * reaches 1000.
     */
    public static int blackListCount = 0;
    /**
     * Set by the OLE2 and OOXML readers to the extractor's file size plus its last-modified value;
     * PDF and plain-text reads leave it unchanged.
     */
    public static long lastParsedSize = 0L;

    /**
     * Grows the array to resId + 1 when needed, e.g. resId 10 with length 8 gives length 11, and
     * creates the map only if absent, so repeated calls keep existing entries; resId must be
     * non-negative.
     */
    public static void createCache(int resId) {
        DmpLog.info(TAG, "createCache resId:" + resId);
        if (resId >= cacheByResId.length) {
            cacheByResId = Arrays.copyOf(cacheByResId, resId + 1);
        }
        if (cacheByResId[resId] == null) {
            cacheByResId[resId] = new HashMap<>();
        }
    }

    /**
     * Empties the map but keeps it, so caching continues without another createCache. The
     * blacklists become empty rather than null, so initCache will not reload the stored list; it
     * is refilled only after the next failed read.
     */
    public static void clearCache(int resId) {
        DmpLog.info(TAG, "clearCache resId:" + resId);
        if (resId < cacheByResId.length) {
            Map<String, List<FileContentItem>> cache = cacheByResId[resId];
            if (cache != null) {
                cache.clear();
            }
        }
        clearBlackLists();
    }

    public static void clearBlackLists() {
        if (localBlackList != null) {
            localBlackList.clear();
        }
        if (storedBlackList != null) {
            storedBlackList.clear();
        }
    }
    /**
     * The class lock makes the lazy creation happen once under concurrent readers; the stored list
     * comes from the database of whichever resId the first call passes.
     */
    public static void initCache(int resId) {
        synchronized (FileReader.class) {
            if (localBlackList == null) {
                localBlackList = new HashMap<>();
            }
            if (storedBlackList == null) {
                ExceptionTableAdapter adapter = ExceptionTableAdapter.Companion.initForDb(resId);
                storedBlackList = adapter.getAllExceptionMap();
            }
        }
    }
    /**
     * Null means either no entry or a slot never created; readFile treats both as a cache miss.
     */
    public static List<FileContentItem> getCachedContent(int resId, String file) {
        if (resId < cacheByResId.length) {
            Map<String, List<FileContentItem>> cache = cacheByResId[resId];
            if (cache != null) {
                return cache.get(file);
            }
        }
        return null;
    }
    public static void putCache(int resId, String file, List<FileContentItem> content) {
        if (resId < cacheByResId.length) {
            Map<String, List<FileContentItem>> cache = cacheByResId[resId];
            if (cache != null) {
                cache.put(file, content);
            }
        }
    }

    /**
     * Matches only when the recorded time equals fileTime, so a file modified since its failure is
     * tried again; a null list matches nothing.
     */
    public static boolean isInBlackList(Map<String, Long> blackList, String file, long fileTime) {
        if (blackList != null) {
            Long lastModified = blackList.get(file);
            return lastModified != null && lastModified == fileTime;
        }
        return false;
    }

    /**
     * 直接获取文件内容对象列表 |
     */
    public static List<FileContentItem> readFile(int resId, String file, int maxLen, String mimeType, long fileTime) {
        // Both blacklists are checked before the cache, and a hit returns null without parsing.
        initCache(resId);
        if (isInBlackList(localBlackList, file, fileTime) || isInBlackList(storedBlackList, file, fileTime)) {
            DmpLog.info(TAG, DmpLog.sanitize(file) + ", read the file has error, ignore");
            return null;
        }
        List<FileContentItem> content = getCachedContent(resId, file);
        if (content != null) {
            DmpLog.debug(TAG, "readFile from cache, file:" + DmpLog.sanitize(file));
            return content;
        }
        // 获取OCR配置
        final int maxImages = ConfigManager.getInstance().getOCRConfig().getOcrImageMaxNum();
        // 检查是否支持AI功能
        boolean supportAI = DMPInfo.getInstance().isAiAskSupported();
        // 检查是否需要提取图片
        boolean extractImage = supportAI && ConfigManager.getInstance().getOCRConfig().getIsExtractImageByType(FileUtils.getFileType(file));
        long start = System.currentTimeMillis();
        boolean isException = false;
        String verifiedMimeType = null;
        // 添加黑名单
        addBlackList(resId, file, fileTime, mimeType, NormalException.class.getTypeName());
        // The exception record was written just above, before any parsing, so if the process dies
        // inside a parser the record remains and the next run skips this file at this fileTime; it
        // is removed only after a parse without exceptions.
        try {
            // Lets libraries that resolve classes through the thread context class loader see the
            // loader of this class.
            Thread.currentThread().setContextClassLoader(FileReader.class.getClassLoader());
            verifiedMimeType = FileUtils.getVerifiedMimeType(file);
            // A restore index for the resource is tried first; disk parsing happens only when
            // there is no index or it returns null.
            BaseRestoreIndex baseRestoreIndex = IndexRestoreFactory.getInstance().create(ConfigManager.getInstance().getResource(resId));
            if (baseRestoreIndex != null) {
                DmpLog.info(TAG, "res: ["+ConfigManager.getInstance().getResource(resId) +"] restoreContext");
                content = baseRestoreIndex.restoreContext(-1, file);
            }
            /* 不可恢复再去磁盘上拿 */
            if (content == null) {
                DmpLog.debug(TAG, "get origin data");
                content = parseByMimeType(resId, file, verifiedMimeType, maxLen, maxImages, extractImage);
            }
        } catch (Throwable e) {
            // Any Throwable lands here; anything that is not a NormalException is wrapped with
            // code 14003 before submission, and content keeps whatever it held before the failure.
            String reportMsg = "readFile error, mimeType: " + FileUtils.getMimeType(file) + ", verifiedMimeType: " + verifiedMimeType + ", suffix: " +
                FileUtils.getSuffix(file) + ", fileSize: " + FileUtils.getFileSize(file) + ", exception: " + e.getMessage();
            DmpLog.reportThrowable(TAG, e);
            NormalException exception;
            if (e instanceof NormalException) {
                exception = (NormalException) e;
            } else {
                exception = new NormalException(e, 14003);
            }
            BuriedManager.getInstance().submit(BuriedModel.createExceptionEvent(exception,reportMsg,null,null,null));
            isException = true;
        }
        if (!isException) {
            // 解析没有异常时，删除黑名单，防止有残留值导致不会再重试 |
            removeFromBlackList(resId, file);
        } else {
            // 把失败的文件放到本地缓冲黑名单 |
            localBlackList.put(file, fileTime);
            // 重新读取黑名单 |
            ExceptionTableAdapter adapter = ExceptionTableAdapter.Companion.initForDb(resId);
            storedBlackList = adapter.getAllExceptionMap();
        }
        DmpLog.debug(TAG, "readFile, file:" + DmpLog.sanitize(file) + ", type:" + verifiedMimeType + ", len:" + (content != null ? countTextLength(content) : null) + ", fileSize: " + FileUtils.getFileSize(file) + ", time:" + (System.currentTimeMillis() - start));
        // Results are cached even when null, which getCachedContent reports the same as a miss.
        putCache(resId, file, content);
        return content;
    }

    /**
     * A null type makes the switch throw NullPointerException, which the catch rethrows because
     * only msword takes the fallback.
     */
    public static List<FileContentItem> parseByMimeType(int resId, String file, String verifiedMimeType,
                                                       int maxLen, int maxImages, boolean extractImage) throws IOException {
        List<FileContentItem> content = new ArrayList<>();
        try {
            switch (verifiedMimeType) {
                case "application/vnd.openxmlformats-officedocument.wordprocessingml.document":
                case "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet":
                case "application/vnd.openxmlformats-officedocument.presentationml.presentation":
                case "application/x-tika-ooxml":
                    content.addAll(extractOoxml(file, maxLen, maxImages, extractImage));
                    break;
                case "application/msword":
                case "application/vnd.ms-excel":
                case "application/vnd.ms-powerpoint":
                case "application/mspowerpoint":
                case "application/x-tika-msoffice":
                    content.addAll(extractOle2(file, maxLen, maxImages, extractImage));
                    break;
                case "application/pdf":
                    content.addAll(extractPdf(file, maxLen, maxImages, extractImage));
                    break;
                case "text/plain":
                    content.add(newTextContent(readTextFile(file, maxLen)));
                    break;
                default:
                    throw new IOException("Unsupported file type: " + verifiedMimeType);
            }

            // 移除所有的非utf8字符 |
            CharsetDecoder utf8Decoder = StandardCharsets.UTF_8.newDecoder();
            // Each non-empty item's text is encoded to UTF-8 and decoded back, ignoring malformed
            // and unmappable input; String.getBytes replaces unpaired surrogates, so the decoded
            // text is never longer than the original and fits a buffer sized to text.length().
            for (FileContentItem c : content) {
                String text = c.getText();
                if (text.isEmpty()) {
                    continue;
                }
                // One decoder is reused for every item, so it must be reset after the previous
                // item's complete decode before decoding again.
                utf8Decoder.reset();
                utf8Decoder.onMalformedInput(CodingErrorAction.IGNORE);
                utf8Decoder.onUnmappableCharacter(CodingErrorAction.IGNORE);

                // 创建ByteBuffer包装字符串的UTF-8编码字节
                ByteBuffer byteBuffer = ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8));
                // 创建足够大的CharBuffer来容纳解码后的字符 |
                CharBuffer charBuffer = CharBuffer.allocate(text.length());

                // 解码并获取结果
                utf8Decoder.decode(byteBuffer, charBuffer, true);
                utf8Decoder.flush(charBuffer);
                // flip sets the limit to the number of decoded chars, so toString returns only the
                // decoded text and not the unused capacity.
                c.setText(((Buffer) charBuffer).flip().toString());
            }
        } catch (Throwable throwable) {
            // 解析doc文件出现异常，回退到旧的解析方式 |
            long fileSize = FileUtils.getFileSize(file);
            // 仅对小于10MB的doc格式文件进行兜底
            if (fileSize < 10485760L  && "application/msword".equals(verifiedMimeType)) {
                String text = readByOriginMethod(file, verifiedMimeType, maxLen);
                content.add(newTextContent(text));
                String reportMsg = "readFile error, but retry result is normal, mimeType: " + FileUtils.getMimeType(file) +
                        ", verifiedMimeType: " + verifiedMimeType + ", suffix: " + FileUtils.getSuffix(file) + ", fileLen: " +
                        fileSize + ", exception: " + throwable.getMessage();
                DmpLog.reportWithThrowable(TAG, reportMsg, throwable);
                NormalException exception;
                if (throwable instanceof NormalException) {
                    exception = (NormalException) throwable;
                } else {
                    exception = new NormalException(throwable, 14002);
                }
                BuriedManager.getInstance().submit(BuriedModel.createExceptionEvent(exception,reportMsg,null,null,null));
            } else {
                throw throwable;
            }
        }
        return content;
    }

    /**
     * Only msword is handled; any other type leaves text null and throws. The result is cut to
     * maxLen, e.g. 12000 chars with maxLen 10000 keeps the first 10000.
     */
    public static String readByOriginMethod(String file, String verifiedMimeType, int maxLen) throws IOException {
        String text = null;
        if ("application/msword".equals(verifiedMimeType)) {
            text = extractWordText(file);
        }
        if (text == null) {
            throw new IOException("readByOriginMethod failed, content is null");
        }
        return text.length() > maxLen ? text.substring(0, maxLen) : text;
    }

    public static FileContentItem newTextContent(String text) {
        return new FileContentItem(ContentType.TEXT, text, null);
    }

    /**
     * 从输入流读取字符，并返回 |
     *
     * @param reader reader |
     * @return 读出的字符 |
     * @throws IOException IOException |
     */
    public static String readAllText(BufferedReader reader) throws IOException {
        // Passing 0 disables the limit, so the whole stream is read with a newline after every
        // line.
        return readTextLimited(reader, 0);
    }

    public static String readTextLimited(BufferedReader reader, int maxLen) throws IOException {
        StringBuilder text = new StringBuilder();
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            // A maxLen of 0 or less means no limit. When the next line and its newline would overflow, only the
            // remaining room is appended, with no newline. For example, with maxLen 10, "abcdef\n"
            // (7) plus "ghij" gives "abcdef\nghi" (10).
            if (maxLen > 0 && (text.length() + line.length()) >= maxLen) {
                text.append(line, 0, maxLen - text.length());
                break;
            }
            text.append(line).append('\n');
        }
        return text.toString();
    }

    /**
     * Decodes with the platform default charset; on IOException it logs, reports code 14001 with
     * the resource name, and returns null.
     */
    public static String readUriText(int resId, Uri uri) {
        try (InputStream input = ContextUtils.getContext().getContentResolver().openInputStream(uri)) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, Charset.defaultCharset()))) {
                return readAllText(reader);
            }
        } catch (IOException e) {
            String sanitized = DmpLog.sanitize(uri);
            DmpLog.error(TAG, "read file error, uri:" + sanitized + ", exception: " + e.getMessage());
            DmpLog.reportThrowable(TAG, e);
            String pkg = ConfigManager.getInstance().getResource(resId);
            BuriedManager.getInstance().submit(BuriedModel.createExceptionEvent(new NormalException(e, 14001),"read file error",pkg,null,null));
            return null;
        }
    }

    /**
     * 读取文档内容文本 |
     */
    public static List<FileContentItem> extractOle2(String file, int maxLen, int maxImages, boolean extractImage) throws IOException {
        // The extractor is declared outside the try so the finally can close it;
        // try-with-resources closes the file system before that finally runs.
        FileContentExtractor e = null;
        try (POIFSFileSystem ole = new POIFSFileSystem(new File(file))) {
            // With AI ask support, the root entries choose the extractor in this order, so a file
            // with both presentation and Word streams is treated as a presentation; without
            // support, the older extractor receives the open file system.
            if (DMPInfo.getInstance().isAiAskSupported()) {
                // 检查文件类型
                DirectoryNode root = ole.getRoot();
                if (root.hasEntry("PowerPoint Document")) {
                    e = new PptContentExtractor(file);
                } else if (root.hasEntry("WordDocument")) {
                    e = new DocContentExtractor(file, root);
                } else if (root.hasEntry("Workbook")) {
                    e = new XlsContentExtractor(file);
                }
            } else {
                // 兼容旧的解析方式 |
                DmpLog.info(TAG, "Using old extractor when not support AI ask or export");
                e = new OleContentExtractor(ole, file);
            }

            // Reached only when no root entry matched; FatalException code 18005.
            if (e == null) {
                throw new FatalException("Unsupported OLE2 file: " + DmpLog.sanitize(file), 18005, 30);
            }
            List<FileContentItem> ret = e.extract(maxLen, maxImages, extractImage);
            lastParsedSize = e.getFileSize() + e.getLastModified();
            return ret;
        } finally {
            if (e != null) { e.close(); }
        }
    }

    public static List<FileContentItem> extractOoxml(String file, int maxLen, int maxImages, boolean extractImage) throws IOException {
        FileContentExtractor e = null;
        try (ZipFile zipFile = new ZipFile(file)) {
            // An archive with no entries yields an empty list without choosing an extractor.
            if (zipFile.size() <= 0) {
                return Collections.emptyList();
            } else {
                if (DMPInfo.getInstance().isAiAskSupported()) {
                    // 使用新的 Extractor 解析 OOXML 文件
                    if (zipFile.getEntry("xl/workbook.xml") != null) {
                        e = new XlsxContentExtractor(file, zipFile);
                    } else if (zipFile.getEntry("ppt/tableStyles.xml") != null) {
                        e = new PptxContentExtractor(file, zipFile);
                    } else if (zipFile.getEntry("word/styles.xml") != null || zipFile.getEntry("word/document.xml") != null) {
                        e = new DocxContentExtractor(file, zipFile);
                    }
                } else {
                    // 兼容旧的解析方式 |
                    DmpLog.info(TAG, "Using old extractor when not support AI ask or export");
                    e = new OoxmlContentExtractor(zipFile);
                }
                if (e != null) {
                    List<FileContentItem> ret = e.extract(maxLen, maxImages, extractImage);
                    lastParsedSize = e.getFileSize() + e.getLastModified();
                    return ret;
                } else {
                    // Reached only when no known part was found; FatalException code 18004.
                    throw new FatalException("Unsupported OOXML file: : " + DmpLog.sanitize(file), 18004, 30);
                }
            }
        } finally {
            if (e != null) { e.close(); }
        }
    }
    /**
     * Returns the whole document text with no limit; readByOriginMethod does the truncation.
     */
    public static String extractWordText(String file) throws IOException {
        try (FileInputStream is = new FileInputStream(file)) {
            try (WordExtractor extractor = new WordExtractor(is)) {
                return extractor.getText();
            }
        }
    }

    /**
     * The PDFBox resource loader is initialized only when not yet ready, but debug logging is
     * switched off on every call.
     */
    public static List<FileContentItem> extractPdf(String file, int maxLen, int maxImages, boolean extractImage) {
        // 确保 PDFBox 资源加载器已初始化 |
        if (!PDFBoxResourceLoader.isReady()) {
            // 初始化应用资源 |
            PDFBoxResourceLoader.init(ContextUtils.getContext());
        }

        // 关闭调试日志 |
        PDFBoxConfig.setDebugLoggingEnabled(false);

        try (PdfContentExtractor e = new PdfContentExtractor(file)) {
            return e.extract(maxLen, maxImages, extractImage);
        }
    }

    /**
     * The charset is detected in a separate pass that opens the file again, so the file is read
     * twice.
     */
    public static String readTextFile(String file, int maxLen) throws IOException {
        // 猜测字符集 |
        String charSet = detectCharset(new File(file));
        try (InputStream fis = new FileInputStream(file)) {
            try (InputStreamReader in = new InputStreamReader(fis, charSet)) {
                try (BufferedReader reader = new BufferedReader(in)) {
                    return readTextLimited(reader, maxLen);
                }
            }
        }
    }

    /**
     * Checks the first bytes for a UTF-16LE, UTF-16BE or UTF-8 byte order mark; without one, the
     * stream is reset and detectUtf8 scans it, and GBK remains when that returns null. An empty
     * file returns GBK at once.
     */
    public static String detectCharset(File file) throws IOException {
        // 使用try-with-resources语句管理InputStream资源 |
        try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file))) {
            String charset = "GBK"; // 默认编码
            boolean checked = false;
            bis.mark(0);
            byte[] first3Bytes = new byte[3];
            int readCount = bis.read(first3Bytes, 0, 3);
            if (readCount == -1) {
                return charset;
            }
            // For files shorter than three bytes the unread slots stay 0, which never equals the
            // byte values tested here.
            if (first3Bytes[0] == (byte) 0xFF && first3Bytes[1] == (byte) 0xFE) {
                charset = "UTF-16LE";
                checked = true;
            } else if (first3Bytes[0] == (byte) 0xFE && first3Bytes[1] == (byte) 0xFF) {
                charset = "UTF-16BE";
                checked = true;
            } else if (first3Bytes[0] == (byte) 0xEF && first3Bytes[1] == (byte) 0xBB && first3Bytes[2] == (byte) 0xBF) {
                charset = "UTF-8";
                checked = true;
            }
            bis.reset();
            if (!checked) {
                // 如果没有BOM标记，尝试检测UTF-8 |
                String utf8Result = detectUtf8(bis);
                if (utf8Result != null) {
                    charset = utf8Result;
                }
            }
            return charset;
        }
    }

    /**
     * Reads byte by byte, and the first non-ASCII lead byte decides the result. A byte of 240 or
     * more, or a stray continuation byte (128-191), gives null. A two-byte lead followed by a
     * continuation byte keeps scanning. A three-byte lead followed by two continuation bytes
     * returns UTF-8 at once. For example 0xE4 0xBD 0xA0 returns UTF-8, while input that is all
     * ASCII or holds only two-byte sequences reaches end of stream and returns null.
     */
    public static String detectUtf8(BufferedInputStream bis) throws IOException {
        int b;
        while ((b = bis.read()) != -1) {
            if (b >= 240) {
                return null;
            }
            if (128 <= b && b <= 191) {
                return null;
            }
            if (192 <= b && b <= 223) {
                int b1 = bis.read();
                if (128 <= b1 && b1 <= 191) {
                    continue;
                } else {
                    return null;
                }
            }
            if (224 <= b && b <= 239) {
                int b1 = bis.read();
                if (128 <= b1 && b1 <= 191) {
                    int b2 = bis.read();
                    if (128 <= b2 && b2 <= 191) {
                        return "UTF-8";
                    }
                }
                return null;
            }
        }
        return null;
    }

    public static int countTextLength(List<FileContentItem> contents) {
        // Sums the text length of every item, non-text items included; contents must not be null.
        return contents.stream().map(c -> c.getText().length()).mapToInt(Integer::valueOf).sum();
    }

    /**
     * 拼接文件内容对象列表为字符串 |
     */
    public static String joinContent(List<FileContentItem> contents, boolean onlyText) {
        // Null input gives null; texts are concatenated with no separator, and with onlyText every
        // non-TEXT item is skipped.
        StringBuilder sb = new StringBuilder();
        if (contents == null) return null;
        for (FileContentItem content : contents) {
            if (onlyText && content.getType() != ContentType.TEXT) {
                continue;
            }
            sb.append(content.getText());
        }
        return sb.toString();
    }


    /**
     * Writes a record with the caller's mime type and exception type name. Once this process has
     * made 1000 more adds than removes, no record is written, but readFile still calls
     * removeFromBlackList after a successful read.
     */
    public static void addBlackList(int resId, String file, long fileTime, String mimeType, String exp) {
        if (blackListCount < 1000) {
            // 新增黑名单记录数达到1000时，不再增加 |
            ExceptionTableAdapter.ExceptionRecord record = new ExceptionTableAdapter.ExceptionRecord(mimeType, 1, file, fileTime, exp, "ADD_BLACK_LIST");
            ExceptionTableAdapter adapter = ExceptionTableAdapter.Companion.initForDb(resId);
            adapter.addException(record);
            blackListCount++;
        }
    }
    /**
     * Deletes the record by path and lowers the counter whether or not a record was written, so
     * each successful read frees one slot below the 1000 cap.
     */
    public static void removeFromBlackList(int resId, String file) {
        ExceptionTableAdapter adapter = ExceptionTableAdapter.Companion.initForDb(resId);
        adapter.deleteException(file);
        blackListCount--;
    }
}
