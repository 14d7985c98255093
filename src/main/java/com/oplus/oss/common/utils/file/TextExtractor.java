package com.oplus.oss.common.utils.file;

import java.io.Closeable;
import java.io.IOException;

/**
 * Pulls the plain text out of one office file. A maxLength of zero or less means no cap.
 */
public interface TextExtractor extends ExtractorHandle, Closeable {
    String extract(int maxLength) throws IOException;
}
