/*
 * Supplies the row getters for the file resource. The vector-text methods forward to
 * BackupBaseGetter with a fixed resource key. getAsset rewrites an asset row's document id and
 * valid flag, getMD5ByFilePath hashes a file's content, and theSame passes its first argument
 * through. The row methods read typed values from parallel column-name and value arrays and return
 * ContentValues, a where clause and its arguments, or null after logging through DmpLog.
 */
package com.oplus.oss.common.utils.processor;

import android.content.ContentValues;

import com.oplus.oss.common.utils.DmpLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.commons.codec.digest.DigestUtils;

public class BackupFileGetter extends BackupBaseGetter {
    private static final String TAG = "BackupFileGetter";
    /**
     * The number of source values getAsset needs: asset id, valid flag, URI, parsed flag and
     * document id, in that order.
     */
    private static final int GET_ASSET_PARAMS_LENGTH = 5;

    public static Object getVectorTextByChunkID(Object[] sourceColumnNames, Object[] sourceValues, Object[] destColumnNames) {
        return BackupBaseGetter.getVectorTextByChunkID("file", sourceColumnNames, sourceValues, destColumnNames);
    }

    public static Object getVectorTextByDocID(Object[] sourceColumnNames, Object[] sourceValues, Object[] destColumnNames) {
        return BackupBaseGetter.getVectorTextByDocID("file", sourceColumnNames, sourceValues, destColumnNames);
    }

    /**
     * Only destColumnNames[0] and [1] are used, for the document id and the valid flag.
     */
    public static Object getAsset(Object[] sourceColumnNames, Object[] sourceValues, Object[] destColumnNames) {
        if (sourceValues == null || sourceValues.length < GET_ASSET_PARAMS_LENGTH || sourceColumnNames == null || sourceValues.length != sourceColumnNames.length) {
            DmpLog.report(TAG, "sourceValues is null or sourceValues.length < 5 || sourceColumnNames is null or sourceColumnNames.length != sourceValues.length");
            return null;
        }
        Object assetIDValue = sourceValues[0];
        if (!(assetIDValue instanceof Integer)) {
            DmpLog.report(TAG, String.format("sourceValues[0] or assetID is not Integer,value = [%s]", assetIDValue));
            return null;
        }
        int assetID = (Integer) assetIDValue;
        Object validValue = sourceValues[1];
        if (!(validValue instanceof Integer)) {
            DmpLog.report(TAG, String.format("sourceValues[1] or valid is not Integer,value = [%s]", validValue));
            return null;
        }
        Object assetURIValue = sourceValues[2];
        if (!(assetURIValue instanceof String)) {
            DmpLog.report(TAG, String.format("sourceValues[2] or uri is not String,value = [%s]", assetURIValue));
            return null;
        }
        // Index 3 must also be an Integer, or the whole row is rejected.
        Object parsedValue = sourceValues[3];
        if (!(parsedValue instanceof Integer)) {
            DmpLog.report(TAG, String.format("sourceValues[3] or parsed is not Integer,value = [%s]", parsedValue));
            return null;
        }
        Object docIDValue = sourceValues[4];
        if (!(docIDValue instanceof Integer)) {
            DmpLog.report(TAG, String.format("sourceValues[4] or docID is not Integer,value = [%s]", docIDValue));
            return null;
        }
        int docID = (Integer) docIDValue;

        if (destColumnNames == null || destColumnNames.length < 2) {
            DmpLog.report(TAG, "destColumnNames is null or destColumnNames.length < 2");
            return null;
        }
        // Both names are cast before the try block, so a non-String entry throws to the caller
        // instead of returning null.
        String docIDDestColumnName = (String) destColumnNames[0];
        String validDestColumnName = (String) destColumnNames[1];

        DmpLog.debug(TAG, "assetID = " + assetID + " , valid = " + validValue);
        try {
            // The flag is taken from valid, sourceValues[1]. Values other than 0 pass through
            // unchanged.
            int valid = (Integer) validValue;
            // An invalid asset whose file still exists is marked as valid
            if (valid == 0 && new File(String.valueOf(assetURIValue)).exists()) {
                valid = 1;
            }

            // Example: asset 5 with valid 0, an existing file and docID 9 yields values of 9 and 1
            // for the two destination columns, with "asset_id=?" and {"5"}.
            Object assetIDColumnName = sourceColumnNames[0];
            Object[] out = new Object[3];
            ContentValues contentValues = new ContentValues();
            contentValues.put(docIDDestColumnName, docID);
            contentValues.put(validDestColumnName, valid);
            out[0] = contentValues;
            out[1] = assetIDColumnName + "=?";
            out[2] = new String[]{String.valueOf(assetID)};
            return out;
        } catch (Exception e) {
            DmpLog.report(TAG, "encode chunkText, error: " + e);
        }
        return null;
    }

    /**
     * Returns the first argument unchanged, or null when called with no arguments or with a null
     * array.
     */
    public static Object theSame(Object... values) {
        if (values == null || values.length == 0) {
            return null;
        }
        return values[0];
    }

    /**
     * Hashes the content of the file at sourceValues[1] and keys the row by the Integer id at
     * sourceValues[0]; only destColumnNames[0] is read, as the column for the hash.
     */
    public static Object getMD5ByFilePath(Object[] sourceColumnNames, Object[] sourceValues, Object[] destColumnNames) {
        if (sourceValues == null || sourceValues.length < 2 || sourceColumnNames == null || sourceValues.length != sourceColumnNames.length) {
            DmpLog.report(TAG, "sourceValues is null or sourceValues.length < 2 || sourceColumnNames is null or sourceColumnNames.length != sourceValues.length");
            return null;
        }
        Object docIDValue = sourceValues[0];
        if (!(docIDValue instanceof Integer)) {
            DmpLog.report(TAG, String.format("sourceValues[0] or docId is not Integer,value = [%s]", docIDValue));
            return null;
        }
        int docID = (Integer) docIDValue;
        Object filePathValue = sourceValues[1];
        if (!(filePathValue instanceof String)) {
            DmpLog.report(TAG, String.format("sourceValues[1] or absolutePath is not String,value = [%s]", filePathValue));
            return null;
        }
        String filePath = (String) filePathValue;

        if (destColumnNames == null || destColumnNames.length < 1) {
            DmpLog.report(TAG, "destColumnNames is null or destColumnNames.length < 2");
            return null;
        }
        String mdf5DestColumnName = (String) destColumnNames[0];

        DmpLog.debug(TAG, "docIdentify = " + docID + " , absolutePath = " + DmpLog.sanitize(filePath));
        // try-with-resources closes the stream. A missing or unreadable file raises IOException,
        // which is logged and gives null.
        try (FileInputStream fileInputStream = new FileInputStream(filePath)) {
            // md5Hex reads the stream to its end and returns the 32-character lowercase hex digest
            // of the content.
            String md5Hex = DigestUtils.md5Hex(fileInputStream);
            Object assetIDColumnName = sourceColumnNames[0];
            Object[] out = new Object[3];
            ContentValues contentValues = new ContentValues();
            contentValues.put(mdf5DestColumnName, md5Hex);
            out[0] = contentValues;
            // The clause pairs the first source column name with the id value, for example
            // "doc_id=?" with {"9"}.
            out[1] = assetIDColumnName + "=?";
            out[2] = new String[]{String.valueOf(docID)};
            return out;
        } catch (IOException e) {
            DmpLog.report(TAG, "encode mdf5, error: " + e);
        }
        return null;
    }

}
