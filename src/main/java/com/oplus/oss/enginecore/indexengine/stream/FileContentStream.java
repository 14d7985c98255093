/*
 * Offers a file's text as a stream in one of two modes, chosen on each open by MIME type. Files of
 * type "text/plain" use the inherited BufferedReader path. All other files are read at once
 * through FileReader, using the resource id, the size cap, the identification and the checksum,
 * and the text is split into lines held in memory. isOpen and readLine follow whichever mode the
 * last open picked, and limitLength caps lines in both modes.
 */
package com.oplus.oss.enginecore.indexengine.stream;

import android.text.TextUtils;

import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.common.utils.file.FileReader;
import com.oplus.oss.common.utils.file.FileUtils;

/**
 * FileContentStream
 * plain text files are read line by line, other files are read as extracted text content
 */
public class FileContentStream extends BaseFileStream {
    public String[] lines;
    public int lineIndex;
    public boolean plainText;
    public final int resourceId;
    public String identification;
    public long checksum;

    public FileContentStream(int resourceId, String path, int maxLength, String identification, long checksum) {
        super(path, maxLength);
        this.resourceId = resourceId;
        this.identification = identification;
        this.checksum = checksum;
    }

    @Override
    public boolean isOpen() {
        // In extracted mode the stream counts as open once the line array exists, even when that
        // array is empty.
        return plainText ? super.isOpen() : lines != null;
    }

    @Override
    public boolean close() {
        // Dropping the lines makes a later open extract the file content again.
        lines = null;
        lineIndex = 0;
        return super.close();
    }

    @Override
    public boolean open() {
        plainText = "text/plain".equals(FileUtils.getMimeType(path));
        if (plainText) {
            return super.open();
        }
        if (lines == null) {
            //Read file text content
            String content = FileReader.joinContent(FileReader.readFile(resourceId, path, maxLength, identification, checksum), true);
            if (TextUtils.isEmpty(content)) {
                lines = new String[0];
            } else {
                // The pattern splits on CRLF, CR or LF, so text from any of those line-ending
                // styles yields the same lines.
                lines = content.split("\r\n|\r|\n");
            }
            return true;
        }
        DmpLog.report("FileStream", "open, already opened");
        return true;
    }

    @Override
    public String readLine() {
        if (plainText) {
            return super.readLine();
        }
        // In extracted mode open must have run first, since lines is read directly here.
        if (lineIndex < lines.length) {
            return limitLength(lines[lineIndex++]);
        }
        return null;
    }

    @Override
    public boolean reset() {
        // The index is zeroed, but the base reset then throws UnsupportedOperationException, so
        // the call never returns normally.
        lineIndex = 0;
        return super.reset();
    }
}
