package com.oplus.oss.enginecore.storageengine.sqlite

import com.oplus.oss.backup.IndexRestoreFactory
import com.oplus.oss.common.ai.AiSearchService
import com.oplus.oss.common.ai.ability.LocalSearchClientImpl.EmbeddingVector
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.common.utils.DmpSettings
import com.oplus.oss.config.ConfigManager
import com.oplus.oss.enginecore.base.DataRecord
import com.oplus.oss.enginecore.base.FieldProvider
import com.oplus.oss.enginecore.base.RecordWriter
import com.oplus.oss.enginecore.indexengine.field.ChunkVectorField
import com.oplus.oss.enginecore.storageengine.DatabaseManager

/**
 * SqliteVectorBuilder class is responsible for building vector representations of data records.
 * It implements the RecordWriter interface and manages the process of converting text data into
 * vector embeddings, storing them in the database, and handling different scenarios based on
 * resource types.
 *
 * @property resourceId The unique identifier of the resource being processed.
 * @property aiCapability The AI service used for generating embeddings.
 */
class SqliteVectorBuilder(private val resourceId: Int, private val aiCapability: AiSearchService) :
  RecordWriter {
  /**
   * This is the last embedding dimension seen. It is 0 until the first batch and lets an unchanged
   * value skip the settings write.
   */
  private var vectorDim = 0

  private val handlers: MutableList<RecordHandler?> = ArrayList<RecordHandler?>()
  private val resourceName: String?

  init {
    // The handler loops stop at the first handler that claims a field.
    handlers.add(VectorFieldHandler(this.resourceId))
    this.resourceName =
      ConfigManager.getInstance().getResource(this.resourceId)
  }

  /**
   * Builds vectors for the given document IDs and their corresponding fields.
   * This method processes the fields, restores or computes vectors with the aiCapability for text that
   * meets the minimum length, and stores the resulting vectors along with any skipped fields that don't
   * meet the minimum length requirement.
   *
   * @param docIDs A list of document IDs corresponding to the fields being processed.
   * @param allFields A list of lists, where each inner list contains FieldProvider objects for a single document.
   */
  fun buildVectors(docIDs: List<Int>, allFields: List<List<FieldProvider>>) {
    val matchedFields: MutableList<ChunkVectorField> = ArrayList<ChunkVectorField>()
    val matchedDocIDs: MutableList<Int> = ArrayList<Int>()
    val matchedTextArray: MutableList<String> = ArrayList<String>()
    val shortDocIDs: MutableList<Int> = ArrayList<Int>()
    val shortFields: MutableList<FieldProvider?> = ArrayList<FieldProvider?>()
    // docIDs and allFields are index-aligned. Each ChunkVectorField goes either to the embedding
    // batch or to the short list, by text length.
    for (i in allFields.indices) {
      val fields: List<FieldProvider> = allFields.get(i)
      val id: Int = docIDs.get(i)
      for (field in fields) {
        if (field is ChunkVectorField) {
          if (meetsMinLength(field.vectorText.length)) {
            matchedTextArray.add(field.vectorText)
            matchedDocIDs.add(id)
            matchedFields.add(field)
          } else {
            shortDocIDs.add(id)
            shortFields.add(field)
            DmpLog.debug(
              TAG, "Skip the field. Chunk id: " + field.chunkId + " Doc id: " + id + " field id: " + field.field + " since text: " + DmpLog.sanitize(
                field.vectorText
              ) + " is not enough for vectorize"
            )
          }
        }
      }
    }

    if (matchedTextArray.size > 0) {
      // Restored vectors are tried first. A null or empty result falls back to embedding the whole
      // text batch.
      val restore = IndexRestoreFactory.getInstance().create(
        ConfigManager.getInstance().getResource(this.resourceId)
      )
      var vectors: List<EmbeddingVector?>? =
        if (restore != null) restore.restoreVector(this.aiCapability, matchedFields) else null
      if (vectors.isNullOrEmpty()) {
        DmpLog.debug(TAG, "origin get Data")
        vectors = aiCapability.searchBatch(matchedTextArray.toTypedArray())
      }
      val newVectorDim: Int =
        (if (vectors != null && !vectors.isEmpty()) vectors.get(0)!!.vector.size else 0)
      DmpLog.debug(
        TAG,
        "build: text size=" + matchedTextArray.size + ", vector size=" + vectors?.size + " * " + newVectorDim + ", docID size=" + matchedDocIDs.size + ", field size=" + matchedFields.size
      )
      if (vectorDim != newVectorDim) {
        // The setting is saved only on change, so batches of the same dimension don't rewrite it.
        DmpSettings.setInt("DmpVectorDim", newVectorDim)
        vectorDim = newVectorDim
        DmpLog.debug(TAG, "embedding vector dim=$vectorDim")
      }
      for (i in matchedFields.indices) {
        val chunk: ChunkVectorField = matchedFields.get(i)
        val id: Int = matchedDocIDs.get(i)
        // Vectors pair with fields by position. Fields beyond the returned count keep whatever
        // vector they already hold.
        if (i < (if (vectors == null) 0 else vectors.size)) {
          chunk.vector = vectors?.get(i)?.vector
          chunk.sparseWeights = vectors?.get(i)?.sparseWeights
        }
        for (handler in handlers) {
          if (handler!!.handleField(id, chunk)) {
            break
          }
        }
      }
    } else {
      DmpLog.report(TAG, this.resourceName + " no matchedTextArray")
    }

    for (i in shortFields.indices) {
      val field: FieldProvider? = shortFields.get(i)
      val chunk: ChunkVectorField = field as ChunkVectorField
      DmpLog.debug(TAG, "Mark chunk skipped with invalid vector to vector db")
      val docID: Int = shortDocIDs.get(i)
      // Short texts still reach the handlers with an empty vector, so they are stored as skipped
      // instead of being dropped.
      chunk.vector = FloatArray(0)
      for (handler in handlers) {
        if (handler!!.handleField(docID, field)) {
          break
        }
      }
    }
  }

  /**
   * Saves the data of all registered handlers within one database transaction.
   *
   * @return `true` if all handlers successfully saved their data,
   *         `false` if any handler failed to save its data.
   */
  override fun flush(): Boolean {
    // Success is marked only after every handler saves. The first failure returns false unmarked,
    // and the transaction is ended in every case.
    val mgr: DatabaseManager? = DatabaseManager.getInstance()
    mgr!!.beginTransaction(this.resourceId)
    try {
      for (handler in handlers) {
        if (!handler!!.save()) {
          DmpLog.error(TAG, "save failed")
          return false
        }
      }
      mgr.markTransactionSuccessful(this.resourceId)
      return true
    } finally {
      mgr.endTransaction(this.resourceId)
    }
  }

  override fun appendFields(docID: Int, fields: List<FieldProvider>) {
    buildVectors(listOf(docID), listOf(fields))
  }

  override fun putRecord(docID: Int, record: DataRecord?) {
    DmpLog.report(TAG, "Not yet implemented")
  }

  override fun appendFieldsRange(docID: Int, indexID: Int, singleFieldList: MutableList<FieldProvider>?) {
    // A null list is ignored; indexID plays no part here.
    if (singleFieldList == null) {
      return
    }
    appendFields(docID, singleFieldList)
  }

  fun meetsMinLength(length: Int): Boolean {
    // Only the domestic thresholds are consulted, and unlisted resources need length 3. For
    // example, length 2 passes for the bills resource but fails for any other.
    return length >= (thresholdsByScene["domestic"]?.get(this.resourceName) ?: 3)
  }

  companion object {
    private const val TAG = "SqliteVectorBuilder"

    // Minimum text lengths for vectorizing, by scene and then resource name
    private val thresholdsByScene: Map<String, Map<String, Int>> = mapOf(
      "export" to mapOf("calendar" to 3),
      "domestic" to mapOf("com.oplus.aimemory#billsDonate_Bills" to 2)
    )
  }
}
