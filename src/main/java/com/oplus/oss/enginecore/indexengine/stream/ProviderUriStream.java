/*
 * Reads the text behind an Android content URI through the app context's ContentResolver. It
 * replaces only open, so reading, chunking in consume and the content cap all come from
 * BaseFileStream. The base path is null here, so toString and the log messages identify the stream
 * by its URI instead.
 */
package com.oplus.oss.enginecore.indexengine.stream;

import android.net.Uri;

import com.oplus.oss.common.utils.ContextUtils;
import com.oplus.oss.common.utils.DmpLog;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import org.jetbrains.annotations.NotNull;

/**
 * 文件输入流
 */
public class ProviderUriStream extends BaseFileStream {
    public final Uri uri;

    public ProviderUriStream(Uri uri, int maxLength) {
        // A null path is passed because open is replaced below and never reads it.
        super(null, maxLength);
        this.uri = uri;
    }

    @Override
    public boolean open() {
        if (reader != null) {
            DmpLog.report("ProviderFileStream", "open, already opened");
            return true;
        }
        try {
            InputStream inputStream = ContextUtils.getContext().getContentResolver().openInputStream(uri);
            // openInputStream can return null for some providers, and that case is reported as a
            // failed open, not as an exception.
            if (inputStream == null) {
                DmpLog.error("ProviderFileStream", "open failed:" + this);
                return false;
            }
            // The provider stream is decoded with the platform default charset, the same as plain
            // files.
            reader = new BufferedReader(new InputStreamReader(inputStream, Charset.defaultCharset()));
            return true;
        } catch (FileNotFoundException error) {
            // record error info
            DmpLog.error("ProviderFileStream", "open error: " + error.getMessage());
            return false;
        }
    }

    @NotNull
    @Override
    public String toString() {
        return "FileUri:" + DmpLog.sanitize(uri);
    }
}
