/*
 * Serves dictionary requests that arrive as Bundles, dispatching on the "method" key to either
 * clearing or updating custom dictionaries under the "sdk" source for the calling package. An
 * update waits for app readiness, then copies each URI's content into a per-package directory as a
 * ".temp" file. It converts the configs that copied successfully into native configs and passes
 * them to ResourceManager. The reply lists the names that failed to update and the names that
 * failed to copy. A single shared instance is reached through the nested holder class.
 */
package com.oplus.oss.server.remotedict;

import android.net.Uri;
import android.os.Bundle;

import com.google.gson.reflect.TypeToken;
import com.oplus.oss.common.GsonHelper;
import com.oplus.oss.common.utils.ContextUtils;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.initialization.AppInitializer;
import com.search.dalib.NativeDictConfig;
import com.search.queryparser.base.Result;
import com.search.queryparser.init.ResourceManager;
import com.search.queryparser.queryanalyzer.DictConfig;
import com.search.queryparser.utils.DictConfigSpUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * 远程词典管理操作类
 *
 */
public class RemoteDictManager {

    private static final String TAG = "RemoteDictManager";

    public RemoteDictManager() {

    }

    /**
     * 远程词典管理{@link RemoteDictManager}的内部类，单例返回
     */
    public static class InstanceHolder {
        /**
         * The instance is created when the holder class is first initialized, which the JVM
         * performs once and thread-safely.
         */
        public static final RemoteDictManager INSTANCE = new RemoteDictManager();

        /**
         * 远程词典管理{@link RemoteDictManager}的内部类，单例返回，获取唯一的{@link RemoteDictManager}实例
         *
         * @return {@link RemoteDictManager}实例对象
         */
        public static RemoteDictManager getInstance() {
            return INSTANCE;
        }

    }

    /**
     * 获取唯一的{@link RemoteDictManager}实例
     *
     * @return 实例对象
     */
    public static RemoteDictManager getInstance() {
        return InstanceHolder.getInstance();
    }

    /**
     * 处理远程对词典的请求
     *
     * @param callerPackageName 词典请求方的包名
     * @param dictRequestBundle 词典请求操作，包含“update”/“clear”
     * @return 词典操作返回的结果封装类
     */
    public Bundle handleRequest(String callerPackageName, Bundle dictRequestBundle) {
        // A missing method, or any value other than "update" or "clear", throws
        // IllegalArgumentException instead of returning an error Bundle.
        String method = dictRequestBundle.getString("method");
        if (method == null) {
            throw new IllegalArgumentException("can not handle dict request when method is null!");
        }
        switch (method) {
            case "update":
                return updateDicts(callerPackageName, dictRequestBundle);
            case "clear":
                return clearCustomDicts(callerPackageName, dictRequestBundle);
            default:
                throw new IllegalArgumentException("unknown dict handle method = [" + method + "]");
        }
    }

    /**
     * 删除词典
     *
     * @param callerPackageName 词典请求方的包名
     * @param dictRequestBundle 词典删除请求操作，包括{@code callingPackage, dictNames, doInstantly}
     * @return Bundle结果封装类
     */
    public Bundle clearCustomDicts(String callerPackageName, Bundle dictRequestBundle) {
        Bundle clearResult = new Bundle();
        String callingPackage = dictRequestBundle.getString("callingPackage");
        List<String> dictNames = dictRequestBundle.getStringArrayList("dictNames");
        boolean doInstantly = dictRequestBundle.getBoolean("doInstantly", false);
        // A missing or empty name list skips ResourceManager entirely and reports hasFailed as
        // true; otherwise hasFailed is false because no failure is returned by the clear call.
        if (dictNames != null && !dictNames.isEmpty()) {
            ResourceManager.getInstance().clearCustomDicts("sdk", callingPackage, dictNames, doInstantly);
            clearResult.putBoolean("hasFailed", false);
        } else {
            DmpLog.error(TAG, "dictNames is empty, do not clear custom dicts");
            clearResult.putBoolean("hasFailed", true);
        }
        return clearResult;
    }

    /**
     * 更新词典
     *
     * @param callerPackageName 词典请求方的包名
     * @param dictRequestBundle 词典更新请求操作，包含的值包括{@code uris, dictConfigs, callingPackage, doInstantly, isStemming}
     * @return Bundle结果封装类
     */
    public Bundle updateDicts(String callerPackageName, Bundle dictRequestBundle) {
        ArrayList<Uri> uris = dictRequestBundle.getParcelableArrayList("uris");
        String dictConfigsJson = dictRequestBundle.getString("dictConfigs");
        //得到的是调用方的包名
        String callingPackage = dictRequestBundle.getString("callingPackage");
        boolean doInstantly = dictRequestBundle.getBoolean("doInstantly", false);
        boolean isStemming = dictRequestBundle.getBoolean("isStemming", false);
        DmpLog.debug(TAG, "[onUpdateDict] doUpdateInstantly=" + doInstantly + ", isStemming=" + isStemming);
        ArrayList<DictConfig> dictConfigs = GsonHelper
                .fromJsonType(dictConfigsJson, new TypeToken<ArrayList<DictConfig>>() {
                }.getType());
        // Either a missing URI list or JSON that parses to null falls through to the
        // IllegalArgumentException at the end.
        if (uris != null && dictConfigs != null) {
            // If the app never becomes ready, nothing is copied and every requested dictionary is
            // reported as a failed update, with an empty copy-failure list.
            if (!AppInitializer.getInstance().waitForAppReady()) {
                Bundle failedResult = new Bundle();
                ArrayList<String> failedDictNames = dictConfigs.stream()
                        .map(DictConfig::getDictName)
                        .collect(Collectors.toCollection(ArrayList::new));
                failedResult.putStringArrayList("failedUpdateDicts", failedDictNames);
                failedResult.putStringArrayList("failedCopyDicts", new ArrayList<>());
                return failedResult;
            }
            //开始将所有的词典文件拷贝到指定路径下
            ArrayList<DictConfig> waitUpdateDicts = copyDictFiles(callingPackage, uris, dictConfigs);
            List<NativeDictConfig> needUpdateDictConfigs = waitUpdateDicts.stream()
                    .map(DictConfigSpUtils::transToNativeDictConfig)
                    .collect(Collectors.toList());
            // 更新词典
            List<Result<NativeDictConfig>> results = ResourceManager.getInstance().updateDicts(
                    "sdk", callingPackage, needUpdateDictConfigs, doInstantly, isStemming);
            // Every entry returned by updateDicts is treated as a failure here: it is logged with
            // its stack trace, and its name goes into failedUpdateDicts.
            for (Result<NativeDictConfig> result : results) {
                DmpLog.error(TAG, "failed to update dict:" + result.getData().toString());
                result.getException().printStackTrace();
            }
            // 得到更新失败的词典名称
            ArrayList<String> failedDictNames = results.stream()
                    .map(result -> result.getData().getDictName())
                    .collect(Collectors.toCollection(ArrayList::new));
            // 得到拷贝失败的词典名称
            ArrayList<String> failedCopyNames = new ArrayList<>();
            // 得到拷贝成功、待更新的词典名称
            Set<String> waitUpdateDictNames = waitUpdateDicts.stream().map(DictConfig::getDictName).collect(Collectors.toSet());
            // Copy failures are found by name. With configs A, B and C where B fails to copy, the
            // waiting set is {A, C} and failedCopyDicts is [B]; if two configs share a name and
            // one copies, neither is reported.
            for (DictConfig dictConfig : dictConfigs) {
                if (!waitUpdateDictNames.contains(dictConfig.getDictName())) {
                    failedCopyNames.add(dictConfig.getDictName());
                }
            }
            Bundle failedResult = new Bundle();
            // 处理结果封装至bundle
            failedResult.putStringArrayList("failedUpdateDicts", failedDictNames);
            failedResult.putStringArrayList("failedCopyDicts", failedCopyNames);
            return failedResult;
        } else {
            throw new IllegalArgumentException("dict configs or file uris is null!");
        }
    }

    /**
     * 文件拷贝操作，从{@code callingPackage}包中拷贝指定文件路径{@code uris}到DMP系统
     *
     * @param callingPackage 调用方包名
     * @param uris           需要拷贝的文件路径，uris，{@link ArrayList<Uri>}
     * @param dictConfigs    词典配置，{@link ArrayList<DictConfig>}
     * @return 拷贝成功的结果{@link DictConfig}，{@link ArrayList<DictConfig>}
     */
    public final ArrayList<DictConfig> copyDictFiles(String callingPackage, ArrayList<Uri> uris, ArrayList<DictConfig> dictConfigs) {
        // A null list counts as size 0, so both lists null copies nothing, while one null and one
        // non-empty throws. Configs and URIs are paired by position.
        final int dictNum = dictConfigs == null ? 0 : dictConfigs.size();
        final int uriNum = uris == null ? 0 : uris.size();
        // 校验词典配置和文件路径信息是否匹配
        if (uriNum != dictNum) {
            throw new IllegalArgumentException("dict configs size do not equal uris size!");
        }

        //返回的结果
        ArrayList<DictConfig> waitUpdateDict = new ArrayList<>();
        //sdk拷贝文件的地址
        String sdkDictFilePath = DictConfigSpUtils.getInstance().getFullDictFilesPath("sdk", callingPackage);
        File dirFile = new File(sdkDictFilePath);
        // 校验拷贝目录的存在和创建
        if (!dirFile.exists()) {
            // The target directory is created if absent; a plain file occupying that path is
            // deleted first so the directory can be made.
            dirFile.mkdirs();
        } else if (dirFile.isFile()) {
            //如果存在，但是为文件形式，则删除，再创建文件夹
            dirFile.delete();
            dirFile.mkdirs();
        }
        // 遍历所有词典并执行拷贝
        for (int i = 0; i < uriNum; i++) {
            DictConfig dictConfig = dictConfigs.get(i);
            Uri uri = uris.get(i);
            //词典新文件的名字
            String newDictFileName = dictConfig.getDictFileName() + ".temp";
            //词典新文件的地址
            String newDictFilePath = sdkDictFilePath + File.separator + newDictFileName;
            File dictFile = new File(newDictFilePath);
            try {
                // 词典文件必须位于拷贝目录之内
                if (!isInsideDir(dirFile, dictFile)) {
                    DmpLog.error(TAG, "dict file path is outside dict directory");
                    //跳过本次拷贝
                    continue;
                }
                // 删除已存在的文件或文件夹
                if (dictFile.exists()) {
                    if (dictFile.isDirectory()) {
                        FileUtils.deleteDirectory(dictFile);
                    } else if (!dictFile.delete()) {
                        DmpLog.error(TAG, "delete dict temp file failed");
                        //跳过本次拷贝
                        continue;
                    }
                }
            } catch (IOException e) {
                DmpLog.errorWithThrowable(TAG, "delete dict temp file failed", e);
                //跳过本次拷贝
                continue;
            }

            // 拷贝进行
            try (InputStream inputStream = ContextUtils.getContext().getContentResolver().openInputStream(uri);
                 FileOutputStream outputStream = new FileOutputStream(dictFile)) {
                IOUtils.copy(inputStream, outputStream);
            } catch (IOException e) {
                DmpLog.errorWithThrowable(TAG, "failed to copy dict from sdk to dmp", e);
                continue;
            }
            // Only reached after a complete copy, so the returned list keeps the input order minus
            // skipped or failed entries.
            waitUpdateDict.add(dictConfig);
            String logInfo = "update dict source = [" + callingPackage + "]; copy dict success: dict config = \n" + dictConfig.toString();
            DmpLog.info(TAG, logInfo);
        }
        return waitUpdateDict;
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath();
        // The trailing separator stops a sibling with a longer name from matching; without it,
        // "/a/dicts2/x" would pass for directory "/a/dicts".
        if (!dirPath.endsWith(File.separator)) {
            dirPath = dirPath + File.separator;
        }
        return file.getCanonicalPath().startsWith(dirPath);
    }
}
