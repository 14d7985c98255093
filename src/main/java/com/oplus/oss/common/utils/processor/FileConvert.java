/*
 * Converts raw file-index columns into index field values: access URIs, type and source codes,
 * suffixes, hidden flags, titles, tag text and checksums. toFileType and toFileSource call init,
 * which reads the file index config once into static fields. Both hand back shared cached arrays,
 * so callers must not modify what they receive. The base URI is likewise read once and kept.
 * Arguments are cast directly, so a wrong type or a missing element throws.
 */
package com.oplus.oss.common.utils.processor;

import android.system.Os;
import android.text.TextUtils;
import android.util.SparseArray;

import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.config.ConfigManager;
import com.oplus.oss.config.IndexConfig;
import com.oplus.oss.config.index.FileSourceConfig;
import com.oplus.oss.config.index.FileTypeConfig;

import java.io.File;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

public class FileConvert {
    private static final String TAG = "FileConvert";
    public static final String ARRAY_SPLITTER = "\n";
    public static final int SUPPORT_CONTEXT_YES = 1;
    public static final int SUPPORT_CONTEXT_NO = 0;

    private static final Object DEFAULT_SUPPORT_CONTEXT_OBJECT = new Object[]{SUPPORT_CONTEXT_YES};
    private static final Object[] HIDDEN_FILE_YES = new Object[]{1};
    private static final Object[] HIDDEN_FILE_NO = new Object[]{0};
    private static final char HIDDEN_FILE_PREFIX = '.';
    private static final char SUFFIX_SEPARATOR = '.';

    private static List<FileTypeConfig> sFileTypeConfigs;
    private static List<FileSourceConfig> sFileSourceConfigs;
    private static Object[] sIntObjects;
    private static SparseArray<Object[]> sSourceObjects;
    private static int sFileTypeUndefined;
    private static int sFileSourceUndefined;

    private static String sBaseUri;

    private static final int RELATIVE_NAME_GROUP = 1;
    /**
     * Captures everything after the /storage/emulated/<n>/ prefix, where n is built from the
     * process uid, as group 1. Other paths do not match, and the relative path stays null.
     */
    private static final Pattern FILE_SOURCE_PATTERN = Pattern.compile(
            "^/storage/emulated/" + (Os.getuid() / 100000) + "/([\\s\\S]*)");

    public static Object getSupportContent(Object... o) {
        return DEFAULT_SUPPORT_CONTEXT_OBJECT;
    }

    /**
     * Reads the base URI on first use and appends a separator if it lacks one, so toAccessUri can
     * simply concatenate a relative path onto it.
     */
    private static String getBaseUri() {
        if (null == sBaseUri) {
            sBaseUri = ConfigManager.getInstance().getResourceConfig("file").getAccessMode().getBaseUri().toString();
            if(!sBaseUri.endsWith(File.separator)){
                sBaseUri += File.separator;
            }
            DmpLog.info(TAG, "getBaseUri:" + sBaseUri);
        }
        return sBaseUri;
    }

    public static Object toAccessUri(Object... o) {
        return new Object[]{getBaseUri() + o[0]};
    }

    /**
     * Runs once: later calls return as soon as either list is set. The configs flagged as default
     * give the undefined type and source values. sIntObjects gets one cached array for each value
     * from 0 to the highest type value, so a type config with value 5 makes six entries.
     */
    private static void init() {
        if (null != sFileTypeConfigs || null != sFileSourceConfigs) {
            return;
        }
        IndexConfig indexConfig = ConfigManager.getInstance().getIndexConfig("file");
        sFileTypeConfigs = indexConfig.getFileTypeConfigs();
        int maxFileTypeValue = 0;
        for (FileTypeConfig config : sFileTypeConfigs) {
            if (config.getDefault()) {
                sFileTypeUndefined = config.getValue();
            }
            if (config.getValue() > maxFileTypeValue) {
                maxFileTypeValue = config.getValue();
            }
        }
        maxFileTypeValue++;
        sIntObjects = new Object[maxFileTypeValue];
        for (int i = 0; i < sIntObjects.length; i++) {
            sIntObjects[i] = new Object[]{i};
        }

        sFileSourceConfigs = indexConfig.getFileSourceConfigs();
        int maxFileSourceValue = 0;
        for (FileSourceConfig config : sFileSourceConfigs) {
            if (config.getDefault()) {
                sFileSourceUndefined = config.getValue();
            }
            if (config.getValue() > maxFileSourceValue) {
                maxFileSourceValue = config.getValue();
            }
        }
        // Only sized here; entries are filled lazily by toFileSource, one per distinct combined
        // source value.
        sSourceObjects = new SparseArray<>(maxFileSourceValue * 2);
        DmpLog.info(TAG, "getFileTypeConfigs:" + sFileTypeConfigs + ", undefined:" + sFileTypeUndefined
            + "getFileSourceConfigs:" + sFileSourceConfigs + ", undefined:" + sFileSourceUndefined);
    }

    /**
     * Tries three tests in turn, each over the type configs in list order: o[0] with
     * matchFolderType, then o[1] with match(int), then the path o[2] with match(String). The first
     * hit wins; with no hit, the default type's array is returned. Config values must lie from 0
     * to the highest value because they index sIntObjects.
     */
    public static Object toFileType(Object... o) {
        init();
        int mediaType = (int) o[0];
        for (FileTypeConfig config : sFileTypeConfigs) {
            if (config.matchFolderType(mediaType)) {
                return sIntObjects[config.getValue()];
            }
        }
        int folderType = (int) o[1];
        for (FileTypeConfig config : sFileTypeConfigs) {
            if (config.match(folderType)) {
                return sIntObjects[config.getValue()];
            }
        }
        String relativePath = (String) o[2];
        for (FileTypeConfig config : sFileTypeConfigs) {
            if (config.match(relativePath)) {
                return sIntObjects[config.getValue()];
            }
        }
        return sIntObjects[sFileTypeUndefined];
    }

    public static Object getSuffix(Object... o) {
        String strValue = (String) o[0];
        // A dot at position 0, or no dot at all, gives an empty suffix: "photo.jpg" gives "jpg",
        // ".nomedia" gives "", and "a." also gives "" since nothing follows the dot.
        int index = strValue.lastIndexOf(SUFFIX_SEPARATOR);
        if (index <= 0) {
            return new Object[]{""};
        }
        return new Object[]{strValue.substring(index + 1)};
    }

    public static Object isHiddenFile(Object... o) {
        String strValue = (String) o[0];
        if (strValue.charAt(0) == HIDDEN_FILE_PREFIX) {
            return HIDDEN_FILE_YES;
        } else {
            return HIDDEN_FILE_NO;
        }
    }

    public static Object toFileSource(Object... o) {
        init();
        String absPath = (String) o[0];
        int result = sFileSourceUndefined;

        Matcher matcher = FILE_SOURCE_PATTERN.matcher(absPath);
        String relativePath = null;
        if (matcher.find()) {
            relativePath = matcher.group(RELATIVE_NAME_GROUP);
        }
        // coexisting sources are combined as flags, the first other match replaces the default
        int coexistResult = 0;
        for (FileSourceConfig config : sFileSourceConfigs) {
            if (config.getCoexist()) {
                if (config.match(relativePath)) {
                    coexistResult |= config.getValue();
                }
            } else {
                if (sFileSourceUndefined == result && config.match(relativePath)) {
                    result = config.getValue();
                }
            }
        }
        // The flags are added to whichever base value was chosen. With default 0, a non-coexisting
        // match of 2, and coexisting matches of 4 and 8, the result is 2 + (4|8) = 14. With no
        // non-coexisting match, it would be 0 + 12.
        result += coexistResult;

        Object[] object = sSourceObjects.get(result);
        if (null == object) {
            object = new Object[]{result};
            sSourceObjects.put(result, object);
        }
        return object;
    }

    public static Object toChecksum(Object... o) {
        // Objects.hash receives the argument array itself, so this equals Arrays.hashCode over all
        // arguments, widened to long and possibly negative.
        return new Object[]{(long)Objects.hash(o)};
    }

    public static Object convertTagInfo(Object... o) {
        String tagInfo = (String) o[0];
        if (TextUtils.isEmpty(tagInfo)) {
            // An empty or null tag string returns the caller's own argument array unchanged.
            return o;
        }
        // The text starts and ends with a newline and separates items with one, so ["a","b"] gives
        // "\na\nb\n". On a JSON error, the items appended so far are still returned.
        StringBuilder tagInfoStrBuilder = new StringBuilder(ARRAY_SPLITTER);
        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray(tagInfo);
            int length = jsonArray.length();
            for (int index = 0; index < length; index++) {
                tagInfoStrBuilder.append(jsonArray.getString(index));
                tagInfoStrBuilder.append(ARRAY_SPLITTER);
            }
        } catch (JSONException e) {
            DmpLog.errorWithThrowable(TAG, "convertTagInfo error", e);
        }
        return new Object[]{tagInfoStrBuilder.toString()};
    }

    public static Object getTitle(Object... args) {
        int mediaType = (int) args[0];
        Object displayName = args[1];
        // names of media type 12289 keep their suffix
        if (12289 == mediaType || displayName == null) {
            return new Object[]{displayName};
        }
        String realName = (String) displayName;
        if (TextUtils.isEmpty(realName)) {
            return new Object[]{displayName};
        }
        int index = realName.lastIndexOf(SUFFIX_SEPARATOR);
        // The name stays whole when its last dot is first, absent or last: "a.b.mp4" gives "a.b",
        // while ".nomedia" and "a." are unchanged.
        if (index <= 0 || index >= (realName.length() - 1)) {
            return new Object[]{displayName};
        } else {
            return new Object[]{realName.substring(0, index)};
        }
    }
}
