/*
 * Buffers ChunkStoreField values in memory, with chunk metadata keyed by chunk id and asset
 * metadata keyed by asset id. addField returns false for any other field type. save writes every
 * chunk through addGroupItem and then every asset through addEntry. It clears both buffers only
 * when all writes succeed, so a failed save keeps everything buffered.
 */
package com.oplus.oss.enginecore.storageengine.sqlite

import android.util.SparseArray
import com.oplus.oss.config.AssetConfig
import com.oplus.oss.config.ConfigManager
import com.oplus.oss.enginecore.base.FieldProvider
import com.oplus.oss.enginecore.indexengine.field.ChunkStoreField
import com.oplus.oss.enginecore.storageengine.DatabaseManager
import com.oplus.oss.enginecore.storageengine.item.AssetMetaData
import com.oplus.oss.enginecore.storageengine.item.ChunkMetaData

class AssetFieldSink(private val resourceID: Int) : FieldSink {

  private val fieldEntries: SparseArray<ChunkMetaData> = SparseArray()
  private val assetEntries: SparseArray<AssetMetaData> = SparseArray()

  override fun addField(docID: Int, chunkID: Int, field: FieldProvider): Boolean {
    if (field is ChunkStoreField) {
      // 相同chunkID的属性合并到一个chunkMetaData中
      var chunkMetaData: ChunkMetaData? = fieldEntries.get(chunkID)
      if (chunkMetaData == null) {
        chunkMetaData = ChunkMetaData(chunkID, docID)
      }
      // 当chunkID=-1时，表示一个doc没有创建chunk
      if (chunkID != -1) {
        // A chunk is stored only here. For chunkID -1 the newly created ChunkMetaData is never
        // kept, but an asset in the bundle is still recorded below.
        chunkMetaData.setAttribute(field.field, field.value)
        fieldEntries.set(chunkID, chunkMetaData)
      }
      val bundle = field.extras
      if (bundle != null) {
        // 当assetID = -1时，表示一个doc没有assetID字段
        val assetID = bundle.getInt("assetID", -1)
        if (-1 != assetID) {
          chunkMetaData.assetId = assetID
          // Writing docID into the field's own bundle lets a configured store field whose source
          // is "docID" pick it up in the loop below.
          bundle.putInt("docID", docID)
          val name = bundle.getString("fileName")
          val type = bundle.getInt("fileType")
          val sha256 = bundle.getString("sha256")
          val assetMetaData: AssetMetaData =
            AssetMetaData(assetID, name, type, sha256)
          // 遍历ASSET表的存储字段配置，把bundle中对应的值设置到AssetMetaData中
          val config: AssetConfig? =
            ConfigManager.getInstance().getAssetConfig(this.resourceID)
          val assetConfigs = config?.assetStoreConfig
          // Each configured store field copies the bundle value found under its source key into
          // the attribute named by its field name. Without a config, only the four constructor
          // values are set.
          assetConfigs?.forEach { storeField ->
            assetMetaData.setAttribute(
              storeField.getFieldName(), bundle[storeField.getSource()]
            )
          }
          // A repeated assetID replaces the earlier entry, so the last one wins.
          assetEntries.set(assetID, assetMetaData)
        }
      }
      return true
    }
    return false
  }

  override fun save(): Boolean {
    val dbMgr: DatabaseManager? = DatabaseManager.getInstance()
    for (i in 0..<fieldEntries.size()) {
      val chunkID: Int = fieldEntries.keyAt(i)
      val chunkMetaData: ChunkMetaData? = fieldEntries.valueAt(i)
      // The !! throws if no DatabaseManager instance exists. An early false leaves the later
      // entries unwritten and both buffers untouched.
      if (!dbMgr!!.addGroupItem(resourceID, chunkMetaData)) {
        return false
      }
    }
    for (i in 0..<assetEntries.size()) {
      val assetID: Int = assetEntries.keyAt(i)
      val assetMetaData: AssetMetaData? = assetEntries.valueAt(i)
      if (!dbMgr!!.addEntry(resourceID, assetMetaData)) {
        return false
      }
    }
    fieldEntries.clear()
    assetEntries.clear()
    return true
  }
}
