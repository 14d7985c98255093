/*
 * Extracts a zip archive into a destination directory one entry at a time. Files are written and
 * forced to disk, and missing parent directories are created on the way. Extraction stops with
 * false when an entry would land outside the destination or a written file's descriptor is
 * invalid. Entries already written before that point stay on disk.
 */
package com.search.queryparser.utils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class UnzipUtils {
    public static boolean unzip(String zipFilePath, String destDirectory) throws IOException {
        File destDir = new File(destDirectory);
        // Resolved once so each entry's canonical path can be compared by prefix.
        String canonicalDestinationPath = destDir.getCanonicalPath();

        try (InputStream fis = Files.newInputStream(Paths.get(zipFilePath));
             ZipInputStream zipIn = new ZipInputStream(fis)) {
            ZipEntry entry;

            while ((entry = zipIn.getNextEntry()) != null) {
                File entryDestination = new File(destDirectory,  entry.getName());
                // reject entries that would be written outside the destination directory
                if (!entryDestination.getCanonicalPath().startsWith(canonicalDestinationPath + File.separator)) {
                    return false;
                }
                if (!entry.isDirectory()) {
                    // FileUtils.openOutputStream creates any missing parent directories, so file
                    // entries that arrive before their directory entries still extract.
                    try (FileOutputStream out = FileUtils.openOutputStream(entryDestination)) {
                        IOUtils.copy(zipIn, out);
                        FileDescriptor fd = out.getFD();
                        if (!fd.valid()) {
                            return false;
                        }
                        // Forces the written bytes to storage before the stream closes.
                        fd.sync();
                    }
                    zipIn.closeEntry();
                } else {
                    if (!entryDestination.exists()) {
                        entryDestination.mkdirs();
                    }

                }
            }
        }
        return true;
    }
}
