package com.oplus.oss.common.utils.file.simpleextractor;

import com.oplus.oss.common.utils.file.ZipXmlTextExtractor;

import java.io.IOException;
import java.util.zip.ZipFile;

/**
 * Text of a .docx file: the w:t runs of its main document part.
 */
public class DocxTextExtractor extends ZipXmlTextExtractor {
    public DocxTextExtractor(ZipFile zipFile) {
        super(zipFile, "t");
    }

    @Override
    public boolean accept(String s) {
        return s.equals("word/document.xml");
    }

    @Override
    public void close() throws IOException {
        content = null;
        zipFile.close();
    }
}
