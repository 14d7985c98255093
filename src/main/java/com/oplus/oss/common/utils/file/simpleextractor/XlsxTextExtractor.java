/*
 * Pulls plain text out of an xlsx zip package in two passes over one shared ZipFile: sheet names
 * from the workbook part, then cell values from the worksheet parts. Before the cell pass, the
 * shared-strings part is read into a list, because a shared-string cell stores only an index into
 * that list. A positive character budget is split between the passes. The nested extractors' close
 * methods only drop their buffers, leaving the ZipFile to be closed by the outer close.
 */
package com.oplus.oss.common.utils.file.simpleextractor;

import android.text.TextUtils;

import com.oplus.oss.common.utils.file.TextExtractor;
import com.oplus.oss.common.utils.file.ZipXmlTextExtractor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XlsxTextExtractor implements TextExtractor {
    public ZipFile zipFile;

    public XlsxTextExtractor(ZipFile zipFile) {
        this.zipFile = zipFile;
    }

    @Override
    public String extract(int maxLength) throws IOException {
        final StringBuilder text = new StringBuilder();
        try (WorkbookNameExtractor workbookNameExtractor = new WorkbookNameExtractor(zipFile)) {
            String workbookStr = workbookNameExtractor.extract(maxLength);
            if (workbookStr != null) {
                text.append(workbookStr);
            }
        }

        // The sheet pass gets whatever budget the names left. With maxLength 100 and 30 characters
        // of names, it is given 70, and when the names use the whole budget the sheets are not
        // read. A limit of zero or less is passed on unchanged.
        if (maxLength > 0) {
            maxLength -= text.length();
            if (maxLength <= 0) {
                return text.toString();
            }
        }
        try (SheetTextExtractor sheetTextExtractor = new SheetTextExtractor(zipFile)) {
            String sheetStr = sheetTextExtractor.extract(maxLength);
            if (sheetStr != null) {
                text.append(sheetStr);
            }
        }
        return text.toString();
    }

    @Override
    public void close() throws IOException {
        // zipFile is cleared after closing, so a second close does nothing.
        ZipFile tmp = zipFile;
        if (tmp != null) {
            tmp.close();
            zipFile = null;
        }
    }

    public static class WorkbookNameExtractor extends ZipXmlTextExtractor {
        public WorkbookNameExtractor(ZipFile zipFile) {
            super(zipFile);
        }

        @Override
        public void onStartTag(XmlPullParser xpp) {
            // Each sheet element contributes its name attribute, followed by a space.
            if ("sheet".equals(xpp.getName())) {
                appendText(xpp.getAttributeValue(null, "name"), " ");
            }
        }

        @Override
        public void close() throws IOException {
            content = null;
        }

        @Override
        public boolean accept(String s) {
            return s.startsWith("xl/workbook.xml");
        }
    }

    public static class SheetTextExtractor extends ZipXmlTextExtractor {
        public boolean stringCell = false;

        public List<String> sheetStrings;

        public SheetTextExtractor(ZipFile zipFile) {
            super(zipFile);
        }

        @Override
        public String extract(int maxLength) throws IOException {
            try (SharedStringsExtractor sharedStringsExtractor = new SharedStringsExtractor(zipFile)) {
                // Need to parse sharedStrings.xml first
                sharedStringsExtractor.extract(maxLength);
                // The list must be taken before the try block ends, because
                // SharedStringsExtractor.close sets it to null.
                sheetStrings = sharedStringsExtractor.getStrings();
            }
            return super.extract(maxLength);
        }

        @Override
        public void onStartTag(XmlPullParser xpp) {
            String tag = xpp.getName();
            if ("c".equals(tag)) {
                // Each c element resets the flag. Only cells whose t attribute is s hold a
                // shared-string index in their v child.
                stringCell = "s".equals(xpp.getAttributeValue(null, "t"));
            }
            if ("v".equals(tag)) {
                inTextTag = true;
            }
        }

        @Override
        public void close() {
            content = null;
            sheetStrings = null;
        }

        @Override
        public void onText(XmlPullParser xpp) throws IOException, XmlPullParserException {
            if (inTextTag) {
                inTextTag = false;
                String vStr = xpp.nextText();
                // Example: a cell with t="s" and v 3 appends sheetStrings.get(3). Any other cell
                // appends its v text as written, such as a raw number. The flag is cleared after
                // one use.
                if (stringCell) {
                    stringCell = false;
                    if (!TextUtils.isEmpty(vStr) && TextUtils.isDigitsOnly(vStr)) {
                        int idx = Integer.parseInt(vStr);
                        // An index outside the list adds nothing. The list can be shorter than the
                        // part when the shared-strings pass hit the character budget.
                        if (idx >= 0 && idx < sheetStrings.size()) {
                            appendText(sheetStrings.get(idx), " ");
                        }
                    }
                } else {
                    appendText(vStr, " ");
                }
            }
        }

        @Override
        public boolean accept(String s) {
            return s.startsWith("xl/worksheets/sheet") && s.endsWith(".xml");
        }

        @Override
        public int compareSheetPaths(String path1, String path2) {
            return Integer.compare(parseSheetIndex(path1), parseSheetIndex(path2));
        }

        private int parseSheetIndex(String path) {
            try {
                // The prefix xl/worksheets/sheet is 19 characters and .xml is 4, so
                // xl/worksheets/sheet12.xml yields 12. Numeric comparison puts sheet2 before
                // sheet10, and a name without a number there sorts last as Integer.MAX_VALUE.
                return Integer.parseInt(path.substring(19, path.length() - 4));
            } catch (NumberFormatException e) {
                return Integer.MAX_VALUE;
            }
        }
    }

    public static class SharedStringsExtractor extends ZipXmlTextExtractor {
        public List<String> strings = new ArrayList<>();
        public int charCount = 0;

        public SharedStringsExtractor(ZipFile zipFile) {
            super(zipFile, "t");
        }

        @Override
        public void close() throws IOException {
            strings = null;
        }

        @Override
        public void onText(XmlPullParser xpp) throws IOException, XmlPullParserException {
            if (inTextTag) {
                inTextTag = false;
                String text = xpp.nextText();
                // charCount sums only the lengths of kept strings. Example: with maxLength 10,
                // charCount 7 and text hello, 12 is at least 10, so hel is kept and truncated is
                // set. Once charCount reaches the budget, any later string is cut to empty.
                if (maxLength > 0 && charCount + text.length() >= maxLength) {
                    text = text.substring(0, maxLength - charCount);
                    truncated = true;
                }

                // Even a shortened or empty entry is added, so each string's position in the list
                // stays equal to its shared-string index.
                strings.add(text);
                charCount += text.length();
            }
        }

        @Override
        public boolean accept(String s) {
            return s.startsWith("xl/sharedStrings.xml");
        }

        public List<String> getStrings() {
            return strings;
        }
    }
}
