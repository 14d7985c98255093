package com.oplus.oss.common.utils.file;

import android.content.Context;
import android.webkit.MimeTypeMap;

import com.oplus.oss.common.utils.ContextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * File helpers: the folders used by backup and restore (under the app's files dir), copy and
 * delete, and the type of a document from its suffix or its first bytes.
 */
public class FileUtils {
    /** Type ids by suffix: the index in this list plus one; 0 is an unknown suffix. */
    private static final List<String> TYPES =
            Arrays.asList("txt", "pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx");

    private static volatile boolean sCancelled;

    private static String filesDir(String... names) {
        File dir = ContextUtils.getContext().getFilesDir();
        for (String name : names) {
            dir = new File(dir, name);
        }
        dir.mkdirs(); // callers copy into and open databases in these folders without creating them
        return dir.getPath();
    }

    public static String getBackupDirectory() {
        return filesDir("backup");
    }

    /** The backup databases are the ones in the backup directory. */
    public static String getBackupDatabasePath() {
        return getBackupDirectory();
    }

    public static String getDatabasePathParent() {
        return getBackupDirectory();
    }

    public static String getBackupConfigurePath() {
        return getConfigFilePath();
    }

    public static String getConfigFilePath() {
        return new File(filesDir("config"), "summary.json").getPath();
    }

    public static String getRestoreDirectory() {
        return filesDir("restore");
    }

    public static String getRestoreDatabasePath() {
        return filesDir("restore", "databases");
    }

    public static String getRestoreDatabasesRootPath() {
        return getRestoreDatabasePath();
    }

    public static String getTempDirectory() {
        return filesDir("temp");
    }

    /** The folder of the app's own databases. */
    public static String getDatabaseParentPath() {
        Context context = ContextUtils.getContext();
        return context.getDatabasePath("dmp.db").getParent();
    }

    public static String getDatabaseDirectory() {
        return getDatabaseParentPath();
    }

    /** Stops a running {@link #copyDirectory}; the next copyDirectory starts afresh. */
    public static void cancel() {
        sCancelled = true;
    }

    public static void copyFile(File src, File dst) throws IOException {
        File parent = dst.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    public static void copyDirectory(File src, File dst) throws IOException {
        sCancelled = false;
        copyTree(src, dst);
    }

    private static void copyTree(File src, File dst) throws IOException {
        if (sCancelled) {
            throw new IOException("copy cancelled");
        }
        if (!src.isDirectory()) {
            copyFile(src, dst);
            return;
        }
        dst.mkdirs();
        File[] children = src.listFiles();
        if (children != null) {
            for (File child : children) {
                copyTree(child, new File(dst, child.getName()));
            }
        }
    }

    public static boolean deleteFile(File dir, String name) {
        File file = new File(dir, name);
        return !file.exists() || deleteRecursively(file);
    }

    public static boolean deleteRecursively(String path) {
        return deleteRecursively(new File(path));
    }

    public static boolean deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        return file.delete() || !file.exists();
    }

    /** Drops the backed-up and the restored index data. */
    public static void deleteBackupIndexFiles() {
        deleteRecursively(getBackupDirectory());
        deleteRecursively(getRestoreDirectory());
    }

    public static String getFileName(String path) {
        return path == null ? null : new File(path).getName();
    }

    public static long getFileSize(String path) {
        return new File(path).length();
    }

    /** Lowercase suffix without the dot, or "" when the name has none. */
    public static String getSuffix(String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    public static int getFileType(String path) {
        return getFileTypeBySuffix(getSuffix(path));
    }

    /** The suffix may come with or without its leading dot. */
    public static int getFileTypeBySuffix(String suffix) {
        if (suffix == null) {
            return 0;
        }
        String s = suffix.startsWith(".") ? suffix.substring(1) : suffix;
        return TYPES.indexOf(s.toLowerCase(Locale.ROOT)) + 1;
    }

    /** The MIME type that the file's suffix names, or null. */
    public static String getMimeType(String path) {
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(getSuffix(path));
    }

    /**
     * The MIME type from the first bytes of the file: PDF, OLE2 or zip (OOXML) containers, with
     * the suffix picking the office type inside a container; else the suffix's type.
     */
    public static String getVerifiedMimeType(String path) throws IOException {
        byte[] head = new byte[8];
        int n;
        try (InputStream in = new FileInputStream(path)) {
            n = in.read(head);
        }
        String suffix = getSuffix(path);
        if (n >= 4 && head[0] == '%' && head[1] == 'P' && head[2] == 'D' && head[3] == 'F') {
            return "application/pdf";
        }
        if (n >= 8 && (head[0] & 0xff) == 0xD0 && (head[1] & 0xff) == 0xCF && (head[2] & 0xff) == 0x11
                && (head[3] & 0xff) == 0xE0) {
            return suffix.equals("doc") || suffix.equals("xls") || suffix.equals("ppt")
                    ? getMimeType(path) : "application/x-tika-msoffice";
        }
        if (n >= 4 && head[0] == 'P' && head[1] == 'K' && head[2] == 3 && head[3] == 4) {
            return suffix.equals("docx") || suffix.equals("xlsx") || suffix.equals("pptx")
                    ? getMimeType(path) : "application/x-tika-ooxml";
        }
        return getMimeType(path);
    }
}
