/*
 * Rebuilds the ordered text and image content of one file from an index database, either restored
 * from another phone (move mode) or kept across an upgrade. In move mode the file is matched by
 * the MD5 of its bytes against the metainfo identification column; otherwise it is matched by its
 * absolute path. restoreFileContentItem reads the highlight text, chunk rows and asset rows for
 * that document and merges them into FileContentItem entries. Along the way,
 * getAssetChunkListByPreChunkID turns the assets anchored after a given chunk into image items.
 * restoreContext is the entry point, and restoreVector chooses upgrade-path vectors or the base
 * class's handling.
 */
package com.oplus.oss.backup;

import android.os.Bundle;
import android.text.TextUtils;

import com.oplus.oss.common.GsonHelper;
import com.oplus.oss.common.ai.AiSearchService;
import com.oplus.oss.common.ai.ability.LocalSearchClientImpl;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.common.utils.file.ContentType;
import com.oplus.oss.common.utils.file.FileContentItem;
import com.oplus.oss.config.ChunkConfig;
import com.oplus.oss.config.ConfigManager;
import com.oplus.oss.config.index.ChunkOnFieldConfig;
import com.oplus.oss.enginecore.indexengine.field.ChunkVectorField;
import com.oplus.oss.enginecore.searchengine.utils.BitArrayUtils;
import com.oplus.oss.enginecore.storageengine.UpgradeHandleHelper;
import com.oplus.oss.enginecore.storageengine.item.AssetMetaData;
import com.oplus.oss.enginecore.storageengine.item.ChunkMetaData;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;

public class FileRestore extends BaseRestoreIndex {

    private static final String TAG = "FileRestore";

    /**
     * Bundle key that is set to true on every image item built here, marking it as restored data.
     */
    public static final String KEY_IS_BACKUP = "isBackupRestoreData";

    // metainfo 表字段，标志索引的唯一性，同一个文件 identification相同
    private static final String RESTORE_TABLE_IDENTIFICATION = "backupIdentification";

    public FileRestore(BackupConfigureHelper configureHelper, String resource) {
        super(configureHelper, resource);
    }

    /**
     * Accepts the old database only if the base columns exist and metainfo has the identification
     * column. For the "export" flavor that is enough. Otherwise the asset table must also carry
     * backupDocID and backupValid, and the move-mode asset lookup below queries by backupDocID.
     */
    @Override
    public boolean existKeywordColumns() {
        if (!super.existKeywordColumns()) {
            return false;
        }
        boolean contains = existIndex("metainfo", RESTORE_TABLE_IDENTIFICATION);
        if (!contains) {
            return false;
        }
        if (TextUtils.equals(mSummaryEntity.getDmpConfigureEntity().getFlavor(),
                "export")) {
            return true;
        }
        return existIndex("asset", "backupDocID", "backupValid");
    }

    /**
     * get file all : anchor part and asset
     *
     * @param chunkMetaDatas chunk metadata
     * @param assetMetaDatas asset metadata
     * @param targetChunkID  get text chunk id
     * @param chunkOnConfig  chunkOn Config
     * @return file content items
     */
    public List<FileContentItem> getAssetChunkListByPreChunkID(
            List<ChunkMetaData> chunkMetaDatas,
            List<AssetMetaData> assetMetaDatas,
            int targetChunkID,
            ChunkOnFieldConfig chunkOnConfig
    ) {
        // A null or empty input list yields null rather than an empty list, and the callers treat
        // null and empty alike.
        if (assetMetaDatas == null || assetMetaDatas.isEmpty()) {
            DmpLog.info(TAG, "when get asset chunk , assetMetaDatas is empty");
            return null;
        }
        if (chunkMetaDatas == null || chunkMetaDatas.isEmpty()) {
            DmpLog.info(TAG, "when get asset chunk , chunkMetaDatas is empty");
            return null;
        }
        List<FileContentItem> fileContentItemList = new ArrayList<>();
        for (AssetMetaData assetMetaData : assetMetaDatas) {
            if (assetMetaData == null) {
                continue;
            }
            // preChunkID names the chunk that an asset follows, with -1 used for assets that lead
            // the file. Only assets anchored to targetChunkID become items.
            Object preChunkObj = assetMetaData.getAttribute("preChunkID");
            int preChunkID = (int)preChunkObj;
            if (preChunkID != targetChunkID) {
                continue;
            }
            int assetID = assetMetaData.getAssetId();
            // 遍历chunk，收集 asset id 相同的chunk
            StringBuilder assetDataInChunk = new StringBuilder();
            // An asset's text can span several chunks, so their byte attributes are concatenated
            // in chunk-list order and decoded with the platform default charset. For example, two
            // chunks with asset ID 7 holding "a cat" and " on a mat" give "a cat on a mat".
            for (ChunkMetaData chunkMetaData : chunkMetaDatas) {
                if (chunkMetaData.getAssetId() != assetID) {
                    continue;
                }
                Object data = chunkMetaData.getAttribute((short)chunkOnConfig.getField());
                if (data == null || !(data instanceof byte[])) {
                    continue;
                }
                assetDataInChunk.append(new String((byte[])data));
            }
            Bundle extra = new Bundle();
            // Each matching asset row is expected to carry a Boolean "parsed" attribute, because
            // the value is unboxed directly.
            extra.putBoolean("parsed", (boolean)assetMetaData.getAttribute("parsed"));
            // 标志是备份恢复的数据
            extra.putBoolean(KEY_IS_BACKUP, true);
            extra.putInt("fileType", ContentType.IMAGE.getValue());
            extra.putString("fileName", assetMetaData.getFileName());
            // Every asset becomes an IMAGE item whose content is the concatenated chunk text, not
            // image bytes.
            FileContentItem fileContentItem = new FileContentItem(ContentType.IMAGE, assetDataInChunk.toString(), extra);
            fileContentItemList.add(fileContentItem);
        }
        return fileContentItemList;
    }

    public List<FileContentItem> restoreFileContentItem(String absolutePathCom) {
        // The file is opened in both modes, although only move mode reads it. A path that cannot
        // be opened therefore lands in the IOException handler and returns null.
        // Try-with-resources closes the stream on every return.
        try (FileInputStream fileInputStream = new FileInputStream(String.valueOf(absolutePathCom))) {
            int docID;
            if (mIsMoveMode) {
                // Hashing the content means the match depends on the file's bytes, not its path.
                String value = DigestUtils.md5Hex(fileInputStream);
                docID = getDocIDFromMetainfo(mDatabase, RESTORE_TABLE_IDENTIFICATION, value);
            } else {
                docID = UpgradeHandleHelper.INSTANCE.queryDocId(mDatabase, "absolutePathCom", absolutePathCom);
            }

            // 资产无效，无需查询
            if (mIsMoveMode && assetIsInvalid(mDatabase, docID)) {
                DmpLog.report(TAG, "asset is invalid");
                return null;
            }

            String highlightContent = getHighlightContent(mDatabase, docID);
            if (TextUtils.isEmpty(highlightContent)) {
                DmpLog.report(TAG, "highlight content is empty");
                return null;
            }

            // This is the chunk configuration for the resource on the current device. Its first
            // chunk-on entry is compared below with the one the old data used.
            ChunkConfig newChunkConfig = ConfigManager.getInstance().getChunkconfig(mResource);
            if (newChunkConfig == null) {
                DmpLog.report(TAG, "get new phone chunkOn field chunkConfig is empty");
                return null;
            }
            List<ChunkOnFieldConfig> newPhoneChunkConfigs = newChunkConfig.getChunkOnConfigs();
            if (newPhoneChunkConfigs == null || newPhoneChunkConfigs.isEmpty()) {
                DmpLog.report(TAG, "get new phone chunkOn field configs is empty");
                return null;
            }
            List<ChunkOnFieldConfig> chunkOnFieldConfigs;
            // Move mode takes the chunk-on fields recorded with the old database, while upgrade
            // mode reuses the current ones. In upgrade mode the source check below therefore
            // compares an entry with itself and always passes.
            if (mIsMoveMode) {
                chunkOnFieldConfigs = mIndexDatabaseEntity == null ? null : mIndexDatabaseEntity.getChunkOn();
            } else {
                chunkOnFieldConfigs = newPhoneChunkConfigs;
            }
            if (chunkOnFieldConfigs == null || chunkOnFieldConfigs.isEmpty()) {
                DmpLog.report(TAG, "get old phone chunkOn field configs is empty");
                return null;
            }

            // Only the first entry of each list is compared and used, and a mismatched source
            // field makes the method return null.
            if (!TextUtils.equals(newPhoneChunkConfigs.get(0).source, chunkOnFieldConfigs.get(0).source)) {
                DmpLog.report(TAG, " old phone chunkOn  vector field is not equal new phone");
                return null;
            }

            ChunkOnFieldConfig chunkOnFieldConfig = chunkOnFieldConfigs.get(0);
            // query data from chunk table and asset table
            List<ChunkMetaData> chunkMetaDatas = getChunkInfo(mDatabase, chunkOnFieldConfig, docID);
            // A null list signals a failed query. An empty list is accepted and simply yields no
            // text.
            if (chunkMetaDatas == null) {
                DmpLog.report(TAG, " old phone get chunk data happen exception");
                return null;
            }

            List<AssetMetaData> assetMetaDatas;
            if (mIsMoveMode) {
                //导出模式不需要查询asset
                if (TextUtils.equals(mSummaryEntity.getDmpConfigureEntity().getFlavor(),
                        "export")) {
                    // With no assets, getAssetChunkListByPreChunkID returns null on every call, so
                    // an export-flavor file restores as text only.
                    assetMetaDatas = new ArrayList<>();
                } else {
                    assetMetaDatas = getAsset(mDatabase, "backupDocID",
                            String.valueOf(docID));
                }
            } else {
                assetMetaDatas = getAsset(mDatabase, "docID", String.valueOf(docID));
            }
            if (assetMetaDatas == null) {
                DmpLog.report(TAG, " old phone get asset data happen exception");
                return null;
            }

            // get pre chunk id
            int preChunkID = -1;
            // 获取文件打头部分的asset信息
            List<FileContentItem> preContentItems = getAssetChunkListByPreChunkID(
                    chunkMetaDatas, assetMetaDatas, preChunkID,
                    chunkOnFieldConfig);
            // Leading images, those with preChunkID -1, are placed before any text.
            List<FileContentItem> fileContentItems = new ArrayList<>();
            if (preContentItems != null && !preContentItems.isEmpty()) {
                fileContentItems.addAll(preContentItems);
            }

            // get chunk data
            StringBuilder data = new StringBuilder();
            // Walks the chunks in query order and buffers anchor text in data. Whenever a chunk
            // has assets anchored after it, the buffered text is emitted as one TEXT item and the
            // images follow. Example: anchor chunk 0 {0,5}, anchor chunk 1 {5,12} and one asset
            // with preChunkID 1 give a TEXT item of highlightContent's first 12 characters, then
            // that IMAGE item.
            for (ChunkMetaData chunkMetaData : chunkMetaDatas) {
                if (chunkMetaData == null) {
                    continue;
                }
                int chunkID = chunkMetaData.getChunkId();
                // 获取anchor部分的信息
                if (chunkMetaData.getAssetId() == -1) {
                    // Anchor chunks (asset id -1) hold two unsigned shorts: start and end offsets
                    // into highlightContent. With {0, 12}, the first 12 characters are appended.
                    Object o = chunkMetaData.getAttribute((short)chunkOnFieldConfig.getField());
                    if (o == null) {
                        continue;
                    }
                    byte[] attribute = (byte[])o;
                    short[] bytesToShorts = BitArrayUtils.bytesToShorts(attribute);
                    data.append(highlightContent.substring(bytesToShorts[0] & 0xFFFF, bytesToShorts[1] & 0xFFFF));
                }
                // get metadata
                List<FileContentItem> fileContentItemList = getAssetChunkListByPreChunkID(
                        chunkMetaDatas, assetMetaDatas, chunkID,
                        chunkOnFieldConfig);
                // Asset chunks also reach this lookup, since any chunk ID may be an asset's
                // preChunkID.
                if (fileContentItemList == null || fileContentItemList.isEmpty()) {
                    continue;
                }
                if (data.length() > 0) {
                    fileContentItems.add(new FileContentItem(ContentType.TEXT, data.toString(), null));
                }
                // Clearing the buffer after each flush keeps the text between two image groups in
                // its own item.
                data.delete(0, data.length());
                fileContentItems.addAll(fileContentItemList);
            }

            // Flushes the text after the last image group, or the whole text when no asset
            // matched.
            if (data.length() > 0) {
                fileContentItems.add(new FileContentItem(ContentType.TEXT, data.toString(), null));
            }
            DmpLog.debug(TAG,
                    "from old phone, get data. fileContentItems = " + DmpLog.sanitize(GsonHelper.toJson(fileContentItems)));
            return fileContentItems;
        } catch (IOException e) {
            DmpLog.report(TAG, "restoreFileContentItem happen error : " + e);
            return null;
        }
    }

    @Override
    public String restoreAsset(String fileMetaDataInfo) {
        DmpLog.debug(TAG, "no implement");
        return null;
    }

    /**
     * Requires a restored database. fileEntryInfo must be the file's absolute path as a String,
     * since any other type throws ClassCastException at the cast.
     */
    @Override
    public List<FileContentItem> restoreContext(int uId, Object fileEntryInfo) {
        if (!mHasDatabase) {
            DmpLog.report(TAG, "restoreContext: database is null");
            return null;
        }
        DmpLog.info(TAG, "restoreContext");
        return restoreFileContentItem((String) fileEntryInfo);
    }

    /**
     * In upgrade mode with a database, vectors come from UpgradeHandleHelper under the "file" key,
     * and any exception yields null. Move mode, or no database, falls back to the base class.
     */
    @Override
    public List<LocalSearchClientImpl.EmbeddingVector> restoreVector(AiSearchService aiSearchService, List<ChunkVectorField> fields) {
        // res: [file] upgrade restore vector
        if (!mIsMoveMode && mHasDatabase) {
            DmpLog.info(TAG, "res: [file] upgrade restore vector");
            try {
                return UpgradeHandleHelper.INSTANCE.restoreVector("file", fields);
            } catch (Exception e) {
                DmpLog.error(TAG, "restore error: " + e);
                return null;
            }
        }
        return super.restoreVector(aiSearchService, fields);
    }
}
