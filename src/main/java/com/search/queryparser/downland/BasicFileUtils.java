/*
 * Copies a fixed set of asset folders and a basic settings JSON from the app's assets into its
 * private files directory, and can later delete those folders. It also copies whole directory
 * trees between paths and opens files as streams. copySpecificAssetsToPrivateDir replaces the
 * settings file first. It then takes each of the five folder names from getCopyAssetsFolderParent,
 * checks it with isAssetFolderHaveChild, and walks it with copyAsset, which recurses into
 * subfolders and writes each leaf through copyFile. Asset paths are mirrored under the files
 * directory, so "dmp/a/b.txt" lands at filesDir/dmp/a/b.txt, and deleteSavedFolder removes the
 * same five folders.
 */
package com.search.queryparser.downland;

import android.content.Context;
import android.content.res.AssetManager;

import com.search.queryparser.utils.QpLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

public class BasicFileUtils {
    private static final String TAG = "BasicFileUtils";
    private static final String DMP_FOLDER = "dmp";
    private static final String HOLIDAYS_FOLDER ="holidays";
    private static final String LOCATIONS_FOLDER = "locations";
    private static final String SYNS_FOLDER = "syns";
    private static final String SENSITIVE_FOLDER = "sensitive";
    public static final String BASIC_SETTINGS_FILE_NAME = "settings_basic.json";

    /**
     * A non-empty listing marks a directory: it is created, then each child path is recursed into,
     * for example "syns" plus "x.txt" becomes "syns/x.txt". Any other path is opened as a file.
     * Creating directories before recursing gives copyFile the parent directory it needs.
     */
    private static void copyAsset(AssetManager assetManager, String path, String destParent) throws IOException {
        String[] items = assetManager.list(path);
        if (items != null && items.length > 0) {
            File destFile = new File(destParent, path);
            if (!destFile.exists()) {
                destFile.mkdirs();
            }
            for (String item : items) {
                copyAsset(assetManager, path + "/" + item, destParent);
            }
        } else {
            InputStream in = assetManager.open(path);
            File destFile = new File(destParent, path);
            copyFile(in, destFile);
        }
    }

    /**
     * @description 将源路径下的文件夹和文件递归拷贝到目标路径下
     */
    public static void copyDirectory(Path source, Path target) throws IOException {
        Files.createDirectories(target);
        try (DirectoryStream<Path> entries = Files.newDirectoryStream(source)) {
            for (Path sourcePath : entries) {
                // Maps each entry to the same relative name under target, for example source /a
                // with entry /a/b gives target/b.
                Path targetPath = target.resolve(source.relativize(sourcePath));
                if (Files.isDirectory(sourcePath)) {
                    copyDirectory(sourcePath, targetPath);
                } else {
                    // REPLACE_EXISTING overwrites files already in target; without it Files.copy
                    // throws FileAlreadyExistsException on a second run.
                    Files.copy(sourcePath, targetPath, StandardCopyOption.REPLACE_EXISTING);
                    QpLog.d(TAG, "copy sau file succeed:" + sourcePath);
                }
            }
        }
    }

    /**
    * @description 拷贝文件
    */
    private static void copyFile(InputStream in, File file) throws IOException {
        // Truncates any existing file at this path. The parent directory must already exist.
        // Closes the caller's stream, so callers must not reuse it.
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at end of stream, and only the bytes read are written because the
            // last chunk is usually shorter than 1024.
            while ((length = input.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
            QpLog.d(TAG, "copy assets file succeed:" + file.getPath());
        }
    }

    /**
     * @description 拷贝assets下的指定内容到私有目录
     */
    public static void copySpecificAssetsToPrivateDir(Context context) {
        AssetManager assetManager = context.getAssets();
        String destParent = context.getFilesDir().getAbsolutePath();
        List<String> folderParentList = getCopyAssetsFolderParent();
        // The settings file sits directly in the files directory, not in one of the copied
        // folders.
        File settingsBasicFile = new File(destParent + "/" + BASIC_SETTINGS_FILE_NAME);
        if(settingsBasicFile.exists()){
            // The delete result is only logged; the copy below runs either way.
            boolean delete = settingsBasicFile.delete();
            QpLog.d(TAG, "delete file " + BASIC_SETTINGS_FILE_NAME +": " + delete);
        }
        try {
            InputStream in = context.getAssets().open(BASIC_SETTINGS_FILE_NAME);
            File targetFile = new File(settingsBasicFile.getAbsolutePath());
            copyFile(in,targetFile);
            QpLog.d(TAG, "copy " + BASIC_SETTINGS_FILE_NAME + " succeed");
        } catch (IOException e) {
            // Failing to open or copy the settings file is rethrown unchecked to the caller, while
            // folder copy errors below are only logged.
            throw new RuntimeException(e);
        }
        try {
            // One try surrounds the whole loop, so an IOException in one folder skips every folder
            // after it.
            for (String assetsName : folderParentList) {
                //1. 判断是否文件夹,文件夹下是否有子文件
                boolean assetFolderHaveChild = isAssetFolderHaveChild(assetManager, assetsName);
                if(assetFolderHaveChild){
                    //2. 有子文件时，遍历拷贝
                    copyAsset(assetManager, assetsName, destParent);
                } else{
                    QpLog.d(TAG, "assets folder is empty assetsName:" + assetsName);
                }
            }
        } catch (IOException e) {
            QpLog.e(TAG,"Error copying assets:" + e.getMessage());
        }
    }

    private static void deleteRecursive(File fileOrDirectory) {
        // Children go first because File.delete fails on a non-empty directory.
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        boolean delete = fileOrDirectory.delete();
        // After a failed delete the parent directory is not empty, so its own delete fails and is
        // logged as well.
        if (!delete) {
            // 删除失败逻辑处理
            QpLog.e(TAG, "Failed to delete: " + fileOrDirectory.getAbsolutePath());
            return;
        }
        QpLog.d(TAG, "Deleted: " + fileOrDirectory.getAbsolutePath());
    }

    /**
     * Only the five asset folders are removed; the settings file in the files directory is left in
     * place.
     */
    public static void deleteSavedFolder(Context context) {
        List<String> copyAssetsFolderParent = getCopyAssetsFolderParent();
        for (String folderPath : copyAssetsFolderParent) {
            File file = new File(context.getFilesDir(), folderPath);
            if (file.exists() && file.isDirectory()) {
                deleteRecursive(file); // 递归删除目录及其所有内容
            } else {
                QpLog.w(TAG, "The directory does not exist: " + folderPath);
            }
        }
    }

    private static List<String> getCopyAssetsFolderParent() {
        // A new list is built on each call, and its order is the order of copying and deletion.
        List<String> folderParentList = new ArrayList<>();
        folderParentList.add(DMP_FOLDER);
        folderParentList.add(HOLIDAYS_FOLDER);
        folderParentList.add(LOCATIONS_FOLDER);
        folderParentList.add(SYNS_FOLDER);
        folderParentList.add(SENSITIVE_FOLDER);
        return folderParentList;
    }

    /**
     * The string is handed to File as is. On any open failure the stack trace is printed and null
     * is returned, so callers must check for null and close the stream they get.
     */
    public static InputStream getInputStreamFromInternalStorage(String relativePath) {
        File file = new File(relativePath);
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return inputStream;
    }

    public static boolean isAssetFolderHaveChild(AssetManager assetManager,String assetName) {
        try {
            String[] fileList = assetManager.list(assetName);
            // A plain file asset lists as empty, so this is true only for a folder with at least
            // one entry; an IOException also ends in false.
            if(fileList.length > 0){
                return true;
            }
        } catch (IOException e) {
        }
        return false;
    }

}
