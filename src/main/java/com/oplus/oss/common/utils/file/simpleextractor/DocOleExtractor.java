package com.oplus.oss.common.utils.file.simpleextractor;

import com.oplus.oss.common.utils.file.TextExtractor;

import java.io.IOException;

import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.hwpf.extractor.WordExtractor;
import org.apache.poi.poifs.filesystem.DirectoryNode;

/**
 * Text of a Word 97-2003 (.doc) file, read from the root of its OLE2 file system.
 */
public class DocOleExtractor implements TextExtractor {
    public DirectoryNode directory;

    public DocOleExtractor(DirectoryNode directory) {
        this.directory = directory;
    }

    @Override
    public String extract(int maxLength) throws IOException {
        try (WordExtractor extractor = new WordExtractor(new HWPFDocument(directory))) {
            return PptOleExtractor.cap(extractor.getText(), maxLength);
        }
    }

    @Override
    public void close() throws IOException {
        if (directory != null) {
            directory.getFileSystem().close();
            directory = null;
        }
    }
}
