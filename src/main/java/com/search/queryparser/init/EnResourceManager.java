/*
 * Loads and holds the query parser's search resources as one shared instance. It copies a bundled
 * dictionary from assets into the app's private files when it has not yet been copied or when the
 * bundled version is newer. It compiles fixed keyword regexes into per-category pattern lists and
 * builds holiday data with holiday patterns. init runs all of this on the caller's thread, then
 * starts a background thread that copies a newer dictionary from the SAU folder and asks
 * DownLandUtil for an update check once per date. The assets and SAU copies compare against one
 * saved version code, and the getters hand out the live fields.
 */
package com.search.queryparser.init;

import android.content.Context;

import com.google.gson.Gson;
import com.search.queryparser.downland.BasicFileUtils;
import com.search.queryparser.downland.DownLandUtil;
import com.search.queryparser.downland.SAUUpdateBroadcastUtil;
import com.search.queryparser.downland.SharePreferenceUtil;
import com.search.queryparser.utils.HolidayInfoConfig;
import com.search.queryparser.utils.HolidayUtils;
import com.search.queryparser.utils.QpLog;
import com.search.queryparser.utils.TimeRange;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

public class EnResourceManager {
    private static final String TAG = EnResourceManager.class.getSimpleName();
    private static final String ZIP_NAME = "en_default_dic.zip";
    public static final String ZIP_VERSION_NAME = "dmp/version";
    public static final String SAU_FILE_PATH = "data/oplus/common/sau_res/res/DMPDICTIONARYUPDATE/";
    /**
     * Each category regex is a single group of alternatives. getPattern lowercases it and compiles
     * it case-insensitively, so the ASCII words in the XLS and PPT patterns match in any letter
     * case.
     */
    public static final String RECENT_TIME_REGEX = "((\u6700\u8fd1)|(\u6700\u65b0)|(\u8fd1\u671f)|(\u521a\u521a)|(\u521a\u624d))";
    public static final String AUDIO_REGEX = "((\u97f3\u9891)|(\u97f3\u4e50)|(\u6b4c\u66f2)|(\u5f55\u97f3)|(\u97f3\u8f68))";
    public static final String DOWNLOAD_REGEX = "((\u4e0b\u8f7d)|(\u63a5\u6536))";
    public static final String PHOTO_REGEX = "((\u56fe\u50cf)|(\u56fe\u7247)|(\u7167\u7247)|(\u76f8\u7247)|(\u76f8\u518c))";
    public static final String DOC_REGEX = "((\u6587\u6863)|(\u6587\u4ef6)|(\u8d44\u6599)|(\u8bb0\u5f55)|(\u4fbf\u7b7e)|(\u62a5\u544a)|(\u6587\u732e)|(\u6750\u6599))";
    public static final String VIDEO_REGEX = "((\u89c6\u9891)|(\u7535\u5f71)|(\u7535\u89c6\u5267)|(\u5f71\u50cf))";
    public static final String XLS_REGEX = "((\u8868\u683c)|(excel)|(xlsx)|(xls))";
    public static final String PPT_REGEX = "((\u5e7b\u706f\u7247)|(pptx)|(ppt)|(\u6295\u5f71\u7247)|(\u6f14\u793a\u6587\u7a3f)|(\u7535\u5b50\u8bfe\u4ef6)|(slides))";
    /**
     * These hold the version numbers last read from the assets and SAU version files.
     * unzipAssetsFile and loadDataFromSAUPath store them under the shared SP_KEY_VERSION_CODE
     * preference.
     */
    int assetsVersion = 0;
    int sauVersion = 0;
    /**
     * init sets this, and checkUpdateZip reads it on the background thread, so init must run
     * before checkUpdateZip.
     */
    private Context mContext;
    /**
     * Replaced wholesale by loadHolidayDict, and holidayPattern is rebuilt from its keys.
     */
    LinkedHashMap<String, List<TimeRange>> holidayData = new LinkedHashMap<>();
    List<String> digits = new ArrayList<>();
    /**
     * Each category list holds at most one pattern: either the compiled constant, or nothing if
     * compiling failed.
     */
    List<Pattern> recentTimeList = new ArrayList<>();
    List<Pattern> downloadList = new ArrayList<>();
    List<Pattern> docList = new ArrayList<>();
    List<Pattern> audioList = new ArrayList<>();
    List<Pattern> videoList = new ArrayList<>();
    List<Pattern> photoList = new ArrayList<>();
    List<Pattern> holidayPattern = new ArrayList<>();
    List<Pattern> pptList = new ArrayList<>();
    List<Pattern> xlsList = new ArrayList<>();
    List<String> lowPriorityList = new ArrayList<>();

    public static class SingletonHolder {
        /**
         * Created when SingletonHolder is first initialized, which happens on the first
         * getInstance call. The JVM runs class initialization once, so every caller gets this same
         * object.
         */
        private static final EnResourceManager INSTANCE = new EnResourceManager();

        public static EnResourceManager getInstance() {
            return INSTANCE;
        }
    }

    public static EnResourceManager getInstance() {
        return SingletonHolder.getInstance();
    }

    /**
     * Returns null instead of throwing when the text is not a valid regex, so each caller filters
     * nulls out. Flag 2 is Pattern.CASE_INSENSITIVE, and the text is lowercased before compiling.
     */
    private Pattern getPattern(String str) {
        try {
            return Pattern.compile(str.toLowerCase(), 2);
        } catch (PatternSyntaxException e) {
            QpLog.e(TAG, "pattern compile PatternSyntaxException : " + e.getMessage());
            return null;
        } catch (IllegalArgumentException e2) {
            QpLog.e(TAG, "pattern compile IllegalArgumentException : " + e2.getMessage());
            return null;
        }
    }

    /**
     * Copies the SAU dictionary over the private files only when its version is newer than the
     * saved one. The old folder is deleted before the copy. The version is saved only after the
     * copy succeeds, so a failed copy restores the assets copy and keeps the old version recorded.
     */
    public void loadDataFromSAUPath(Context context) {
        long currentTimeMillis = System.currentTimeMillis();
        // A missing, unreadable or non-numeric version file counts as no new version, so in that
        // case nothing is deleted or copied.
        if (isHaveNewSauVersion(context)) {
            File file = new File(SAU_FILE_PATH);
            try {
                BasicFileUtils.deleteSavedFolder(context);
                BasicFileUtils.copyDirectory(file.getAbsoluteFile().toPath(), context.getFilesDir().toPath());
                SharePreferenceUtil.saveInt(context, "SP_KEY_VERSION_CODE", this.sauVersion);
                long currentTimeMillis2 = System.currentTimeMillis();
                QpLog.d(TAG, "copy sau file succeed");
                QpLog.d(TAG, "copy sau file cost: " + (currentTimeMillis2 - currentTimeMillis) + "ms");
                QpLog.d(TAG, "sau update the dict");
            } catch (IOException e) {
                // This runs on the thread started by init, so the error is logged and the assets
                // copy is put back in place of the deleted folder.
                QpLog.e(TAG, "copy sau file error:" + e.getMessage());
                BasicFileUtils.deleteSavedFolder(context);
                BasicFileUtils.copySpecificAssetsToPrivateDir(context);
            }
        }
    }

    private boolean isHaveNewSauVersion(Context context) {
        boolean z;
        // This saved code is shared with the assets copy. If an assets copy recorded 5, an SAU
        // file reading 5 is not newer, but 6 is.
        int i = SharePreferenceUtil.getInt(context, "SP_KEY_VERSION_CODE", 0);
        File file = new File(SAU_FILE_PATH + ZIP_VERSION_NAME);
        if (!file.exists()) {
            QpLog.d(TAG, "sau downland file is not exists");
            return false;
        }
        try (FileInputStream fileInputStream = new FileInputStream(file);
             BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(fileInputStream))) {
            // Reset first so that an empty file compares as version 0, which is not newer than the
            // default saved code of 0.
            this.sauVersion = 0;
            while (true) {
                String readLine = bufferedReader.readLine();
                if (readLine == null) {
                    break;
                }
                try {
                    this.sauVersion = Integer.parseInt(readLine);
                } catch (NumberFormatException e) {
                    QpLog.e(TAG, "Error parsing SAU version from file: " + readLine + e.getMessage());
                    return false;
                }
            }
            if (this.sauVersion > i) {
                z = true;
            } else {
                z = false;
            }
            QpLog.d(TAG, "saved version: " + i + ", SAU version: " + this.sauVersion);
            return z;
        } catch (IOException e2) {
            QpLog.e(TAG, "Error reading SAU version file: " + e2.getMessage());
            return false;
        }
    }

    /**
     * Reads the bundled version file the same way, with the last line winning, but stores the
     * result in assetsVersion. If the asset cannot be opened or read, assetsVersion keeps its
     * earlier value (0 on a fresh instance). The result is then false whenever the saved code is 0
     * or more.
     */
    private boolean isNewAssetsVersion(Context context) {
        int i = SharePreferenceUtil.getInt(context, "SP_KEY_VERSION_CODE", 0);
        try (InputStream open = context.getAssets().open(ZIP_VERSION_NAME);
             InputStreamReader inputStreamReader = new InputStreamReader(open);
             BufferedReader bufferedReader = new BufferedReader(inputStreamReader)) {
            while (true) {
                String readLine = bufferedReader.readLine();
                if (readLine == null) {
                    break;
                }
                this.assetsVersion = Integer.parseInt(readLine);
            }
        } catch (IOException e) {
            QpLog.e(TAG, "isNewAssetsVersion error:" + e.getMessage());
        }
        QpLog.d(TAG, "saved version: " + i + " assets version: " + this.assetsVersion);
        return this.assetsVersion > i;
    }

    /**
     * Clears the list, adds the compiled AUDIO_REGEX, then swaps in a new null-free list. A
     * reference taken from getAudioList before this call therefore points at the old, emptied
     * list. The other single-pattern loaders follow the same steps.
     */
    private void loadAudioList() {
        this.audioList.clear();
        this.audioList.add(getPattern(AUDIO_REGEX));
        this.audioList = this.audioList.stream().filter(Objects::nonNull).collect(Collectors.toList());
    }

    private void loadDocList() {
        this.docList.clear();
        this.docList.add(getPattern(DOC_REGEX));
        this.docList = this.docList.stream().filter(Objects::nonNull).collect(Collectors.toList());
    }

    private void loadDownloadList() {
        this.downloadList.clear();
        this.downloadList.add(getPattern(DOWNLOAD_REGEX));
        this.downloadList = this.downloadList.stream().filter(Objects::nonNull).collect(Collectors.toList());
    }

    private void loadHolidayDict(Context context) {
        // Cleared first, so if reading throws IOException the map stays empty while holidayPattern
        // keeps whatever it held before.
        this.holidayData.clear();
        try (InputStream loadHolidaysInputStream = HolidayInfoConfig.INSTANCE.loadHolidaysInputStream(context);
             InputStreamReader inputStreamReader = new InputStreamReader(loadHolidaysInputStream);
             BufferedReader bufferedReader = new BufferedReader(inputStreamReader)) {
            StringBuffer stringBuffer = new StringBuffer();
            while (true) {
                String readLine = bufferedReader.readLine();
                if (readLine == null) {
                    break;
                }
                // Lines are joined with no newline between them. JSON strings cannot hold raw line
                // breaks, so this does not change the parse.
                stringBuffer.append(readLine);
            }
            // The whole text is lowercased before Gson parses it into a raw HashMap, so keys and
            // string values reach HolidayUtils in lower case.
            this.holidayData = HolidayUtils.INSTANCE.changeDataToUseHoliday(new Gson().fromJson(stringBuffer.toString().toLowerCase(), HashMap.class));
            this.holidayPattern.clear();
            // Builds one pattern per holiday key, in the map's iteration order. Keys that are not
            // valid regexes are dropped, so this list can be shorter than the map.
            this.holidayPattern.addAll(this.holidayData.keySet().stream().map(this::getPattern)
                    .filter(Objects::nonNull).collect(Collectors.toList()));
        } catch (IOException e) {
            QpLog.e(TAG, "loadHolidayDict error:" + e.getMessage());
        }
        QpLog.i(TAG, "init HolidayDict end,holidays size: " + this.holidayData.size());
    }

    private void loadLowPriorityList(Context context) {
        this.lowPriorityList.clear();
        // The clear above empties the old list object, and the field then points at whatever list
        // HolidayInfoConfig returns.
        this.lowPriorityList = HolidayInfoConfig.INSTANCE.loadLowPriorityListStream(context);
    }

    private void loadPhotoList() {
        this.photoList.clear();
        this.photoList.add(getPattern(PHOTO_REGEX));
        this.photoList = this.photoList.stream().filter(Objects::nonNull).collect(Collectors.toList());
    }

    private void loadRecentTimeList() {
        this.recentTimeList.clear();
        this.recentTimeList.add(getPattern(RECENT_TIME_REGEX));
        this.recentTimeList = this.recentTimeList.stream().filter(Objects::nonNull).collect(Collectors.toList());
    }

    private void loadVideoList() {
        this.videoList.clear();
        this.videoList.add(getPattern(VIDEO_REGEX));
        this.videoList = this.videoList.stream().filter(Objects::nonNull).collect(Collectors.toList());
    }

    private void loadPPTList() {
        this.pptList.clear();
        this.pptList.add(getPattern(PPT_REGEX));
        this.pptList = this.pptList.stream().filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * If XLS_REGEX failed to compile, xlsList would be left empty rather than stopping init.
     */
    private void loadXLSList() {
        this.xlsList.clear();
        this.xlsList.add(getPattern(XLS_REGEX));
        this.xlsList = this.xlsList.stream().filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * Runs on the caller's thread during init, before any list is loaded. On first launch the flag
     * is unset, so assets are copied and the assets code is saved. Later launches copy again only
     * when the bundled code exceeds the saved one, and an earlier SAU copy may have raised that
     * saved code.
     */
    private void unzipAssetsFile(Context context) {
        long currentTimeMillis = System.currentTimeMillis();
        // Non-short-circuit OR so the assets version is always read.
        if (!SharePreferenceUtil.getBoolean(context, "SP_KEY_IS_UNZIP", false) | isNewAssetsVersion(context)) {
            BasicFileUtils.deleteSavedFolder(context);
            BasicFileUtils.copySpecificAssetsToPrivateDir(context);
            QpLog.d(TAG, "copy assets file succeed\uff01version code:" + this.assetsVersion);
            SharePreferenceUtil.saveBoolean(context, "SP_KEY_IS_UNZIP", true);
            SharePreferenceUtil.saveInt(context, "SP_KEY_VERSION_CODE", this.assetsVersion);
            QpLog.d(TAG, "copy assets file cost: " + (System.currentTimeMillis() - currentTimeMillis) + "ms");
        }
    }

    /**
     * Static bridge that lets the background Runnable in init reach the private checkUpdateZip.
     */
    public static void triggerUpdateCheck(EnResourceManager enResourceManager) {
        enResourceManager.checkUpdateZip();
    }

    private void checkUpdateZip() {
        String currentDate = HolidayUtils.getCurrentDate();
        // Gate keyed on the date string from HolidayUtils: if the stored value equals today's, no
        // check is made.
        if (SharePreferenceUtil.getString(this.mContext, "SAU_LAST_UPDATE", "").equals(currentDate)) {
            QpLog.d(TAG, "today sau is requested,don't need do ask");
            return;
        }
        QpLog.d(TAG, "today first request sau");
        DownLandUtil downLandUtil = new DownLandUtil();
        downLandUtil.init(this.mContext);
        downLandUtil.requestCheck();
        // The date is stored only after requestCheck returns. If requestCheck throws, the gate
        // stays open for another try the same day.
        SharePreferenceUtil.saveString(this.mContext, "SAU_LAST_UPDATE", currentDate);
    }

    /**
     * Getters return the fields themselves, not copies, so callers see whatever list or map the
     * loaders last assigned.
     */
    public List<Pattern> getAudioList() {
        return this.audioList;
    }

    public List<String> getDigits() {
        return this.digits;
    }

    public List<Pattern> getDocList() {
        return this.docList;
    }

    public List<Pattern> getDownloadList() {
        return this.downloadList;
    }

    public LinkedHashMap<String, List<TimeRange>> getHolidays() {
        return this.holidayData;
    }

    public List<Pattern> getHolidaysPattern() {
        return this.holidayPattern;
    }

    public List<String> getLowPriorityList() {
        return this.lowPriorityList;
    }

    public List<Pattern> getPPTList() {
        return this.pptList;
    }

    public List<Pattern> getPhotoList() {
        return this.photoList;
    }

    public List<Pattern> getRecentTimeList() {
        return this.recentTimeList;
    }

    public List<Pattern> getVideoList() {
        return this.videoList;
    }

    public List<Pattern> getXLSList() {
        return this.xlsList;
    }

    /**
     * Must run before the getters are relied on, and before checkUpdateZip because it sets
     * mContext. Calling it again repeats the whole sequence and starts another background thread.
     */
    public void init(final Context context) {
        long currentTimeMillis = System.currentTimeMillis();
        SAUUpdateBroadcastUtil.getInstance().registerSAUBroadcast(context);
        this.mContext = context;
        unzipAssetsFile(context);
        loadRecentTimeList();
        loadDownloadList();
        loadDocList();
        loadAudioList();
        loadVideoList();
        loadPhotoList();
        loadLowPriorityList(context);
        loadHolidayDict(context);
        loadPPTList();
        loadXLSList();
        // The SAU copy and the update check run off the caller's thread, in that order. The lists
        // and holiday data above are already loaded and are not reloaded here after a newer SAU
        // dictionary is copied.
        new Thread(new Runnable() {
            @Override
            public void run() {
                EnResourceManager.this.loadDataFromSAUPath(context);
                EnResourceManager.triggerUpdateCheck(EnResourceManager.this);
            }
        }).start();
        // The logged cost covers only the synchronous steps, not the background thread.
        long currentTimeMillis2 = System.currentTimeMillis();
        QpLog.i(TAG, "init EnResourceManager cost: " + (currentTimeMillis2 - currentTimeMillis) + "ms");
    }
}
