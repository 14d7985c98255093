/*
 * Reads text files bundled in the app's assets and turns that text into JSON objects.
 * readAssetFile calls readAssetFileAtPath with an empty directory. readAssetFileAtPath first asks
 * assetExists, which lists one assets directory, and opens the file only when the name is found
 * there. It returns an empty string when the file is missing. parseJsonObject turns such a string
 * into a JSONObject and returns null, not an exception, for empty or malformed content.
 */
package com.oplus.oss.common.utils;

import android.content.res.AssetManager;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonFileReader {

    /**
     * 判断指定文件是否存在于 assets 目录中
     *
     * @param assetManager AssetManager 实例，用于访问应用的 assets 目录
     * @param fileName     要检查的文件名（包含扩展名，如 config.json）
     * @param relativePath assets 下的相对目录，为 null 时使用根目录
     * @return 返回布尔值：true 表示文件存在，false 表示文件不存在
     */
    public static boolean assetExists(AssetManager assetManager, String fileName, String relativePath) {
        String[] fileNames = null;
        try {
            // A null relativePath lists the assets root. The match is an exact name within that
            // single directory, with no search of subdirectories.
            fileNames = assetManager.list(relativePath == null ? "" : relativePath);
            for (String name : fileNames) {
                if (name.equals(fileName)) {
                    return true;
                }
            }
        } catch (IOException e) {
            DmpLog.reportThrowable("JsonFileReader", e);
            DmpLog.error("JsonFileReader", "assetManager.list error:" + e.getMessage());
        }
        // Reached only when no name matched. If list threw, fileNames is still null and nothing
        // extra is logged.
        if (fileNames != null && fileNames.length > 0) {
            DmpLog.report("JsonFileReader", "assetManager.list:" + String.join(",", fileNames) + ",fileName:" + fileName);
        }
        return false;
    }

    /**
     * 读取 assets 根目录中的指定文件，返回文件内容字符串
     *
     * @param fileName 文件名
     * @return 文件内容，读取失败或文件不存在时返回已读取的内容（可能为空字符串）
     */
    public static String readAssetFile(String fileName) {
        return readAssetFileAtPath(fileName, "");
    }

    /**
     * 读取 assets 指定目录中的文件，返回文件内容字符串
     *
     * @param fileName     文件名
     * @param relativePath assets 下的相对目录
     * @return 文件内容，读取失败或文件不存在时返回已读取的内容（可能为空字符串）
     */
    public static String readAssetFileAtPath(String fileName, String relativePath) {
        StringBuilder stringBuilder = new StringBuilder();
        AssetManager assetManager = ContextUtils.getAssets();
        if (assetExists(assetManager, fileName, relativePath)) {
            // The directory and name are joined with no separator, so relativePath must end with
            // "/" (e.g. "config/" + "a.json" gives "config/a.json").
            String path = (TextUtils.isEmpty(relativePath) ? "" : relativePath) + fileName;
            try (InputStream inputStream = assetManager.open(path); // 根据文件名获取输入流
                 InputStreamReader inputStreamReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
                 BufferedReader bufferedReader = new BufferedReader(inputStreamReader)) {
                String line;
                // readLine drops line terminators and nothing is re-added, so multi-line files
                // come back as one line. Text read before an IOException is kept and returned.
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuilder.append(line);
                }

            } catch (IOException e) {
                DmpLog.error("JsonFileReader", "readAssetsFile failed, catch exception:" + e.getMessage());
            }
        } else {
            DmpLog.info("JsonFileReader", "readAssetsFile skipped, file not exist in assets, relativePath: "
                + relativePath + ", fileName: " + fileName);
        }
        return stringBuilder.toString();
    }

    public static JSONObject parseJsonObject(String fileContent) {
        // Null and empty content both return null before parsing is tried.
        if (TextUtils.isEmpty(fileContent)) {
            DmpLog.error("JsonFileReader", "Empty fileContent.");
            return null;
        }

        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(fileContent);
        } catch (JSONException e) {
            DmpLog.error("JsonFileReader", "convert to json failed, exception: " + e);
            return null;
        }
        return jsonObject;
    }
}
