/*
 * Reads a file as text lines through a BufferedReader in the platform default charset. It hands
 * the text to the tokenizer either line by line or in chunks of a requested size. Every line read
 * goes through limitLength, which caps the total characters handed out at maxLength, where 0 means
 * no cap. open must succeed before consume, and close clears the reader, the cap counter and the
 * buffered line, so the stream can be opened again. Subclasses replace open and readLine to read
 * from other sources and keep consume and limitLength.
 */
package com.oplus.oss.enginecore.indexengine.stream;

import android.text.TextUtils;

import com.oplus.oss.common.utils.DmpLog;
import com.search.queryparser.base.IStream;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import org.jetbrains.annotations.NotNull;

/**
 * 文件输入流公共基类
 */
public class BaseFileStream implements IStream {
    /**
     * 句子分割符
     */
    public static final char[] separators = {'。', '.', '，', ',', '；', ';', ' '};
    public String path;
    public final int maxLength;
    /**
     * Starts as an empty string, so the first consume appends nothing, pulls the first real line
     * and then tries to fit it.
     */
    public String currentLine = "";
    public BufferedReader reader;
    /**
     * Counts only characters actually let through by limitLength; it may pass maxLength once, when
     * the last line is cut.
     */
    public int consumedLength;

    public BaseFileStream(String path, int maxLength) {
        this.path = path;
        this.maxLength = maxLength;
    }

    public boolean isOpen() {
        return reader != null;
    }

    /**
     * Example with maxLength 10: after 7 characters, a 6-character line pushes the count to 13,
     * and 6+10-13=3 characters are returned, giving exactly 10 in total. Every later call sees
     * 13>=10 and returns null, which ends reading. Null and empty lines pass through and do not
     * count.
     */
    public String limitLength(String line) {
        if (maxLength == 0 || line == null || line.length() == 0) {
            return line;
        }

        // exceed
        if (consumedLength >= maxLength) {
            DmpLog.report("BaseFileStream", "limit1, len limited:" + this);
            return null;
        }

        consumedLength += line.length();
        // exceed too much, need to cut
        if (consumedLength > maxLength) {
            DmpLog.report("BaseFileStream", "limit2, len limited:" + this);
            return line.substring(0, line.length() + maxLength - consumedLength);
        }

        return line;
    }

    @Override
    public boolean close() {
        // Cleared before the reader check, so even a stream that never opened starts from a fresh
        // cap.
        consumedLength = 0;
        currentLine = "";
        if (reader == null) {
            // 空指针，直接返回无需重复关闭
            return true;
        }
        try {
            reader.close();
            reader = null;
            return true;
        } catch (IOException error) {
            DmpLog.error("BaseFileStream", "close error: " + error.getMessage());
            return false;
        }
    }

    @Override
    public String consume(int charCount) {
        StringBuilder content = new StringBuilder();
        if (!this.isOpen()) {
            throw new UnsupportedOperationException("File is not opened");
        }
        //BufferedReader每次按行读取的，无法准确的按字符个数读取。
        //按照句子优先原则，尽量按行读取完毕
        while (currentLine != null && content.length() + currentLine.length() <= charCount) {
            content.append(currentLine);
            currentLine = readLine();
        }
        //如果一行的内容过长，在分隔符处截断
        if (content.length() == 0 && currentLine != null) {
            // Reached only when the pending line alone is longer than charCount. Separators are
            // tried in array order, not by position: with a ',' at 50 and a '。' at 80 and
            // charCount 100, '。' is checked first, so the cut is at 80. The separator stays at the
            // start of the remainder.
            for (char separator : separators) {
                int index = currentLine.indexOf(separator);
                if (index >= 0 && index < charCount) {
                    content.append(currentLine, 0, index);
                    currentLine = currentLine.substring(index);
                    break;
                }
            }
            //如果依然没找到分隔符，就按照charCount字符数进行分割。
            if (content.length() == 0) {
                // The pending line is known to be longer than charCount here, so both substrings
                // are in range. A separator at index 0 also ends up here, because it adds nothing
                // to the content.
                content.append(currentLine.substring(0, charCount));
                currentLine = currentLine.substring(charCount);
                DmpLog.report("BaseFileStream", "consume, term may be split, "
                        + "str1:" + DmpLog.sanitize(content) + ", str2:" + DmpLog.sanitize(currentLine));
            }
        }

        if (content.length() == 0) {
            // Null signals the end of the stream to the caller; an empty string is never returned.
            return null;
        }

        return content.toString();
    }

    @Override
    public boolean open() {
        if (reader != null) {
            DmpLog.report("BaseFileStream", "open, already opened");
            return true;
        }
        try {
            if (TextUtils.isEmpty(path)) {
                DmpLog.error("BaseFileStream", "open failed:" + this);
                return false;
            }
            // FileInputStream throws FileNotFoundException for a missing or unreadable path, and
            // this is turned into a false return.
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), Charset.defaultCharset()));
            return true;
        } catch (FileNotFoundException error) {
            // record error info
            DmpLog.error("BaseFileStream", "open error: " + error.getMessage());
            return false;
        }
    }

    @Override
    public String readLine() {
        if (reader == null) {
            DmpLog.report("BaseFileStream", "readLine:mBufferedReader is null");
            return null;
        }
        try {
            return limitLength(reader.readLine());
        } catch (IOException exception) {
            DmpLog.error("BaseFileStream", "readLine error: " + exception.getMessage());
            return null;
        }
    }

    @Override
    public boolean reset() {
        // Rewinding is not supported; the file has to be closed and opened again.
        throw new UnsupportedOperationException("unsupported");
    }

    @NotNull
    @Override
    public String toString() {
        return "File:" + DmpLog.sanitize(path);
    }
}
