/*
 * Sets up the query parser's dictionaries and native library once per process, then keeps
 * per-module custom dictionaries up to date. The private constructor runs init(). init() checks
 * the saved dictionary configs against their files and MD5 hashes, falls back to the bundled zip
 * when that check fails, hands every config to DAUtil, loads and initialises the native library,
 * and then fills the white list and the English word trie. updateDicts() and clearCustomDicts()
 * share one lock, so each runs alone: they edit the module's config entry, move or drop files,
 * push the change into DAUtil's jieba cache and persist the configs. mInitialStatus records
 * progress; getDAUtil() hands out the native helper only once it reads INITIALIZED.
 */
package com.search.queryparser.init;

import android.content.Context;
import android.content.res.AssetManager;

import com.google.gson.JsonSyntaxException;
import com.search.dalib.NativeDictConfig;
import com.search.queryparser.base.Result;
import com.search.queryparser.common.LruQueryCache;
import com.search.queryparser.exception.InitFatalException;
import com.search.queryparser.exception.UpdateDictException;
import com.search.queryparser.utils.ASCUtil;
import com.search.queryparser.utils.ContextUtils;
import com.search.queryparser.utils.DictConfigSpUtils;
import com.search.queryparser.utils.EnCustomDictTrie;
import com.search.queryparser.utils.EnCustomDictTrieCache;
import com.search.queryparser.utils.QpLog;
import com.search.queryparser.utils.UnzipUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Lazy singleton created on first use of InstanceHolder. The constructor runs init() and throws
 * the unchecked InitFatalException on failure. Java then raises ExceptionInInitializerError on
 * that first access and NoClassDefFoundError on every later one, so a failed init cannot be
 * retried in the same process; getInstance() hands both to callers as InitFatalException.
 */
public class ResourceManager {
    /**
     * Values held by mInitialStatus. init() moves UNINITIALIZED to INITIALIZING by
     * compare-and-set, and later sets INITIALIZED on success or FAILED when loadDict() or
     * initDalib() reports false.
     */
    public static final int UNINITIALIZED = 0;
    public static final int INITIALIZING = 1;
    public static final int INITIALIZED = 2;
    public static final int FAILED = 3;

    /**
     * Appended to a dictionary's target path to get the file an update must leave beforehand: for
     * target "dir/words.txt", moveUpdateDicts() reads "dir/words.txt.temp" and renames it onto the
     * target.
     */
    public static final String TEMP_DICT_FILE_SUFFIX = ".temp";

    private static final String TAG = "ResourceManager";
    /**
     * Path segment that extractSourceFromPath() looks for; the segment right after it is taken as
     * the source name.
     */
    private static final String DIR_NAME_CUSTOM_DICT = "custom_dadict";
    /**
     * Used both as the asset name to open and as the file name written under the custom dictionary
     * folder before it is unzipped.
     */
    private static final String CUSTOM_ZIP_DICT_NAME = "custom_dadict.zip";
    /**
     * Asset read by updateDictWhiteList() during init(); each line is parsed by parseLineData().
     */
    private static final String FILE_NAME_DICT_WHITE_LIST = "dict_white_list.txt";

    /**
     * Atomic so that getDAUtil(), isAvailable() and getInitialStatus() read the latest status
     * without taking a lock.
     */
    private final AtomicInteger mInitialStatus = new AtomicInteger(UNINITIALIZED);

    /**
     * The JVM creates the instance the first time this holder class is initialised, so
     * construction happens once and without explicit locking. Calling it directly skips the error
     * translation that the outer getInstance() performs.
     */
    public static class InstanceHolder {
        public static final ResourceManager instance = new ResourceManager();

        public static ResourceManager getInstance() {
            return instance;
        }
    }

    /**
     * Assigned in init() from DAUtil.getInstance(); clearCustomDicts() checks it for null, while
     * buildDictCache() uses it without a check.
     */
    private DAUtil mDaUtil;
    private int mMaxTermLen;

    // 更新词典的锁
    private final Object mUpdateDictsLock = new Object();
    /**
     * Replaced as a whole in init() by the map that updateDictWhiteList() builds;
     * getDictWhiteList() returns the live map.
     */
    private ConcurrentHashMap<String, DictData> mDictWhiteList = new ConcurrentHashMap<String, DictData>();

    private LruQueryCache memoryCache = new LruQueryCache();

    // 英文词典 Trie
    EnCustomDictTrie enDictTrie = EnCustomDictTrie.getInstance();
    // 英文词典缓存
    EnCustomDictTrieCache enDictCache = EnCustomDictTrieCache.getInstance();

    /**
     * Entry point for callers; it converts the linkage errors from a failed holder initialisation
     * into InitFatalException.
     */
    public static ResourceManager getInstance() {
        try {
            return ResourceManager.InstanceHolder.getInstance();
        } catch (LinkageError e) {
            // When the error's cause is the constructor's own InitFatalException, that exception
            // is rethrown with its original code. Otherwise a new one is thrown with the same
            // message and code 70 that init() uses for a FAILED status.
            throw e.getCause() instanceof InitFatalException ? (InitFatalException) e.getCause()
                    : new InitFatalException("query parser tried to init, but been failed.", 70);
        }
    }

    /**
     * 清理指定的 dictName 列表的所有词条
     *
     * @param businessLine 业务线
     * @param moduleName   模块名
     * @param dictNames    词典名列表
     */
    public void clearCustomDicts(String businessLine,
                                 String moduleName,
                                 List<String> dictNames) {
        // Passing false selects the full rebuild path: DAUtil.buildJiebaCache() is called with
        // every module's configs.
        this.clearCustomDicts(businessLine, moduleName, dictNames, false);
    }

    /**
     * 更新词典（全量更新）
     *
     * @param businessLine 需要更新的业务模块
     * @param moduleName   需要更新的模块名称
     * @param updateDicts  词典配置列表
     * @return 出现异常的词典信息、异常原因列表
     */
    public List<Result<NativeDictConfig>> updateDicts(String businessLine,
                                                      String moduleName,
                                                      List<NativeDictConfig> updateDicts) {
        // Passing false gives a full jieba cache rebuild rather than an instant update of this
        // module only.
        return this.updateDicts(businessLine, moduleName, updateDicts, false);
    }

    /**
     * Runs once, inside holder initialisation. Any exception here makes the singleton unusable for
     * the rest of the process.
     */
    private ResourceManager() {
        if (ContextUtils.getContext() == null) {
            QpLog.e(TAG, "query parser can not init, because context is null.");
            throw new InitFatalException("query parser can not init, because context is null.", 4);
        }

        // Every failure inside init() throws; the false branch only fires if init() returns false,
        // which its shown paths do not do.
        boolean b = init();
        if (!b) {
            throw new InitFatalException("init dalib failed", 21);
        }
    }

    /**
     * 清理指定的 dictName 列表的所有词条
     *
     * @param businessLine 业务线
     * @param moduleName   模块名
     * @param dictNames    词典名列表
     * @param instant      是否立即生效 true：增量更新 false：全量更新
     */
    public void clearCustomDicts(String businessLine,
                                 String moduleName,
                                 List<String> dictNames, boolean instant) {
        // Shares the lock with updateDicts(), so a clear and an update can never interleave their
        // read-edit-write of the stored configs for a module.
        synchronized (mUpdateDictsLock) {
            // The module's folder path doubles as the key for its stored configs and as the
            // directory that holds its dictionary files.
            String dictFilesPath = DictConfigSpUtils.getInstance().getFullDictFilesPath(businessLine, moduleName);

            // 获取原有的dictConfigs
            Map<String, NativeDictConfig> configs = DictConfigSpUtils.getInstance().getDictConfigs(dictFilesPath);

            // 从英文词典 Trie 中移除这些词典
            for (String dictName : dictNames) {
                // English words are dropped from the trie by dictionary name, so names in the list
                // that were never loaded are simply ignored.
                enDictTrie.removeDict(dictName);
            }

            // 从配置中移除这些词典
            for (String dictName : dictNames) {
                // Removing a name that has no config does nothing, so the stored list only loses
                // entries that really existed.
                configs.remove(dictName);
            }

            // 更新到sp
            DictConfigSpUtils.getInstance().updateDictConfigs(dictFilesPath, new ArrayList<>(configs.values()));

            // 清理本地词典文件,模块级别
            cleanOldDictFiles(dictFilesPath, configs.values());

            // 通知JNI层更新内存中的词典
            if (mDaUtil != null) {
                if (instant) {
                    // Instant mode pushes the whole stored config map but only rebuilds this
                    // module's entry. clearCustomDictsInRam() then drops the named dictionaries
                    // from native memory, because they no longer appear in the configs.
                    mDaUtil.updateDictInstantly(DictConfigSpUtils.getInstance().getDictConfigMap(), dictFilesPath);
                    // 清理jni内存中需要清理的词典
                    mDaUtil.clearCustomDictsInRam(dictFilesPath, dictNames.toArray(new String[0]));
                } else {
                    // Full mode rebuilds the jieba cache from every module's stored configs. The
                    // cleared dictionaries are left out because they were already removed from
                    // storage above.
                    mDaUtil.buildJiebaCache(DictConfigSpUtils.getInstance().getDictConfigMap());
                }
            } else {
                QpLog.w(TAG, "[clearCustomDicts] mDaUtil is null");
            }
        }
    }

    /**
     * 更新词典
     *
     * @param businessLine 需要更新的业务模块
     * @param moduleName   需要更新的模块名称
     * @param updateDicts  词典配置列表
     */
    public List<Result<NativeDictConfig>> updateDicts(String businessLine,
                                                      String moduleName,
                                                      List<NativeDictConfig> updateDicts,
                                                      boolean instant, boolean instant2) {
        return this.updateDicts(businessLine, moduleName, updateDicts, instant);
    }

    /**
     * @param businessLine 需要更新的业务模块
     * @param moduleName   需要更新的模块名称
     * @param updateDicts  词典配置列表
     * @param instant      true：增量更新 false：全量更新
     * @return 出现异常的词典信息、异常原因列表
     */
    public List<Result<NativeDictConfig>> updateDicts(String businessLine,
                                                      String moduleName,
                                                      List<NativeDictConfig> updateDicts,
                                                      boolean instant) {
        // The steps must run in this order. Unchanged dictionaries are filtered out first, the
        // survivors are moved into place, failures are split off, the jieba cache is built, and
        // only then is the final list persisted. That way storage only lists files that passed the
        // MD5 check and that the native side accepted.
        synchronized (mUpdateDictsLock) {
            final long start = System.currentTimeMillis();
            final String dictFilesPath = DictConfigSpUtils.getInstance().getFullDictFilesPath(businessLine, moduleName);
            // 去除无需更新的词典
            final Map<String, NativeDictConfig> notUpdateDictConfig = filterUpdateDictConfigs(updateDicts, dictFilesPath);
            // 将词典移动至词典文件夹 返回每个词典的移动结果
            final long s1 = System.currentTimeMillis();
            // Throws UpdateDictException when the module folder cannot be created or is not a
            // directory. That happens before anything is persisted, and the lock is released as
            // the exception leaves.
            final List<Result<NativeDictConfig>> moveFileRetList = moveUpdateDicts(updateDicts, dictFilesPath);
            final long s2 = System.currentTimeMillis();
            // 用于存储失败词典信息
            final ArrayList<Result<NativeDictConfig>> unsuccessfulDicts = new ArrayList<>();
            // 移动成功的与无需更新的词典配置
            final ArrayList<NativeDictConfig> finalDictConfig = processMoveResults(moveFileRetList, notUpdateDictConfig, unsuccessfulDicts);

            final long g4 = System.currentTimeMillis();
            // 异步构建英文词典
            AsyncDictUpdateManager.getInstance().buildEnCustomDictTrieAsync(businessLine, moduleName, finalDictConfig);
            QpLog.d(TAG, "buildEnCustomDictTrie submitted to async thread");
            final long g5 = System.currentTimeMillis();

            // 内存中修改jieba
            final long s3 = buildDictCache(dictFilesPath, finalDictConfig, instant, unsuccessfulDicts);
            // 持久化最终的dictConfig到sp
            DictConfigSpUtils.getInstance().updateDictConfigs(dictFilesPath, finalDictConfig);
            final long s4 = System.currentTimeMillis();
            // 异步清理旧词典文件
            AsyncDictUpdateManager.getInstance().cleanOldDictFilesAsync(dictFilesPath, finalDictConfig);
            final long s5 = System.currentTimeMillis();

            // The "cache" figure spans from after the async trie submission to the end of the
            // native cache call. "updateDictConfigs" covers the failure bookkeeping as well as
            // persistence.
            QpLog.i(TAG, "[updateDicts] total cost:" + (s5 - start) +
                    ", moveUpdateDicts:" + (s2 - s1) + ", buildEn:," + (g5 - g4) +
                    ", cache:" + (s3 - g5) + ", updateDictConfigs:" + (s4 - s3) +
                    ", cleanOldDictFiles:" + (s5 - s4));
            // Holds both move and MD5 failures from moveUpdateDicts() and build failures from
            // buildDictCache(). An empty list means every submitted dictionary that needed
            // updating was applied.
            return unsuccessfulDicts;
        }
    }

    /**
     * Replaces this module's entry in the full config map and asks DAUtil to rebuild. It then
     * removes the dictionaries DAUtil names as failed from finalDictConfig and records them in
     * allResult.
     */
    private long buildDictCache(String dictFilesPath, ArrayList<NativeDictConfig> finalDictConfig,
                                boolean instant, List<Result<NativeDictConfig>> allResult) {
        // 内存中修改jieba
        Map<String, List<NativeDictConfig>> dictConfigMap = DictConfigSpUtils.getInstance().getDictConfigMap();
        // The map returned by getDictConfigMap() is edited in place here, so it must be mutable.
        // The module's old list is replaced with the new final list before DAUtil sees it.
        dictConfigMap.put(dictFilesPath, finalDictConfig);
        final String[] unsuccessfulDictNames;
        if (instant) { // 增量更新
            // Instant mode passes the module path, so DAUtil can limit the rebuild to that module.
            // In both modes the return value is the array of dictionary names it could not load,
            // or null when there are none.
            unsuccessfulDictNames = mDaUtil.updateDictInstantly(dictConfigMap, dictFilesPath);
        } else { // 全量更新，需要把所有的dictConfig更新进去
            unsuccessfulDictNames = mDaUtil.buildJiebaCache(dictConfigMap, dictFilesPath);
        }

        final long s3 = System.currentTimeMillis();
        final HashSet<String> failureDictSet = new HashSet<>();
        if (unsuccessfulDictNames != null) {
            // 构建缓存失败的词典记为失败结果
            List<Result<NativeDictConfig>> failureDicts = Arrays.stream(unsuccessfulDictNames)
                    .map(dictName -> {
                        // A failed build is reported with a config that carries only the
                        // dictionary name, because that name is all DAUtil returns.
                        final NativeDictConfig failureDictConfig = new NativeDictConfig(dictName, null, null, null, null);
                        return new Result<>(failureDictConfig, new Exception("build cache failed this dict,may be the dict format is wrong"));
                    }).collect(Collectors.toList());
            allResult.addAll(failureDicts);
            Collections.addAll(failureDictSet, unsuccessfulDictNames);
        }
        // 只保留构建成功的词典配置
        finalDictConfig.removeIf(dictConfigSaved -> failureDictSet.contains(dictConfigSaved.getDictName()));
        // Taken right after the native call, so the caller's "cache" timing excludes the
        // bookkeeping done here.
        return s3;
    }

    /**
     * 构建英文词典（Trie树版本）
     *
     * @param businessLine 业务线
     * @param moduleName   模块名
     * @param dictConfig   词典配置
     */
    private void buildEnCustomDictTrie(String businessLine, String moduleName, List<NativeDictConfig> dictConfig) {
        // Reindexes the English terms of the given dictionaries into the shared trie. Words are
        // gathered into a single map and inserted in one batch, and the trie is saved to the cache
        // file when it ends up non-empty.
        long startTime = System.currentTimeMillis();

        String fileFolderPath = DictConfigSpUtils.getInstance().getFullDictFilesPath(businessLine, moduleName);
        File dir = new File(fileFolderPath);

        // A missing module folder leaves the trie untouched, including the words these
        // dictionaries already had.
        if (!dir.exists() || !dir.isDirectory()) {
            QpLog.w(TAG, "[buildEnCustomDictTrie] dict folder not exists: " + fileFolderPath);
            return;
        }

        // 清理已有英文词条
        for (NativeDictConfig config : dictConfig) {
            String dictName = config.getDictName();
            // Each dictionary's old words are removed before its file is read again, so words
            // deleted from a file do not linger in the trie.
            enDictTrie.removeDict(dictName);
        }

        // 收集所有词条
        Map<String, Set<String>> allWordsMap = new HashMap<>();

        // A dictionary whose file is missing keeps no words, because its entries were already
        // removed above.
        for (NativeDictConfig config : dictConfig) {
            String dictFileName = config.getDictFileName();
            File dictFile = new File(dir, dictFileName);

            if (!dictFile.exists() || !dictFile.isFile()) {
                QpLog.w(TAG, "[buildEnCustomDictTrie] dict file not exists: " + dictFile.getAbsolutePath());
                continue;
            }

            // 只读取纯英文词条
            readEnWordsFromDictFile(dictFile, config.getDictName(), allWordsMap);
        }

        // 批量注册到 Trie 树
        if (!allWordsMap.isEmpty()) {
            // Each word maps to the set of dictionary names it came from. A word found in two
            // files, such as "hello" in dicts A and B, is inserted once with {A, B}.
            enDictTrie.batchInsert(allWordsMap);
        }

        // Counts the whole trie, which may hold other modules' words, so the cache is saved
        // whenever any word exists at all.
        int wordCount = enDictTrie.getWordCount();
        QpLog.i(TAG, "[buildEnCustomDictTrie] finished, word count: " + wordCount);

        // 构建完成后保存到本地缓存文件
        if (wordCount > 0) {
            boolean saveSuccess = enDictCache.saveTrie(enDictTrie);
            if (saveSuccess) {
                QpLog.d(TAG, "[buildEnCustomDictTrie] saved to cache successfully");
            } else {
                QpLog.w(TAG, "[buildEnCustomDictTrie] failed to save to cache");
            }
        }

        long endTime = System.currentTimeMillis();
        QpLog.d(TAG, "[buildEnCustomDictTrie] cost:" + (endTime - startTime));
    }

    /**
     * 检查自定义词典文件是否存在 + 检查 md5 是否正确
     *
     * @param dictConfigMap 原有的所有 dictConfig
     * @return 全部词典文件存在且 md5 正确时为 true
     */
    private boolean checkCustomDicts(Map<String, List<NativeDictConfig>> dictConfigMap) {
        // A null or empty map counts as invalid, which makes init() reset to the bundled
        // dictionaries. Every listed file must exist and hash to its stored MD5, and the first
        // miss returns false.
        if (dictConfigMap != null && !dictConfigMap.isEmpty()) {
            for (String path : dictConfigMap.keySet()) {
                final List<NativeDictConfig> configs = dictConfigMap.get(path);
                for (NativeDictConfig config : configs) {
                    final String filePath = path + File.separator + config.getDictFileName();
                    // 检查文件存在性
                    final File file = new File(filePath);
                    if (!file.isFile()) {
                        return false;
                    } else {
                        try (FileInputStream fis = new FileInputStream(file)) {
                            // 检查md5
                            String md5 = DigestUtils.md5Hex(fis);
                            // The computed hex string is compared to the stored value with
                            // case-sensitive equals, so a stored MD5 in a different letter case
                            // fails the check.
                            if (!md5.equals(config.getMd5())) {
                                QpLog.i(TAG, "check custom dict files failed,due to md5 not match!");
                                return false;
                            }
                        } catch (IOException e) {
                            QpLog.i(TAG, "check custom dict files failed, due to " + e.getMessage());
                            return false;
                        }
                    }
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * 清空自定义词典（custom_dadict文件夹）
     *
     * @param dictConfigMap 原有的所有 dictConfig
     * @throws IOException 删除失败时抛出
     */
    private void cleanCustomDictFolder(Map<String, List<NativeDictConfig>> dictConfigMap) throws IOException {
        // Deletes every module folder (or stray file) that the given map uses as a key. Paths that
        // do not exist are skipped, and the first deletion error stops the loop and propagates.
        for (String path : dictConfigMap.keySet()) {
            final File file = new File(path);
            if (!file.exists()) {
                continue;
            }
            if (file.isFile()) {
                FileUtils.delete(file);
            } else {
                FileUtils.deleteDirectory(file);
            }
        }
    }

    /**
     * clean old dict files of the module.
     *
     * @param dictFilesPath   指定 module
     * @param finalDictConfig 需要保留的词典配置
     * @return 有文件删除失败时为 true
     */
    private boolean cleanOldDictFiles(String dictFilesPath, Collection<NativeDictConfig> finalDictConfig) {
        // Keeps only files whose names appear in the given configs. For example, with kept names
        // {a.txt} and a folder holding a.txt, b.txt and a.txt.temp, the last two are deleted.
        final Set<String> dictFileNames = finalDictConfig.stream().map(NativeDictConfig::getDictFileName)
                .collect(Collectors.toCollection(HashSet::new));
        final File dictFolder = new File(dictFilesPath);
        // A missing path or a plain file means there is nothing to clean, and the result is false.
        if (dictFolder.exists() && !dictFolder.isFile()) {
            File[] files = dictFolder.listFiles();
            // listFiles() returns null when the directory cannot be read, which is reported as no
            // failure.
            if (files == null) {
                return false;
            }
            boolean ret = false;
            for (File file : files) {
                QpLog.i(TAG, "cleanOldDictFiles, fileName:" + file.getName());
                if (!dictFileNames.contains(file.getName())) {
                    try {
                        if (file.isFile()) {
                            FileUtils.delete(file);
                        } else {
                            FileUtils.deleteDirectory(file);
                        }
                    } catch (IOException e) {
                        QpLog.w(TAG, "delete old dict file dir failed!\n" + e.getMessage());
                        // One failed deletion does not stop the loop; the return value only
                        // records that at least one failed.
                        ret = true;
                    }
                }
            }
            return ret;
        }
        return false;
    }

    /**
     * 从文件路径提取包名（自动将 _ 替换为 .）
     */
    private String extractCallingPackageFromPath(String fullPath) {
        // Returns the last non-empty path segment with underscores turned into dots, for example
        // "x/custom_dadict/src/a_b_c/" gives "a.b.c". It returns null for null, empty or all-slash
        // input.
        if (fullPath == null || fullPath.isEmpty()) {
            return null;
        }

        String trimmedPath = fullPath.trim();
        if (trimmedPath.endsWith("/")) {
            trimmedPath = trimmedPath.substring(0, trimmedPath.length() - 1);
        }

        // After the trailing slash is removed, empty segments can still come from a leading or
        // doubled "/", and the loop skips them.
        String[] pathParts = trimmedPath.split("/");

        for (int i = pathParts.length - 1; i >= 0; i--) {
            String part = pathParts[i];

            if (part == null || part.isEmpty()) {
                continue;
            }

            return part.replace('_', '.');
        }

        return null;
    }

    /**
     * 从路径中提取 source 名（custom_dadict 的下一级目录）
     */
    private String extractSourceFromPath(String fullPath) {
        // Returns the first non-empty segment after a "custom_dadict" segment, for example
        // "x/custom_dadict/news/a_b" gives "news". It returns null when that marker is missing or
        // is the last segment.
        if (fullPath == null || fullPath.isEmpty()) {
            return null;
        }

        String[] pathParts = fullPath.split("/");
        boolean findSource = false;

        for (String part : pathParts) {
            if (DIR_NAME_CUSTOM_DICT.equals(part)) {
                findSource = true;
                continue;
            }
            if (findSource && part != null && !part.isEmpty()) {
                return part;
            }
        }

        return null;
    }

    /**
     * 过滤出需要更新的词典
     * 已有同名且配置相同的词典无需更新，从更新列表中去除
     */
    private Map<String, NativeDictConfig> filterUpdateDictConfigs(List<NativeDictConfig> updateDicts, String dictConfigSpKey) {
        // The stored map for this module is edited here and returned as the set of old configs to
        // keep unchanged.
        final Map<String, NativeDictConfig> copyOfOldConfigs = DictConfigSpUtils.getInstance().getDictConfigs(dictConfigSpKey);
        QpLog.d(TAG, "dictConfigSpKey = " + dictConfigSpKey + "\n" + "configs = " + copyOfOldConfigs);
        for (Iterator<NativeDictConfig> iterator = updateDicts.iterator(); iterator.hasNext(); ) {
            NativeDictConfig updateDict = iterator.next();
            final String dictName = updateDict.getDictName();
            // 存在词典，看是不是相同的，是的去除，不需要更新
            if (copyOfOldConfigs.containsKey(dictName)) {
                final NativeDictConfig oldConfig = copyOfOldConfigs.get(dictName);
                // Equality is NativeDictConfig.equals(). With old {a, b} and updates {a (equal), b
                // (changed), c}, updateDicts becomes {b, c} and the returned map holds only a.
                if (Objects.equals(oldConfig, updateDict)) {
                    iterator.remove();
                } else {
                    // 只保留不重名的旧词典
                    copyOfOldConfigs.remove(dictName);
                }
            }
        }
        // then the updateDictConfigs is the list of dict that need to be updated
        // and the notUpdateDictConfigs is the map of old dicts that are kept
        QpLog.i(TAG, "updateDictConfigs = " + updateDicts + "\n" + "notUpdateDictConfigs = " + copyOfOldConfigs);
        // Old dictionaries that are not named in the update stay in the map, so a full update
        // keeps them rather than dropping them.
        return copyOfOldConfigs;
    }

    /**
     * 初始化词典与底层库
     *
     * @return 初始化成功为 true
     */
    private boolean init() {
        // 检查初始化状态：如果已经初始化，直接返回true
        if (mInitialStatus.get() == INITIALIZED) {
            QpLog.i(TAG, "query parser already init.");
            return true;
        }

        if (mInitialStatus.get() == FAILED) {
            QpLog.e(TAG, "query parser tried to init, but been failed.");
            throw new InitFatalException("query parser tried to init, but been failed.", 70);
        }

        Context context = ContextUtils.getContext();
        // compareAndSet only moves UNINITIALIZED to INITIALIZING, so other states are left as they
        // are.
        mInitialStatus.compareAndSet(UNINITIALIZED, INITIALIZING);

        mDaUtil = DAUtil.getInstance();

        if (mDaUtil == null) {
            QpLog.e(TAG, "query parser can not init, DAUtil is null.");
            throw new InitFatalException("query parser can not init, DAUtil is null.", 71);
        }

        // 获取本地缓存的词典配置
        Map<String, List<NativeDictConfig>> dictConfigMap = new HashMap<>();

        try {
            // On malformed stored JSON the empty map stays. checkCustomDicts() then returns false,
            // which triggers the reset to the bundled dictionaries.
            dictConfigMap = DictConfigSpUtils.getInstance().getDictConfigMap();
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }

        // 检查自定义词典文件是否存在 + 检查 md5 是否正确
        boolean valid = checkCustomDicts(dictConfigMap);
        if (!valid) {
            // 清空自定义词典包文件夹
            dictConfigMap = DictConfigSpUtils.getInstance().getDefaultDictConfigMap(true);
            try {
                // The folders named in the default map are removed before unzipping, so files left
                // from earlier updates cannot mix with the bundled set.
                cleanCustomDictFolder(dictConfigMap);
            } catch (IOException e) {
                throw new InitFatalException("clean custom dict folder failed!" + QpLog.getTruncatedStackTraceString(e),
                        64);
            }
            // 释放预置的自定义词典包
            try {
                // Any IOException from copying the asset zip becomes InitFatalException code 68.
                unzipPresetCustomDicts();
            } catch (IOException e) {
                throw new InitFatalException("unzipPresetCustomDicts failed!" + QpLog.getTruncatedStackTraceString(e), 68);
            }
        }

        // 设置词典配置
        for (Map.Entry<String, List<NativeDictConfig>> entry : dictConfigMap.entrySet()) {
            String path = entry.getKey();
            List<NativeDictConfig> configs = entry.getValue();
            mDaUtil.setDictConfigs(path, configs.toArray(new NativeDictConfig[0]));
        }

        // 拷贝词典文件
        long s1 = System.currentTimeMillis();
        QpLog.i(TAG, "start prepare dict files:" + System.currentTimeMillis());
        // A false result marks the status FAILED before throwing, so getDAUtil() then reports
        // FAILED rather than a status still in progress.
        final boolean prepareDictFilesSuccess = mDaUtil.loadDict(context);
        if (!prepareDictFilesSuccess) {
            mInitialStatus.set(FAILED);
            QpLog.e(TAG, "query parser can not init, copy dict files fail.");
            throw new InitFatalException("query parser can not init, copy dict files fail.", 72);
        }
        QpLog.i(TAG, "prepare dict files md5 finished,cost " + (System.currentTimeMillis() - s1));

        // 初始化底层库
        long stime = System.currentTimeMillis();
        // Runs only after loadDict() has succeeded. A failure also sets FAILED and throws with
        // code 73.
        final boolean libRet = mDaUtil.initDalib();
        if (!libRet) {
            mInitialStatus.set(FAILED);
            QpLog.e(TAG, "query parser can not init, init lib fail.");
            throw new InitFatalException("query parser can not init, init lib fail.", 73);
        }
        QpLog.i(TAG, "init lib end,cost " + (System.currentTimeMillis() - stime));

        // 初始化英文字典管理器
        EnResourceManager.getInstance().init(context);
        // 设置是否打印log
        mDaUtil.setDalibLoggable(QpLog.isLoggable());
        // 保护词、黑名单词典
        mDictWhiteList = updateDictWhiteList(FILE_NAME_DICT_WHITE_LIST);

        // 在初始化时加载缓存的英文词典
        loadExistingEnCustomDictTrie(dictConfigMap);

        // 修改状态为初始化成功
        mInitialStatus.set(INITIALIZED);
        // The status becomes INITIALIZED only after the white list and English trie loading have
        // finished, so isAvailable() stays false until then.
        return true;
    }

    /**
     * 加载已存在的英文词典：优先读缓存，否则根据词典配置重新构建
     *
     * @param configMap 词典文件夹路径 -> 词典配置
     */
    private void loadExistingEnCustomDictTrie(Map<String, List<NativeDictConfig>> configMap) {
        // A saved trie cache wins. Only when there is no cache, or it fails to load, is the trie
        // rebuilt from the config map that init() settled on.
        long startTime = System.currentTimeMillis();

        // A successful cache load returns early, so configMap is not read at all in that case.
        if (enDictCache.hasCache()) {
            boolean loaded = enDictCache.loadTrie(enDictTrie);
            if (loaded) {
                long cost = System.currentTimeMillis() - startTime;
                QpLog.i(TAG, "[loadExistingEnCustomDictTrie] loaded from cache cost:" + cost);
                return;
            } else {
                QpLog.w(TAG, "[loadExistingEnCustomDictTrie] failed to load from cache, rebuild");
            }
        } else {
            QpLog.d(TAG, "[loadExistingEnCustomDictTrie] no cache found and build");
        }

        if (configMap == null || configMap.isEmpty()) {
            QpLog.d(TAG, "[loadExistingEnCustomDictTrie] no existing configs");
            return;
        }

        // Every exception thrown while rebuilding is caught and logged, so the English trie can be
        // left partly built while init() still succeeds.
        try {
            // 从传入的 DictConfig 中获取 source 和 callingPackage
            for (Map.Entry<String, List<NativeDictConfig>> entry : configMap.entrySet()) {
                String fullDirPath = entry.getKey();
                List<NativeDictConfig> allConfigs = entry.getValue();

                if (allConfigs == null || allConfigs.isEmpty()) {
                    continue;
                }

                // 从路径中提取
                String source = extractSourceFromPath(fullDirPath);
                String callingPackage = extractCallingPackageFromPath(fullDirPath);

                // Paths without a "custom_dadict" segment followed by another segment, or without
                // a usable last segment, are skipped.
                if (source == null || callingPackage == null) {
                    continue;
                }

                QpLog.d(TAG, "[loadExistingEnCustomDictTrie] build source: " + source + ", package: " + callingPackage);
                // The extracted pair is turned back into a folder by getFullDictFilesPath(). If
                // that does not lead to an existing folder, buildEnCustomDictTrie() logs it and
                // returns without indexing.
                buildEnCustomDictTrie(source, callingPackage, allConfigs);
            }

            long cost = System.currentTimeMillis() - startTime;
            QpLog.d(TAG, "[loadExistingEnCustomDictTrie] cost: " + cost);

        } catch (Exception e) {
            QpLog.e(TAG, "[loadExistingEnCustomDictTrie] failed: " + e.getMessage());
            // 不抛出异常，不影响主流程
        }
    }

    /**
     * 移动文件
     *
     * @param updateDicts      需要更新的词典配置
     * @param fullDictFilesDir 词典文件夹
     * @return 每个词典的移动结果
     */
    private List<Result<NativeDictConfig>> moveUpdateDicts(List<NativeDictConfig> updateDicts, String fullDictFilesDir) {
        List<Result<NativeDictConfig>> resultList = new ArrayList<>();
        File destDir = new File(fullDictFilesDir);
        // A folder that already exists skips mkdirs(); a failed mkdirs() is fatal for the whole
        // update, with code 63.
        if (!destDir.exists() && !destDir.mkdirs()) {
            // 移动文件的dest文件夹创建失败，抛错
            throw new UpdateDictException("can not create dest folder! folder path = "
                    + fullDictFilesDir,
                    63);
        }
        // Catches the case where the path exists but is a regular file, with code 62.
        if (!destDir.isDirectory()) {
            throw new UpdateDictException("dest folder is not a folder,path = " + fullDictFilesDir,
                    62);
        }
        // 遍历dictConfig，将每个词典移动到相应的位置
        for (NativeDictConfig updateDict : updateDicts) {
            Result<NativeDictConfig> result = new Result<>();
            result.setData(updateDict);
            final String destDictFilePath = fullDictFilesDir + File.separator + updateDict.getDictFileName();
            final String sourceTempDictFilePath = destDictFilePath + TEMP_DICT_FILE_SUFFIX;
            // 校验文件的完整性
            try (FileInputStream fis = new FileInputStream(sourceTempDictFilePath)) {
                String md5 = DigestUtils.md5Hex(fis);
                // 具体某个词典的校验失败，记入失败结果，继续处理下一个
                if (!md5.equals(updateDict.getMd5())) {
                    // md5校验错误
                    result.setException(new UpdateDictException("source dict file check md5 failed!"
                            + "dict config = " + updateDict + "\n"
                            + "calculatedMd5 = " + md5,
                            65));
                    // 进入下一个词典的循环
                    resultList.add(result);
                    continue;
                }
            } catch (IOException e) {
                QpLog.e(TAG, "move dict file failed, message = " + e.getMessage());
                result.setException(new UpdateDictException("source dict file check md5 failed due to IOException:" + e,
                        60));
                resultList.add(result);
                continue;
            }

            // 移动文件
            Path sourcePath = Paths.get(sourceTempDictFilePath);
            Path destPath = Paths.get(destDictFilePath);
            boolean moved = false;
            try {
                // 原子级别的移动文件
                Files.move(sourcePath, destPath, StandardCopyOption.ATOMIC_MOVE);
                moved = true;
            } catch (AtomicMoveNotSupportedException e) {
                // 不支持原子移动时，改用替换写的移动文件
                try {
                    // A failure in this fallback is recorded with the raw IOException and no
                    // UpdateDictException code.
                    Files.move(sourcePath, destPath, StandardCopyOption.REPLACE_EXISTING);
                    moved = true;
                } catch (IOException ex) {
                    result.setException(ex);
                    resultList.add(result);
                }
            } catch (IOException e) {
                result.setException(new UpdateDictException("move dict file failed!" +
                        " sourceTempDictFilePath = [" + sourceTempDictFilePath + "],"
                        + "destDictFilePath = " + destDictFilePath + "IOException msg = "
                        + e.getMessage(), 64));
                resultList.add(result);
            }
            // Every failed move has already added its result, so the loop skips the destination
            // check.
            if (!moved) {
                continue;
            }
            // 校验目标文件md5
            try (FileInputStream fis = new FileInputStream(destDictFilePath)) {
                String md5 = DigestUtils.md5Hex(fis);
                if (!md5.equals(updateDict.getMd5())) {
                    result.setException(new UpdateDictException("after copy to " + destDictFilePath
                            + ", md5 do not equal,dictConfig = " + updateDict, 65));
                    resultList.add(result);
                    continue;
                }
            } catch (IOException e) {
                result.setException(e);
                resultList.add(result);
                continue;
            }
            // Successful results are added without an exception, which is what
            // processMoveResults() filters on through isSuccess().
            resultList.add(result);
        }
        // result结果没有去除结果为无需更新的
        return resultList;
    }

    /**
     * Splits on runs of whitespace and expects at least "word freq pos". For example, "abc  10 n"
     * gives DictData("abc", 10, "n"); extra columns are ignored.
     */
    private DictData parseLineData(String line) {
        if (line == null || line.isEmpty()) {
            return null;
        }

        // 使用正则表达式分割，支持多个空格
        String[] parts = line.split("\\s+");

        // 确保有足够的元素来解析
        if (parts.length < 3 || parseWordFreq(parts[1]) < 0) {
            QpLog.w(TAG, "[parseLineData] line " + line + " is invalid");
            return null;
        }
        String word = parts[0];
        int wordFreq = parseWordFreq(parts[1]);
        String pos = parts[2];
        return new DictData(word, wordFreq, pos);
    }

    /**
     * Returns -1 for text that is not an integer, so parseLineData() rejects both negative and
     * non-numeric frequencies with one check.
     */
    private int parseWordFreq(String freqStr) {
        try {
            return Integer.parseInt(freqStr);
        } catch (NumberFormatException e) {
            QpLog.w(TAG, "[parseWordFreq] invalid freqStr: " + freqStr);
            return -1; // 返回-1表示无效
        }
    }

    /**
     * @param moveRetList         词典移动结果
     * @param notUpdateDictConfig 不需要更新的词典
     * @param unsuccessfulDicts   移动失败词典
     * @return 移动成功的与无需更新的词典配置
     */
    private ArrayList<NativeDictConfig> processMoveResults(List<Result<NativeDictConfig>> moveRetList,
                                                           Map<String, NativeDictConfig> notUpdateDictConfig,
                                                           List<Result<NativeDictConfig>> unsuccessfulDicts) {
        // 移动成功的词典配置
        final List<NativeDictConfig> finalDictConfig = moveRetList.stream()
                .filter(Result::isSuccess)
                .map(Result::getData)
                .collect(Collectors.toList());

        // 失败的结果存入
        unsuccessfulDicts.addAll(moveRetList.stream()
                .filter(result -> !result.isSuccess())
                .collect(Collectors.toList()));

        // Moved dictionaries come first, followed by the unchanged old configs taken from the map
        // in its iteration order.
        final ArrayList<NativeDictConfig> updateDictConfig = new ArrayList<>(finalDictConfig);
        // 无需更新的dict的configs存入
        updateDictConfig.addAll(notUpdateDictConfig.values());
        QpLog.i(TAG, "finalDictConfigsToSp = " + updateDictConfig);
        return updateDictConfig;
    }

    /**
     * 读取词典文件 - 只收集纯英文词条存入 allWordsMap
     */
    private void readEnWordsFromDictFile(File dictFile, String dictName, Map<String, Set<String>> allWordsMap) {
        // Each trimmed line is treated as one whole term. Empty lines and lines with an inner
        // space are skipped, and only terms that ASCUtil.isAscCode() accepts are recorded under
        // this dictionary name.
        try (
                BufferedReader br = new BufferedReader(new InputStreamReader(
                        new FileInputStream(dictFile), StandardCharsets.UTF_8))
        ) {
            String line;
            int lineCount = 0;
            int wordCount = 0;

            while ((line = br.readLine()) != null) {
                lineCount++;
                String word = line.trim();
                if (word.isEmpty()) {
                    continue;
                }
                if (word.contains(" ")) {
                    continue;
                }
                // 只收集纯英文词条
                if (ASCUtil.isAscCode(word)) {
                    // 存入格式：词条 -> 词典名
                    allWordsMap.computeIfAbsent(word, k -> new HashSet<>()).add(dictName);
                    // Counts accepted terms, including words already recorded from other
                    // dictionaries, so the logged number can exceed the number of new map keys.
                    wordCount++;
                }
            }

            QpLog.d(TAG, "[readEnWordsFromDictFile] loaded dict:" + dictName
                    + ",lines:" + lineCount + ",wordCnt: " + wordCount);
        } catch (IOException e) {
            QpLog.e(TAG, "[readEnWordsFromDictFile] failed: " + e.getMessage());
        }
    }

    /**
     * 预置的自定义词典文件打包在 asset 中，解压到自定义词典文件夹中
     */
    private void unzipPresetCustomDicts() throws IOException {
        // Copies the bundled zip asset into the custom dictionary folder and then extracts it
        // there. The folder is created first when it is missing.
        Context context = ContextUtils.getContext();
        AssetManager assetManager = context.getAssets();
        String customDictOutputFolderPrefix = DictConfigSpUtils.getInstance().getCustomDictFolderPrefix();
        String zipDictFilePath = customDictOutputFolderPrefix + File.separator + CUSTOM_ZIP_DICT_NAME;
        File customDictDestFolder = new File(customDictOutputFolderPrefix);
        if (!customDictDestFolder.exists()) {
            customDictDestFolder.mkdirs();
        }

        // 拷贝压缩包并同步到磁盘
        try (
                InputStream istr = assetManager.open(CUSTOM_ZIP_DICT_NAME);
                FileOutputStream outputStream = new FileOutputStream(zipDictFilePath)) {
            // The copy is forced to disk before unzipping, so the extraction reads a complete zip
            // file.
            IOUtils.copy(istr, outputStream);
            FileDescriptor fd = outputStream.getFD();
            if (fd.valid()) {
                fd.sync();
            } else {
                // Thrown inside the try-with-resources block, so both streams are still closed
                // before it propagates.
                throw new InitFatalException("failed to sync custom zip dict,FD is invalid!",
                        67);
            }
        }
        // Extracts next to the zip, into the folder prefix. A false result is fatal with code 75.
        boolean unzipSuccess = UnzipUtils.unzip(zipDictFilePath, customDictOutputFolderPrefix);
        if (!unzipSuccess) {
            throw new InitFatalException("unzip custom dict files failed,"
                    + "zipDictFilePath = " + zipDictFilePath + "\n"
                    + "customDictOutputFolderPrefix = " + customDictOutputFolderPrefix,
                    75);
        }
    }

    /**
     * 加载默认的保护词、黑名单词
     *
     * @param fileName 保护词、黑名单词典名
     * @return 词 -> 词条数据，加载失败时为已读取的部分
     */
    private ConcurrentHashMap<String, DictData> updateDictWhiteList(String fileName) {
        // Builds a map from word to line data. A parse failure skips only that line, and an I/O
        // error returns whatever was read so far.
        ConcurrentHashMap<String, DictData> ret = new ConcurrentHashMap<>();
        String line;
        try (InputStream stream = ContextUtils.getContext().getAssets().open(fileName);
             InputStreamReader inputStreamReader = new InputStreamReader(stream);
             BufferedReader reader = new BufferedReader(inputStreamReader)) {
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                DictData dictData = parseLineData(line);
                if (dictData == null) {
                    continue;
                }
                // A word that appears on more than one line keeps the data from its last line.
                ret.put(dictData.getWord(), dictData);
            }
        } catch (IOException e) {
            QpLog.w(TAG, "[updateDictWhiteList] load dict fail: " + e.getMessage());
        }
        return ret;
    }

    /**
     * 获取 DAUtil 对象
     *
     * @return DAUtil
     */
    public DAUtil getDAUtil() {
        // INITIALIZING falls into the default branch, so the helper is only returned once init()
        // has fully completed.
        switch (mInitialStatus.get()) {
            case INITIALIZED:
                return mDaUtil;
            case FAILED:
                QpLog.e(TAG, "can not get DaUtil because initialStatus is FAILED");
                return null;
            case UNINITIALIZED:
                QpLog.e(TAG, "can not get DaUtil because Queryparser has not been initialized");
                return null;
            default:
                return null;
        }
    }

    /**
     * 获取保护词和黑名单
     *
     * @return ConcurrentHashMap
     */
    public ConcurrentHashMap<String, DictData> getDictWhiteList() {
        // Returns the live map rather than a copy, so callers see it change if it is replaced or
        // edited.
        return mDictWhiteList;
    }

    /**
     * 获取初始化状态
     *
     * @return 初始化状态
     */
    public int getInitialStatus() {
        return mInitialStatus.get();
    }

    /**
     * Stays 0 until setMaxTermLen() is called; nothing in this class sets it otherwise.
     */
    public int getMaxTermLen() {
        return mMaxTermLen;
    }

    public boolean isAvailable() {
        return mInitialStatus.get() == INITIALIZED;
    }

    /**
     * 检查词是否在敏感词典中
     *
     * @param word 标准化后的词
     * @return 是或否
     */
    public boolean isWordsInSensitiveDict(String word) {
        return false;
    }


    public void setMaxTermLen(int maxTermLen) {
        mMaxTermLen = maxTermLen;
    }

}
