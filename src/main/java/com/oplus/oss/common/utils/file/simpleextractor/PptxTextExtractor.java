package com.oplus.oss.common.utils.file.simpleextractor;

import com.oplus.oss.common.utils.file.ZipXmlTextExtractor;

import java.io.IOException;
import java.util.zip.ZipFile;

/**
 * Text of a .pptx file: the a:t runs of its slides, in slide number order.
 */
public class PptxTextExtractor extends ZipXmlTextExtractor {
    public PptxTextExtractor(ZipFile zipFile) {
        super(zipFile, "t");
    }

    @Override
    public boolean accept(String s) {
        return s.startsWith("ppt/slides/slide") && s.endsWith(".xml");
    }

    @Override
    public int compareSheetPaths(String path1, String path2) {
        return Integer.compare(slideIndex(path1), slideIndex(path2));
    }

    private int slideIndex(String path) {
        try {
            // "ppt/slides/slide" is 16 characters long, ".xml" 4.
            return Integer.parseInt(path.substring(16, path.length() - 4));
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }

    @Override
    public void close() throws IOException {
        content = null;
        zipFile.close();
    }
}
