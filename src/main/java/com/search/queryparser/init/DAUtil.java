/*
 * Prepares an on-device dictionary folder and fronts a native text-analysis library. A static
 * initializer loads the library, and getInstance hands out one lazily built instance whose folder
 * is the app files directory plus "/da/dadict". loadDict checks the unpacked files against MD5
 * sums listed in a bundled JSON asset. On a mismatch it empties the folder, copies the bundled zip
 * from assets, checks the zip's MD5, unpacks it and checks again, then hands the folder to
 * DictManager. initDalib passes the same folder to native init, and the remaining methods forward
 * dictionary maps and text to native code.
 */
package com.search.queryparser.init;

import android.content.Context;
import android.content.res.AssetManager;

import androidx.annotation.Keep;

import com.search.dalib.NativeDictConfig;
import com.search.dalib.NlpResponse;
import com.search.dalib.SimpleTerm;
import com.search.dalib.StrToPinyinRes;
import com.search.dict.DictManager;
import com.search.queryparser.exception.ErrorCode;
import com.search.queryparser.exception.InitFatalException;
import com.search.queryparser.queryanalyzer.AnalyzedTerm;
import com.search.queryparser.utils.ContextUtils;
import com.search.queryparser.utils.QpLog;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Keep
public class DAUtil {
    private static final String TAG = "DAUtil";

    /**
     * The constructor appends DA_FILES_FOLDER, then DA_DICT_FILES_FOLDER; each already starts with
     * a slash.
     */
    public static final String CUSTOM_DA_DICT_FILES_FOLDER = "/custom_dadict";
    public static final String DA_DICT_FILES_FOLDER = "/dadict";
    public static final String DA_FILES_FOLDER = "/da";

    /**
     * Volatile so the double-checked locking in getInstance never publishes a half-built instance.
     */
    private static volatile DAUtil mInstance;
    /**
     * Name of the zip both in assets and, once copied, inside mFullPath.
     */
    private final static String mCurDict = "dadict013.zip";
    /**
     * Asset holding the expected MD5 sums; checkMD5 describes its layout.
     */
    private final static String md5JsonFile = "dictmd5.json";
    /**
     * Expected zip hash, set by checkMD5 from the JSON; checkDictZipFileMD5 compares against it,
     * so checkMD5 must run first.
     */
    private static String sDictZipMd5 = "";
    /**
     * Holds the first check's result in loadDict and becomes true after a successful restore.
     */
    private boolean mLoadedDict = false;
    /**
     * Cleared only by the static initializer when the load fails; getInstance returns null while
     * it is false.
     */
    private static boolean sLoadResult = true;
    private final String mFullPath;
    /**
     * Volatile and set under the instance lock in initDalib; once true, later calls skip native
     * init.
     */
    private volatile boolean mInitedLib = false;

    public static final int JIEBA_CUT = 0, JIEBA_CUT_FOR_SEARCH = 1, JIEBA_CUT_FULL = 2;

    static {
        // A load failure is logged and rethrown as InitFatalException, so class initialization
        // fails.
        try {
            System.loadLibrary("dalib");
        } catch (Throwable throwable) {
            sLoadResult = false;
            String message = "load library dalib failed, exception: " + QpLog.getTruncatedStackTraceString(throwable);
            QpLog.e(TAG, message);
            throw new InitFatalException(message, ErrorCode.LOAD_LIBRARY_FAIL);
        }
    }

    private DAUtil() {
        // For a files directory F the folder is F + "/da/dadict"; ContextUtils must supply a
        // context before the first getInstance call.
        mFullPath = ContextUtils.getContext().getFilesDir().getPath() + DA_FILES_FOLDER + DA_DICT_FILES_FOLDER;
    }

    /**
     * Creates the single instance with double-checked locking, then returns null in its place when
     * the native load result is false.
     */
    public static DAUtil getInstance() {
        if (mInstance == null) {
            synchronized (DAUtil.class) {
                if (mInstance == null) {
                    mInstance = new DAUtil();
                }
            }
        }

        if (mInstance.getLoadResult()) {
            return mInstance;
        }
        return null;
    }

    public boolean getLoadResult() {
        return sLoadResult;
    }

    /**
     * Returns the lowercase hex MD5 of the whole file, read fully into memory, or null when the
     * path is missing, unreadable, a directory, or fails to read.
     */
    private static String calculateFileMD5(String filepath) {
        File f;
        try {
            f = new File(filepath);
            if (!f.exists()) {
                QpLog.w(TAG, "dict file " + filepath + " not exist");
                return null;
            } else if (!f.canRead()) {
                QpLog.w(TAG, "can not read dict file from " + filepath);
                return null;
            }
            if (f.isFile()) {
                byte[] fileArray = FileUtils.readFileToByteArray(f);
                return DigestUtils.md5Hex(fileArray);
            } else {
                return null;
            }
        } catch (IOException e) {
            QpLog.e(TAG, e.getMessage());
            return null;
        }
    }

    /**
     * Hashes the copied zip and compares it with sDictZipMd5; a missing zip gives a null hash and
     * so false.
     */
    private boolean checkDictZipFileMD5() {
        final String dictZipFile = mFullPath + "/" + mCurDict;
        String md5Str = null;
        md5Str = calculateFileMD5(dictZipFile);
        if (sDictZipMd5.equals(md5Str)) {
            return true;
        } else {
            QpLog.e(TAG, dictZipFile + " calculated md5:" + md5Str + " is wrong");
            return false;
        }
    }

    /**
     * Parses JSON shaped as {dictzipmd5, conf:[{filepath, md5}], data:[{filepath, md5}]}, stores
     * the zip hash, then hashes each listed file under mFullPath/conf/ and mFullPath/data/.
     * Returns false at the first mismatch, or when the text is not valid JSON or lacks a key,
     * since getString and getJSONArray throw JSONException then.
     */
    private boolean checkMD5(String jsonStr) {
        String filepath = null;
        JSONObject obj = null;
        String md5Str = null;
        try {
            obj = new JSONObject(jsonStr);
            sDictZipMd5 = obj.getString("dictzipmd5");
            JSONArray jsonArray = obj.getJSONArray("conf");
            for (int i = 0; i < jsonArray.length(); i++) {
                filepath = jsonArray.getJSONObject(i).getString("filepath");
                md5Str = jsonArray.getJSONObject(i).getString("md5");
                final String cand = calculateFileMD5(mFullPath + "/conf/" + filepath);
                // A missing file makes cand null, so equals fails and checking stops at this
                // entry.
                if (!md5Str.equals(cand)) {
                    QpLog.w(TAG, "invalid md5 file is " + mFullPath + "/conf/" + filepath);
                    return false;
                } else {
                    QpLog.i(TAG, "check md5 filename:" + mFullPath + "/conf/" + filepath + " success");
                }
            }
            // Conf entries are checked before data entries; files on disk that the JSON does not
            // list are never checked.
            JSONArray dataJsonArray = obj.getJSONArray("data");
            for (int i = 0; i < dataJsonArray.length(); i++) {
                filepath = dataJsonArray.getJSONObject(i).getString("filepath");
                md5Str = dataJsonArray.getJSONObject(i).getString("md5");
                final String cand = calculateFileMD5(mFullPath + "/data/" + filepath);
                if (!md5Str.equals(cand)) {
                    QpLog.w(TAG, "invalid md5 file is " + mFullPath + "/data/" + filepath);
                    return false;
                } else {
                    QpLog.i(TAG, "check md5 filename:" + mFullPath + "/data/" + filepath + "success");
                }
            }

            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            QpLog.e(TAG, "dictmd5.json is not a valid json");
            return false;
        }
    }

    /**
     * Copies all bytes from the input stream to the output stream.
     * Does not close or flush either stream.
     *
     * @param from the input stream to read from
     * @param to   the output stream to write to
     * @throws IOException if an I/O error occurs
     */
    private void copyFile(InputStream from, OutputStream to)
            throws IOException {
        // Only the r bytes actually read are written, so the last short chunk is not padded to the
        // 1 KB buffer.
        byte[] buf = new byte[1024];
        while (true) {
            int r = from.read(buf);
            if (r == -1) {
                break;
            }
            to.write(buf, 0, r);
        }
    }

    /**
     * Copies the asset of the same name to mFullPath/filename, creating the folder first and
     * overwriting any existing file. Returns false on a null context or any IOException.
     */
    private boolean copyFromAssetsToInternalStorage(Context context, String filename) {
        if (context == null) {
            QpLog.e(TAG, "copyFromAssetsToInternalStorage context is null");
            return false;
        }

        File folder = new File(mFullPath);
        if (!folder.exists()) {
            folder.mkdirs();
        }

        AssetManager assetManager = context.getAssets();
        try (InputStream in = assetManager.open(filename);
            OutputStream out = new FileOutputStream(mFullPath + "/" + filename)) {
            copyFile(in, out);
            // Flushing and then syncing puts the bytes on storage before the MD5 check reads the
            // file back; the cast holds because out is built as a FileOutputStream.
            out.flush();
            ((FileOutputStream) out).getFD().sync();
        } catch (IOException e) {
            e.printStackTrace();
            QpLog.w(TAG, "exception copyFromAssetsToInternalStorage:" + e.toString());
            return false;
        }
        return true;
    }

    /**
     * delete the dir(first delete files in the dir then delete the dir)
     *
     * @param dir The dir you want to delete.
     */
    private static void deleteDirWithFile(File dir) {
        // A null or absent path does nothing; a plain file is deleted directly.
        if (dir == null || !dir.exists()) {
            return;
        }

        if (dir.isFile()) {
            dir.delete();
            return;
        }

        // Children go first because File.delete cannot remove a non-empty directory; when
        // listFiles returns null, only the final delete is tried.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    file.delete();
                } else if (file.isDirectory()) {
                    deleteDirWithFile(file); // recursive delete
                }
            }
        }

        dir.delete();
    }

    /**
     * Joins the asset's lines with no separator; on an IOException it logs and returns whatever
     * was read so far.
     */
    private static String getDictMd5Json(String filename, Context context) {
        StringBuilder sb = new StringBuilder();
        AssetManager assetManager = context.getAssets();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(assetManager.open(filename)))) {
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            QpLog.w(TAG, e.getMessage());
        }

        return sb.toString();
    }

    /**
     * The path must end with a separator because entry names are appended to it directly.
     * Directory entries are made with mkdirs, and file entries are written and synced. Any failure
     * returns false, including a file entry whose parent folder does not exist yet.
     */
    private boolean unpackZip(String path, String zipname)
    {
        InputStream is;
        ZipInputStream zis;
        try {
            is = new FileInputStream(path + zipname);
            zis = new ZipInputStream(new BufferedInputStream(is));
            try
            {
                ZipEntry ze;
                // A 10 KB copy buffer reused across entries.
                byte[] buffer = new byte[10240];
                while ((ze = zis.getNextEntry()) != null)
                {
                    String filename = ze.getName();

                    // Need to create directories if not exists, or
                    // it will generate an Exception...
                    if (ze.isDirectory()) {
                        File fmd = new File(path + filename);
                        fmd.mkdirs();
                        QpLog.i(TAG, "start loadDict,mkdir:" + path + filename + "success");
                        continue;
                    }

                    QpLog.i(TAG, "start loadDict,filename:" + path + filename);
                    try(FileOutputStream fout = new FileOutputStream(path + filename)) {
                        int count = 0;
                        // zis.read returns -1 at the end of the current entry, not at the end of
                        // the archive.
                        while ((count = zis.read(buffer)) != -1) {
                            fout.write(buffer, 0, count);
                        }
                        fout.flush();
                        FileDescriptor fd = fout.getFD();
                        // An invalid descriptor aborts the whole unpack; files already written
                        // stay on disk.
                        if (fd.valid()) {
                            fd.sync();
                            QpLog.i(TAG, "loadDict,filename:" + path + filename + " synced");
                        } else {
                            QpLog.w(TAG, path + filename + "file descriptor is invalid");
                            return false;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return false;
                    }
                    zis.closeEntry();
                }
            }
            finally
            {

                // Closing the zip stream also closes the wrapped file stream.
                zis.close();
            }
        }
        catch(IOException e)
        {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Verifies the dictionary folder or restores it, then initializes DictManager on it. Returns
     * false for a null context and otherwise returns DictManager's result; each restore failure
     * throws InitFatalException with INTERNAL_INIT_FAIL.
     */
    public boolean loadDict(Context context) {
        synchronized (DAUtil.this) {
            synchronized (DAUtil.this) {
                if (context == null) {
                    QpLog.e(TAG, "loadDict context is null");
                    return false;
                }
                QpLog.i(TAG, "dict_folder:" + mFullPath);
                long millis = System.currentTimeMillis();
                // The JSON is read once and reused for the first check and for the recheck after
                // unpacking.
                final String dictMd5Json = getDictMd5Json(md5JsonFile, context);
                mLoadedDict = checkMD5(dictMd5Json);
                QpLog.i(TAG, "check md5 cost " + (System.currentTimeMillis() - millis) + "ms");
                if (!mLoadedDict) {
                    try {
                        QpLog.i(TAG, "start clean" + mFullPath);
                        File dir = new File(mFullPath);
                        // Only the folder's contents are removed, including any old zip, so the
                        // folder itself stays in place for the copy.
                        if (dir.exists() && dir.isDirectory()) {
                            File[] files = dir.listFiles();
                            if (files != null) {
                                for (File f : files) {
                                    deleteDirWithFile(f);
                                }
                            }
                        }
                        if (!copyFromAssetsToInternalStorage(context, mCurDict)) {
                            String message =
                                    "fatal error in copy [" + mFullPath + mCurDict + "] to user data loadDict";
                            QpLog.e(TAG, message);
                            throw new InitFatalException(message, ErrorCode.INTERNAL_INIT_FAIL);
                        }
                        // This depends on sDictZipMd5 having been set by the first checkMD5 call,
                        // which happens whenever the JSON parsed, even if a file hash then failed.
                        if (!checkDictZipFileMD5()) {
                            String message =
                                    "fatal error in check dictzip file md5: [" + mFullPath + mCurDict + "]";
                            QpLog.e(TAG, message);
                            throw new InitFatalException(message, ErrorCode.INTERNAL_INIT_FAIL);
                        }
                        millis = System.currentTimeMillis();
                        if (!unpackZip(mFullPath + "/", mCurDict)) {
                            String message =
                                    "fatal error in unzip [" + mFullPath + mCurDict + "] to user data loadDict";
                            QpLog.e(TAG, message);
                            throw new InitFatalException(message, ErrorCode.INTERNAL_INIT_FAIL);
                        }
                        QpLog.i(TAG, "unpackzip cost "
                                + (System.currentTimeMillis() - millis) + "ms");
                        // The recheck confirms that the unpacked files, not just the zip, match
                        // the listed sums.
                        if (!checkMD5(dictMd5Json)) {
                            String message =
                                    "re-checkMD5 failed in [" + mFullPath + mCurDict + "]";
                            QpLog.e(TAG, message);
                            throw new InitFatalException(message, ErrorCode.INTERNAL_INIT_FAIL);
                        }
                    } catch (Exception e) {
                        // This also catches the InitFatalExceptions thrown above, so every failure
                        // leaves with INTERNAL_INIT_FAIL and a message wrapping the first one.
                        e.printStackTrace();
                        String message =
                                ("fatal error in reload [" + mFullPath
                                        + mCurDict + "] to user data loadDict, exception ["
                                        + e.toString()) + "]";
                        QpLog.e(TAG, message);
                        throw new InitFatalException(message, ErrorCode.INTERNAL_INIT_FAIL);
                    }

                    // Success is recorded only after the recheck passes.
                    mLoadedDict = true;
                }
            }
            // Runs on both the verified path and the restored path, under the same lock.
            return DictManager.getInstance().init(mFullPath);
        }
    }

    /**
     * Runs native init on the folder that loadDict prepares, at most once successfully per
     * instance; a false result leaves mInitedLib false, so a later call tries again.
     */
    public boolean initDalib() {
        synchronized (DAUtil.this) {
            if (mInitedLib) return true;
            if (mFullPath == null) {
                return false;
            }
            mInitedLib = InitLibJni(mFullPath);
            return mInitedLib;
        }
    }

    /**
     * Builds with an empty filePath and returns true when native code returns null or no entries.
     */
    public boolean buildJiebaCache(Map<String, List<NativeDictConfig>> dicts) {
        String[] paths = buildJiebaCache(dicts, "");
        return paths == null || paths.length == 0;
    }

    /**
     * Turns the map into parallel arrays in the map's key order, so names[i] pairs with
     * configs[i]. For example, {a:[c1,c2], b:[c3]} gives names [a,b] and configs [[c1,c2],[c3]]. A
     * key mapped to null throws NullPointerException.
     */
    public String[] updateDictInstantly(Map<String, List<NativeDictConfig>> dicts, String filePath) {
        String[] customDictNames = dicts.keySet().toArray(new String[0]);
        NativeDictConfig[][] configs = new NativeDictConfig[customDictNames.length][];
        for (int i = 0; i < configs.length; ++i) {
            configs[i] = new NativeDictConfig[dicts.get(customDictNames[i]).size()];
            dicts.get(customDictNames[i]).toArray(configs[i]);
        }
        return updateDictInstantly(customDictNames, configs, filePath);
    }

    /**
     * Builds the same parallel arrays as updateDictInstantly and passes them to the native cache
     * builder.
     */
    public String[] buildJiebaCache(Map<String, List<NativeDictConfig>> dicts, String filePath) {
        String[] customDictNames = dicts.keySet().toArray(new String[0]);
        NativeDictConfig[][] configs = new NativeDictConfig[customDictNames.length][];
        for (int i = 0; i < configs.length; ++i) {
            configs[i] = new NativeDictConfig[dicts.get(customDictNames[i]).size()];
            dicts.get(customDictNames[i]).toArray(configs[i]);
        }
        return buildJiebaCache(customDictNames, configs, filePath);
    }

    /**
     * These native methods resolve against the library loaded in the static initializer.
     */
    private native String[] updateDictInstantly(String[] customDictNames, NativeDictConfig[][] configs, String filePath);
    private native String[] buildJiebaCache(String[] customDictNames, NativeDictConfig[][] configs, String filePath);
    public native void clearCustomDictsInRam(String filePath, String[] dictNames);

    /**
     * The text-analysis entry points below run in native code; getInstance returns an instance
     * only when the library load result is true.
     */
    public native SimpleTerm[] wordCut(String str, boolean HMM, int mode);
    public native boolean InitLibJni(String resDir);
    public native void setDalibLoggable(boolean withLog);
    public native void setDictConfigs(String name, NativeDictConfig[] nativeDictConfigs);
    public native AnalyzedTerm[] simpleAnalyze(String sentence, String removeDuplicate, String analyzeMode);
    public native AnalyzedTerm[] simpleKeywordsExtract(String sentence, String dictName, int hit);
    public native NlpResponse analyze(String sentence, String analyzeMode);
    public native String traditionCHNToSimplifiedCHN(String s);
    public native String normalize(String sentence, int wordType);
    public native ArrayList<StrToPinyinRes> StrToPinYin(String s);
    public native ArrayList<ArrayList<String>> convertToPinyinForCharacter(String str);
}
