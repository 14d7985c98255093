package com.oplus.oss.common.utils.file.simpleextractor;

import com.oplus.oss.common.utils.file.TextExtractor;

import java.io.IOException;

import org.apache.poi.hslf.usermodel.HSLFSlideShow;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.sl.extractor.SlideShowExtractor;

/**
 * Text of a PowerPoint 97-2003 (.ppt) file, slide by slide.
 */
public class PptOleExtractor implements TextExtractor {
    public POIFSFileSystem fileSystem;

    public PptOleExtractor(POIFSFileSystem fileSystem) {
        this.fileSystem = fileSystem;
    }

    @Override
    public String extract(int maxLength) throws IOException {
        try (SlideShowExtractor<?, ?> extractor = new SlideShowExtractor<>(new HSLFSlideShow(fileSystem))) {
            return cap(extractor.getText(), maxLength);
        }
    }

    @Override
    public void close() throws IOException {
        if (fileSystem != null) {
            fileSystem.close();
            fileSystem = null;
        }
    }

    /** Cuts text to maxLength characters; zero or less means no cap. */
    static String cap(String text, int maxLength) {
        if (text == null || maxLength <= 0 || text.length() <= maxLength) {
            return text;
        }
        return text.substring(0, maxLength);
    }
}
