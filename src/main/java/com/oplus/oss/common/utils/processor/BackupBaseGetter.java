/*
 * Builds column updates for indexed records during backup. Each static method takes parallel
 * arrays of source column names and row values, plus destination column names, and checks their
 * types. It then resolves the named resource to an id through ConfigManager and computes one value
 * for the row. The two vector-text methods run a chunk-on config's get processor and pass its text
 * through RecordTextRewriter, while the theme-key method reads the resource database's meta-info
 * table. A success returns a three-element array of ContentValues, a where clause with one ? per
 * key column and the matching string arguments; a failure is logged through DmpLog and returns
 * null.
 */
package com.oplus.oss.common.utils.processor;

import android.content.ContentValues;
import android.text.TextUtils;

import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.config.ChunkConfig;
import com.oplus.oss.config.ConfigManager;
import com.oplus.oss.config.index.ChunkOnFieldConfig;
import com.oplus.oss.config.index.ChunkVectorOnFieldConfig;
import com.oplus.oss.enginecore.storageengine.DatabaseHelper;
import com.oplus.oss.enginecore.storageengine.RecordTextRewriter;
import com.oplus.oss.enginecore.storageengine.adapter.ChunkInfoTableAdapter;
import com.oplus.oss.enginecore.storageengine.adapter.MetaInfoTableAdapter;

import java.util.List;

/**
 * Abstract and made only of static methods; subclasses supply a resource key and forward their
 * arrays to these methods.
 */
public abstract class BackupBaseGetter {

    private static final String TAG = "BackupBaseGetter";

    /**
     * Computes the rewritten vector text for one chunk. sourceValues must hold the Integer chunk
     * id at index 0 and the Integer field at index 1, matched index for index by
     * sourceColumnNames; only destColumnNames[0] is read, as the column that receives the text.
     */
    public static Object getVectorTextByChunkID(String resource,
                                                Object[] sourceColumnNames, Object[] sourceValues,
                                                Object[] destColumnNames) {
        // The length must be at least 2 and equal to the column-name count, so that
        // sourceColumnNames[0] and [1] can be read later for the where clause.
        if (sourceValues == null || sourceValues.length < 2 || sourceColumnNames == null || sourceValues.length != sourceColumnNames.length) {
            DmpLog.report(TAG, "sourceValues is null or sourceValues.length < 2 || sourceColumnNames is null or sourceColumnNames.length != sourceValues.length");
            return null;
        }
        Object sourceChunkIDValue = sourceValues[0];
        // Index 0 must already be an Integer; a Long or String chunk id is rejected, not
        // converted.
        if (!(sourceChunkIDValue instanceof Integer)) {
            DmpLog.report(TAG, String.format("sourceValues[0] or chunkID is not Integer,value = [%s]", sourceChunkIDValue));
            return null;
        }
        int chunkID = (Integer) sourceChunkIDValue;
        Object field = sourceValues[1];
        if (!(field instanceof Integer)) {
            DmpLog.report(TAG, String.format("sourceValues[1] or field is not Integer,value = [%s]", field));
            return null;
        }

        if (destColumnNames == null || destColumnNames.length < 1) {
            DmpLog.report(TAG, "destColumnNames is null or destColumnNames.length < 1");
            return null;
        }
        // Cast before the try block, so a non-String name throws ClassCastException to the caller
        // instead of being logged and returning null.
        String destVectorTextOnChunkColumnName = (String) destColumnNames[0];

        DmpLog.debug(TAG, "chunkID = " + chunkID + " , field = " + field);
        try {
            if (TextUtils.isEmpty(resource)) {
                DmpLog.report(TAG, "resource is empty");
                return null;
            }
            // getResourceId marks an unknown resource with -1, which ends the lookup.
            int resourceID = ConfigManager.getInstance().getResourceId(resource);
            if (resourceID == -1) {
                DmpLog.report(TAG, "invalid resourceId");
                return null;
            }
            // Asks for the owning document of this single chunk; if several ids come back, only
            // the first is used.
            List<Integer> docIdsList = ChunkInfoTableAdapter.INSTANCE.getDocIdsByChunkIds(resourceID, new int[]{chunkID});
            if (docIdsList == null || docIdsList.isEmpty()) {
                DmpLog.report(TAG, "no find docId");
                return null;
            }
            Integer docID = docIdsList.get(0);
            ChunkConfig chunkConfig = ConfigManager.getInstance().getChunkconfig(resourceID);
            if (chunkConfig == null) {
                DmpLog.report(TAG, "no find chunkconfig");
                return null;
            }
            List<ChunkOnFieldConfig> chunkOnFieldConfigList = chunkConfig.getChunkOnConfigs();
            if (chunkOnFieldConfigList == null || chunkOnFieldConfigList.isEmpty()) {
                DmpLog.report(TAG, "chunkOnConfigs is null or empty");
                return null;
            }
            // Only the first chunk-on config is used; the field value from sourceValues plays no
            // part in choosing it and appears only in the where arguments.
            ChunkOnFieldConfig chunkOnFieldConfig = chunkOnFieldConfigList.get(0);
            // The config's own get processor produces the text from the resource, document and
            // chunk ids.
            String vectorText = chunkOnFieldConfig.getGetProcessor().getValue(chunkOnFieldConfig, resourceID, docID, chunkID);
            // Null or empty text is logged but replaced by an empty string, so the row is still
            // updated rather than skipped.
            if (vectorText == null || vectorText.isEmpty()) {
                DmpLog.report(TAG, "vectorText is null or empty");
                vectorText = "";
            }

            // Rewriting always runs on the final text, the empty case included, keyed by the
            // config's fieldName.
            vectorText = RecordTextRewriter.rewriteValue(resourceID, docID, chunkOnFieldConfig.fieldName, vectorText);

            Object sourceChunkIDColumnName = sourceColumnNames[0];
            Object sourceFieldColumnName = sourceColumnNames[1];
            Object[] out = new Object[3];
            ContentValues contentValues = new ContentValues();
            contentValues.put(destVectorTextOnChunkColumnName, vectorText);
            out[0] = contentValues;
            // With source columns chunk_id and field, chunkID 7 and field 2, this gives
            // "chunk_id=? and field=?" with arguments {"7", "2"}.
            out[1] = sourceChunkIDColumnName + "=? and " + sourceFieldColumnName + "=?";
            out[2] = new String[]{String.valueOf(chunkID), String.valueOf(field)};
            return out;
        } catch (Exception e) {
            DmpLog.report(TAG, "encode chunkText, error: " + e);
        }
        return null;
    }

    /**
     * Reads the meta-info key value for one document and writes it to destColumnNames[0]. It needs
     * at least one source value, with the Integer document id at index 0 and sourceColumnNames of
     * the same length.
     */
    public static Object getThemeKeyByMetainfo(String resource,
                                               Object[] sourceColumnNames, Object[] sourceValues,
                                               Object[] destColumnNames) {
        if (sourceValues == null || sourceValues.length < 1 || sourceColumnNames == null || sourceValues.length != sourceColumnNames.length) {
            DmpLog.report(TAG, "sourceValues is null or sourceValues.length < 1 || sourceColumnNames is null or sourceValues.length != sourceColumnNames.length");
            return null;
        }
        Object sourceDocIDValue = sourceValues[0];
        if (!(sourceDocIDValue instanceof Integer)) {
            DmpLog.report(TAG, String.format("sourceValues[0] or docID is not Integer,value = [%s]", sourceDocIDValue));
            return null;
        }
        int docID = (Integer) sourceDocIDValue;

        if (destColumnNames == null || destColumnNames.length < 1) {
            DmpLog.report(TAG, "destColumnNames is null or destColumnNames.length < 1");
            return null;
        }
        // Kept as Object and cast to String only when it is put into ContentValues inside the try
        // block, so a wrong type there is logged and yields null.
        Object destVectorThemeKeyColumnName = destColumnNames[0];
        try {
            if (TextUtils.isEmpty(resource)) {
                DmpLog.report(TAG, "resource is empty");
                return null;
            }
            int resourceID = ConfigManager.getInstance().getResourceId(resource);
            if (resourceID == -1) {
                DmpLog.report(TAG, "invalid resourceId");
                return null;
            }
            // Opens the resource's database through DatabaseHelper and reads the key stored for
            // this document id.
            String themeKey = MetaInfoTableAdapter.getKeyValueByDocId(DatabaseHelper.getHelper(resourceID).getDatabase(), docID);
            // A missing or empty key returns null without a log entry, unlike the other failure
            // paths.
            if (themeKey == null || themeKey.isEmpty()) {
                return null;
            }
            Object sourceDocIDColumnName = sourceColumnNames[0];
            Object[] out = new Object[3];
            ContentValues contentValues = new ContentValues();
            contentValues.put((String) destVectorThemeKeyColumnName, themeKey);
            out[0] = contentValues;
            // The where clause uses the document id column alone, for example "doc_id=?" with
            // {"12"} for document 12.
            out[1] = sourceDocIDColumnName + "=?";
            out[2] = new String[]{String.valueOf(docID)};
            return out;
        } catch (Exception e) {
            DmpLog.report(TAG, "getThemeKeyByMetainfo error: " + e);
        }
        return null;
    }

    /**
     * Computes the rewritten vector text for a whole document. sourceValues holds the Integer
     * document id and then the Integer field number. The field selects a vector-on config, and
     * through it the chunk-on config that supplies the text.
     */
    public static Object getVectorTextByDocID(String resource,
                                              Object[] sourceColumnNames, Object[] sourceValues,
                                              Object[] destColumnNames) {

        if (sourceValues == null || sourceValues.length < 2 || sourceColumnNames == null || sourceValues.length != sourceColumnNames.length) {
            DmpLog.report(TAG, "sourceValues is null or sourceValues.length < 2 || sourceColumnNames is null or sourceColumnNames.length != sourceValues.length");
            return null;
        }
        Object sourceDocIDValue = sourceValues[0];
        if (!(sourceDocIDValue instanceof Integer)) {
            DmpLog.report(TAG, String.format("sourceValues[0] or docID is not Integer,value = [%s]", sourceDocIDValue));
            return null;
        }
        int docID = (Integer) sourceDocIDValue;
        Object sourceFieldValue = sourceValues[1];
        if (!(sourceFieldValue instanceof Integer)) {
            DmpLog.report(TAG, String.format("sourceValues[1] or field is not Integer,value = [%s]", sourceFieldValue));
            return null;
        }
        int field = (Integer) sourceFieldValue;

        if (destColumnNames == null || destColumnNames.length < 1) {
            DmpLog.report(TAG, "destColumnNames is null or destColumnNames.length < 1");
            return null;
        }
        // Cast outside the try block, so a non-String name throws to the caller.
        String destVectorTextOnDocColumnName = (String) destColumnNames[0];

        try {
            if (TextUtils.isEmpty(resource)) {
                DmpLog.report(TAG, "resource is empty");
                return null;
            }
            int resourceID = ConfigManager.getInstance().getResourceId(resource);
            if (resourceID == -1) {
                DmpLog.report(TAG, "invalid resourceId");
                return null;
            }
            ChunkConfig chunkConfig = ConfigManager.getInstance().getChunkconfig(resourceID);
            if (chunkConfig == null) {
                DmpLog.report(TAG, "no find chunkconfig");
                return null;
            }
            List<ChunkVectorOnFieldConfig> vectorOnFieldConfigList = chunkConfig.getVectorOnConfigs();
            if (vectorOnFieldConfigList == null || vectorOnFieldConfigList.isEmpty()) {
                DmpLog.report(TAG, "vectorOnConfigs is null or empty");
                return null;
            }
            ChunkVectorOnFieldConfig vectorOnFieldConfig = null;
            // Takes the first vector-on config whose field equals the requested one and ignores
            // any later duplicates. For field 3 and configs with fields 1 and 3, the second is
            // chosen.
            for (ChunkVectorOnFieldConfig config : vectorOnFieldConfigList) {
                if (config.getField() == field) {
                    vectorOnFieldConfig = config;
                    break;
                }
            }
            if (vectorOnFieldConfig == null) {
                DmpLog.report(TAG, "vectorOnFieldConfig is null");
                return null;
            }
            // The vector config's source names the chunk-on config that holds the text; null means
            // no such config exists.
            ChunkOnFieldConfig chunkOnFieldConfig = chunkConfig.getChunkOnFieldConfig(vectorOnFieldConfig.source);
            if (chunkOnFieldConfig == null) {
                DmpLog.report(TAG, "chunkOnConfigs is null or empty");
                return null;
            }
            // This document path has no chunk id, so -1 goes in the chunk id position.
            String vectorText = chunkOnFieldConfig.getGetProcessor().getValue(chunkOnFieldConfig, resourceID, docID, -1);
            if (vectorText == null || vectorText.isEmpty()) {
                DmpLog.report(TAG, "vectorText is null or empty");
                vectorText = "";
            }
            vectorText = RecordTextRewriter.rewriteValue(resourceID, docID, chunkOnFieldConfig.fieldName, vectorText);

            Object sourceDocIDColumnName = sourceColumnNames[0];
            Object sourceFieldColumnName = sourceColumnNames[1];
            Object[] out = new Object[3];
            ContentValues contentValues = new ContentValues();
            contentValues.put(destVectorTextOnDocColumnName, vectorText);
            out[0] = contentValues;
            // Same clause shape as the chunk version but keyed by document id: docID 12 and field
            // 3 give arguments {"12", "3"}.
            out[1] = sourceDocIDColumnName + "=? and " + sourceFieldColumnName + "=?";
            out[2] = new String[]{String.valueOf(docID), String.valueOf(field)};
            return out;
        } catch (Exception e) {
            DmpLog.report(TAG, "encode chunkText, error: " + e);
        }
        return null;
    }

}
