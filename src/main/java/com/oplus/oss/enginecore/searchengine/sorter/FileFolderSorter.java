/*
 * Orders documents only by whether their "briefType" value equals the folder type code, ignoring
 * the field name passed in. The folder code is looked up once when the class loads. The comparator
 * overrides the parent's, chooses its direction from the order string, and reads the position at
 * compare time.
 */
package com.oplus.oss.enginecore.searchengine.sorter;

import com.oplus.oss.config.ConfigManager;
import com.oplus.oss.config.index.FileTypeConfig;
import com.oplus.oss.enginecore.exception.IllegalRequestArgumentException;
import com.oplus.oss.enginecore.searchengine.collector.CombineDocInfo;

import java.util.Comparator;

/**
 * 文件排序器
 */
public class FileFolderSorter extends CommonBriefSorter {
    private static final String TAG = "FileFolderSorter";

    /**
     * Value of the file type named "folder" in the "file" index config, or -1 when no type has
     * that name.
     */
    private static final int FOLDER_TYPE;

    static {
        FOLDER_TYPE = getFolderType();
    }

    public FileFolderSorter(String fieldName, String order) {
        // The fieldName argument is discarded.
        super("briefType", order);
    }

    private static int getFolderType() {
        for (FileTypeConfig typeConfig : ConfigManager.getInstance().getIndexConfig("file").getFileTypeConfigs()) {
            if (typeConfig.getName().equals("folder")) {
                return typeConfig.getValue();
            }
        }

        return -1;
    }

    @Override
    public Comparator<CombineDocInfo> createComparator(int fieldType, boolean descending, int pos) {
        Comparator<CombineDocInfo> comparator;

        if ("desc".equals(mOrder)) {
            comparator = (CombineDocInfo doc1, CombineDocInfo doc2) -> {
                int fileType1 = (int) doc1.getObjects()[mPos];
                int fileType2 = (int) doc2.getObjects()[mPos];

                // Under "desc" a non-folder ranks before a folder: non-folder against folder gives
                // -1, folder against non-folder gives 1, and two folders or two non-folders tie.
                if (fileType1 != FOLDER_TYPE && fileType2 == FOLDER_TYPE) {
                    return -1;
                } else if (fileType1 == FOLDER_TYPE && fileType2 != FOLDER_TYPE) {
                    return 1;
                } else {
                    return 0;
                }
            };
        } else if ("asc".equals(mOrder)) {
            // "asc" reverses this and puts folders first.
            comparator = (CombineDocInfo doc1, CombineDocInfo doc2) -> {
                int fileType1 = (int) doc1.getObjects()[mPos];
                int fileType2 = (int) doc2.getObjects()[mPos];

                if (fileType1 != FOLDER_TYPE && fileType2 == FOLDER_TYPE) {
                    return 1;
                } else if (fileType1 == FOLDER_TYPE && fileType2 != FOLDER_TYPE) {
                    return -1;
                } else {
                    return 0;
                }
            };
        } else {
            // The parent getComparator only calls here for "desc" or "asc", so this line is
            // reached only by a direct call.
            throw new IllegalRequestArgumentException("can not process order : " + mOrder, 2);
        }
        return comparator;
    }
}
