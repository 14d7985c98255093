/*
 * Adapts a LineReader to the tokenizer's stream interface and forwards open, close, reset,
 * readLine and consume to it. Text returned by readLine and consume passes through a running
 * character cap, where a maxLength of 0 disables the cap. close and reset both zero the counter,
 * so the next pass gets the full budget again.
 */
package com.oplus.oss.enginecore.indexengine.stream;

import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.enginecore.base.LineReader;
import com.search.queryparser.base.IStream;

import org.jetbrains.annotations.NotNull;

/**
 * LineReader数据流
 */
public class ReaderStream implements IStream {
    public final LineReader reader;
    public final int maxLength;
    public int consumedLength;

    public ReaderStream(LineReader lineReader, int maxContent) {
        reader = lineReader;
        maxLength = maxContent;
    }

    /**
     * Works the same way as BaseFileStream's cap: once the running total reaches maxLength, every
     * call returns null; a line that crosses the limit is cut so that the total is exactly
     * maxLength; null and empty lines are not counted.
     */
    private String limitLength(String line) {
        if (maxLength == 0 || line == null || line.length() == 0) {
            return line;
        }

        // exceed
        if (consumedLength >= maxLength) {
            DmpLog.report("ReaderStream", "limit1, len limited:" + this);
            return null;
        }

        consumedLength += line.length();
        // exceed too much, need to cut
        if (consumedLength > maxLength) {
            DmpLog.report("ReaderStream", "limit2, len limited:" + this);
            return line.substring(0, line.length() + maxLength - consumedLength);
        }

        return line;
    }

    @Override
    public boolean close() {
        consumedLength = 0;
        return reader.close();
    }

    @Override
    public String consume(int iCount) {
        // Unlike BaseFileStream, the chunking by iCount is left to the LineReader, and only the
        // character cap is applied here.
        return limitLength(reader.getLine(iCount));
    }

    @Override
    public boolean open() {
        return reader.open();
    }

    @Override
    public String readLine() {
        return limitLength(reader.readLine());
    }

    @Override
    public boolean reset() {
        // The counter is cleared even when the reader's reset returns false.
        consumedLength = 0;
        return reader.reset();
    }

    @NotNull
    @Override
    public String toString() {
        return "Reader:" + reader;
    }
}
