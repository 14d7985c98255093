package com.oplus.oss.common.utils.file;

import android.text.TextUtils;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the xml parts of an OOXML zip that {@link #accept} names, in {@link #compareSheetPaths}
 * order, and collects the text of every textTag element (local name, namespaces processed),
 * separated by spaces and capped at maxLength.
 */
public abstract class ZipXmlTextExtractor implements TextExtractor {
    public ZipFile zipFile;
    public final String textTag;
    public StringBuilder content;
    public boolean inTextTag;
    public int maxLength;
    public boolean truncated;

    public ZipXmlTextExtractor(ZipFile zipFile) {
        this(zipFile, null);
    }

    public ZipXmlTextExtractor(ZipFile zipFile, String textTag) {
        this.zipFile = zipFile;
        this.textTag = textTag;
    }

    public abstract boolean accept(String entryName);

    public int compareSheetPaths(String path1, String path2) {
        return path1.compareTo(path2);
    }

    @Override
    public String extract(int maxLength) throws IOException {
        this.maxLength = maxLength;
        content = new StringBuilder();
        List<String> names = new ArrayList<>();
        Enumeration<? extends ZipEntry> entries = zipFile.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            if (!entry.isDirectory() && accept(entry.getName())) {
                names.add(entry.getName());
            }
        }
        names.sort(this::compareSheetPaths);
        for (String name : names) {
            if (truncated) {
                break;
            }
            try (InputStream in = zipFile.getInputStream(zipFile.getEntry(name))) {
                XmlPullParser xpp = Xml.newPullParser();
                xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                xpp.setInput(in, null);
                for (int type = xpp.getEventType(); type != XmlPullParser.END_DOCUMENT && !truncated;
                        type = xpp.next()) {
                    if (type == XmlPullParser.START_TAG) {
                        onStartTag(xpp);
                        onText(xpp);
                    }
                }
            } catch (XmlPullParserException e) {
                throw new IOException(e);
            }
        }
        return content.toString();
    }

    /** Marks the start of a text element; subclasses pick their own elements. */
    public void onStartTag(XmlPullParser xpp) {
        if (textTag != null && textTag.equals(xpp.getName())) {
            inTextTag = true;
        }
    }

    /** Called on each start tag after {@link #onStartTag}; reads the element text if marked. */
    public void onText(XmlPullParser xpp) throws IOException, XmlPullParserException {
        if (inTextTag) {
            inTextTag = false;
            appendText(xpp.nextText(), " ");
        }
    }

    public void appendText(String str, String separator) {
        if (TextUtils.isEmpty(str)) {
            return;
        }
        if (maxLength > 0 && content.length() + str.length() >= maxLength) {
            content.append(str, 0, maxLength - content.length());
            truncated = true;
        } else {
            content.append(str).append(separator);
        }
    }

    @Override
    public void close() throws IOException {
        content = null;
    }
}
