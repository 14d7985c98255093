/*
 * Restores note data from a backed-up index. restoreAsset rebuilds an attachment's text from its
 * stored chunks, and restoreVector picks between an upgrade path and the inherited vector restore.
 * Both read state inherited from BaseRestoreIndex, namely mDatabase, mResource, mIsMoveMode,
 * mHasDatabase and mIndexDatabaseEntity. restoreContext builds nothing and returns null.
 */
package com.oplus.oss.backup;

import android.text.TextUtils;

import com.oplus.oss.common.ai.AiSearchService;
import com.oplus.oss.common.ai.ability.LocalSearchClientImpl;
import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.common.utils.file.FileContentItem;
import com.oplus.oss.config.ChunkConfig;
import com.oplus.oss.config.ConfigManager;
import com.oplus.oss.config.index.ChunkOnFieldConfig;
import com.oplus.oss.enginecore.indexengine.field.ChunkVectorField;
import com.oplus.oss.enginecore.storageengine.UpgradeHandleHelper;
import com.oplus.oss.enginecore.storageengine.item.AssetMetaData;
import com.oplus.oss.enginecore.storageengine.item.ChunkMetaData;

import java.util.List;

public class NoteRestore extends BaseRestoreIndex {
    private static final String TAG = "NoteRestore";

    public NoteRestore(BackupConfigureHelper configureHelper,String resourceName){
        super(configureHelper,resourceName);
    }
    @Override
    public String restoreAsset(String assetId) {
        // The asset is looked up by its attachment_id column, and only the first match is used.
        // Its numeric asset id then keys the chunk lookup.
        List<AssetMetaData> listAssetMetaData=getAsset(mDatabase,"attachment_id",String.valueOf(assetId));
        if (listAssetMetaData == null||listAssetMetaData.isEmpty()) {
            DmpLog.debug(TAG,"by attachmentID , do not find asset");
            return null;
        }
        int docID=listAssetMetaData.get(0).getAssetId();

        ChunkConfig config=ConfigManager.getInstance().getChunkconfig(mResource);
        if(config==null){
            DmpLog.report(TAG,"get new phone chunkOn field chunkConfig is empty");
            return null;
        }
        List<ChunkOnFieldConfig> newChunkOnFields=config.getChunkOnConfigs();
       if(newChunkOnFields==null||newChunkOnFields.isEmpty()){
           DmpLog.report(TAG,"get new phone chunkOn field configs is empty");
           return null;
       }
        // In move mode the chunk settings come from the old phone's index entity; otherwise the
        // new phone's own settings are used, so the source check below compares the list with
        // itself.
        List<ChunkOnFieldConfig> list=null;
        if(mIsMoveMode){
            list=mIndexDatabaseEntity==null?null:mIndexDatabaseEntity.getChunkOn();
        }else{
            list=newChunkOnFields;
        }
        if(list==null||list.isEmpty()){
            DmpLog.report(TAG,"get old phone chunkOn field configs is empty");
            return null;
        }
        // Only the first chunk-on entry of each list is compared, and only by its source.
        if(!TextUtils.equals(newChunkOnFields.get(0).source,list.get(0).source)){
            DmpLog.report(TAG," old phone chunkOn  vector field is not equal new phone");
            return null;
        }
        ChunkOnFieldConfig field=list.get(0);
        List<ChunkMetaData> chunkList=getChunkInfoByAssetID(mDatabase,field,docID);
        if(chunkList==null||chunkList.isEmpty()){
            DmpLog.report(TAG,"chunk info  of  asset ,do not find it. assetID = "+docID);
            return null;
        }
        StringBuffer sb=new StringBuffer();
        // Chunk texts are joined in list order. Attributes that are missing or not byte arrays are
        // skipped, so a non-empty chunk list can still yield an empty string.
        for (ChunkMetaData chunkMetaData:chunkList){
            Object attribute = chunkMetaData.getAttribute((short) field.getField());
            if (attribute != null && attribute instanceof byte[]) {
                // Decoded with the platform default charset.
                String dataText = new String((byte[]) attribute);
                sb.append(dataText);
            }
        }
        return sb.toString();
    }

    @Override
    public List<FileContentItem> restoreContext(int type,Object obj) {
        DmpLog.debug(TAG,"no implement");
        return null;
    }

    @Override
    public List<LocalSearchClientImpl.EmbeddingVector> restoreVector(AiSearchService service, List<ChunkVectorField> list) {
        // Outside move mode with a database present, vectors are restored by UpgradeHandleHelper
        // under the note resource key, and any exception from it becomes a null result. All other
        // cases use the base class.
        if(!mIsMoveMode&&mHasDatabase){
            DmpLog.info(TAG,"res: ["+ ConfigManager.getNoteResource()+"] upgrade restore vector");
            try {
                return UpgradeHandleHelper.INSTANCE.restoreVector(ConfigManager.getNoteResource(),list);
            } catch (Exception e) {
                DmpLog.error(TAG,"restore error: "+e);
                return null;
            }
        }
        return super.restoreVector(service,list);
    }
}
