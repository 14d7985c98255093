package com.search.queryparser.utils;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * read data from json file and convert to json.
 */
public class JsonFileReader {
    private static final String TAG = "jsonFileReader";

    /**
     * read file content into string.
     *
     * @param context  - app content
     * @param fileName - file path
     * @return file content string
     */
    public static String getFileContent(Context context, String fileName) {
        // Lines are joined without separators. A missing asset or read error is logged and yields
        // "", or whatever text was read before the error.
        StringBuilder sb = new StringBuilder();
        AssetManager assetManager = context.getAssets();
        try (BufferedReader bf = new BufferedReader(new InputStreamReader(assetManager.open(fileName),
                StandardCharsets.UTF_8))) {
            String content;
            while ((content = bf.readLine()) != null) {
                sb.append(content);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * read file content and convert to json.
     *
     * @param context  - app content
     * @param fileName - file path
     * @return file content jsonObject
     */
    public static JSONObject readFileContent(Context context, String fileName) {
        String fileContent = getFileContent(context, fileName);
        // An empty result covers both an empty file and a failed read. Callers must handle null.
        if (fileContent.isEmpty()) {
            QpLog.d(TAG, String.format("read file[%s] content fail.", fileName));
            return null;
        }
        QpLog.d(TAG, "fileContent = " + fileContent);
        // Any parse failure also returns null rather than throwing.
        try {
            return new JSONObject(fileContent);
        } catch (Exception e) {
            QpLog.d(TAG, String.format("convert file content to json fail, exception[%s].", e.toString()));
            return null;
        }
    }

}
