package com.oplus.oss.enginecore.searchengine.aisearch.generator

import android.database.Cursor
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.config.ChunkConfig
import com.oplus.oss.config.ConfigManager
import com.oplus.oss.config.rus.RUSManager
import com.oplus.oss.enginecore.searchengine.aisearch.data.LocalRequestLLMData
import com.oplus.oss.enginecore.searchengine.aisearch.data.RequestLLMData
import com.oplus.oss.enginecore.searchengine.aisearch.datamask.DataMaskManager
import com.oplus.oss.enginecore.storageengine.DatabaseManager
import com.oplus.oss.enginecore.storageengine.adapter.ChunkInfoTableAdapter
import com.oplus.oss.enginecore.storageengine.item.ProtoItem

/**
 * LLM 上下文元数据生成器基类。
 *
 * ## 职责
 * 将本地搜索到的一条数据记录构建为可发送给 LLM 的上下文对象。
 * 每个资源类型对应一个具体的子类，由 [GeneratorFactory] 根据 resource 名称路由创建。
 *
 * ## 核心功能
 * 1. 获取 chunk 配对信息（无 chunk 时回退到原始内容）
 * 2. 输入脱敏处理
 * 3. 构建传输数据对象（[RequestLLMData] / [LocalRequestLLMData]）
 *
 * ## 子类清单
 * - [TransMetadataGenerator] — 默认生成器
 * - [AIMemoryMetadataGenerator] — AI 记忆
 * - [BillMetaDataCursorReader] — 账单数据
 * - [GalleryMetadataGenerator] — 相册
 * - [NoteMetadataGenerator] — 笔记
 * - [TodoMetadataGenerator] — 待办
 * - [CalendarMetadataGenerator] / [CalendarTodoMetadataGenerator] — 日历
 * - [FileMetadataGenerator] — 文件
 * - [SettingsMetadataGenerator] — 设置
 * - [ThirdAppMetadataGenerator] — 三方应用
 *
 * @param resource 资源 key（如 "file", "gallery", "com.oneplus.note#note"）
 * @param isDataMask 是否启用输入脱敏
 */
abstract class BaseLlmMetadataGenerator(
  resource: String?,
  isDataMask: Boolean
) {
  companion object {
    const val TAG = "ILLMMetadataGenerator"
  }

  /** LLM 数据类型标识，用于传输协议中区分上下文来源 */
  private val resourceType: String = resolveLlmDataType(resource)

  /** 是否启用输入脱敏 */
  val dataMaskEnabled: Boolean = isDataMask

  // ==================== 抽象方法 ====================

  /**
   * 构建单条数据的 LLM 上下文对象。
   *
   * ## 输入
   * - `requestId`: 请求唯一标识
   * - `cursor`: 当前位于目标行的数据游标
   * - `suppressNotify`: 为 true 时不做输入脱敏
   *
   * ## 输出
   * - [RequestLLMData] — 标准传输对象（可发送给 LLM）
   * - [LocalRequestLLMData] — 含本地检索信息的对象
   * - null — 构建失败
   */
  abstract fun generateData(requestId: String, cursor: Cursor, suppressNotify: Boolean): Any?

  // ==================== 通用工具 ====================

  /**
   * 输入脱敏：对查询文本执行数据脱敏处理。
   *
   * 当 [dataMaskEnabled] 为 true 且 [suppressNotify] 为 false 时才执行。
   */
  fun maskInput(queryId: String, input: String, suppressNotify: Boolean): String {
    // Masking needs both the constructor flag and a caller that has not set suppressNotify;
    // otherwise the input comes back unchanged.
    if (dataMaskEnabled && !suppressNotify) {
      return DataMaskManager.getInstance().doDataMask(queryId, input)
    }
    return input
  }

  /**
   * 根据资源 key 从 RUS 配置中读取 LLM 数据类型，缺失时返回空串。
   */
  fun resolveLlmDataType(resource: String?): String {
    if (resource == null) {
      return ""
    }
    // Resolved once at construction; a null resource, as used by the default generator, skips the
    // config lookup and gives an empty type.
    val aiResourceConfig = RUSManager.getInstance().rusConfig.aiSearchConfig.aiSearchResource[resource]
    if (aiResourceConfig == null) {
      DmpLog.error(TAG, "getLLMDataType aiResourceConfig is null resource = $resource")
    } else if (aiResourceConfig.llmDataType == null) {
      DmpLog.error(TAG, "getLLMDataType llmDataType is null resource = $resource")
    }
    return aiResourceConfig?.llmDataType ?: ""
  }

  /**
   * 构建标准传输数据对象 [RequestLLMData]。
   *
   * @param docID        文档标识
   * @param textContent  文本内容
   * @param metadata     扩展元数据
   * @param textReviewResult  文本审查结果（null=无审查）
   * @param sensitiveResult   敏感数据标识
   */
  fun createRequestData(
    docID: String, textContent: String, metadata: Any,
    textReviewResult: Boolean?, sensitiveResult: Boolean?
  ): RequestLLMData {
    return RequestLLMData(docID, textContent, resourceType, metadata, textReviewResult, sensitiveResult)
  }

  /**
   * 构建扩展传输数据对象 [LocalRequestLLMData]。
   *
   * 在 [RequestLLMData] 基础上增加召回类型和分数信息。
   * 从 cursor 的 recallTypeStr 和 score 列读取。
   */
  fun createLocalData(
    docID: String, content: String, metadata: Any,
    cursor: Cursor, textReviewResult: Boolean?, sensitiveResult: Boolean?
  ): LocalRequestLLMData {
    val recallTypeIdx = cursor.getColumnIndex("recallTypeStr")
    // A missing recallTypeStr column yields the four-letter string "null", not a null reference.
    val recallType = if (recallTypeIdx != -1) cursor.getString(recallTypeIdx) else "null"
    val scoreIdx = cursor.getColumnIndex("score")
    // Both a missing score column and any exception while reading it give -1.0.
    val score = if (scoreIdx != -1) try { cursor.getDouble(scoreIdx) } catch (e: Exception) { -1.0 } else -1.0
    return LocalRequestLLMData(docID, content, resourceType, metadata, recallType, score,
      textReviewResult, sensitiveResult)
  }

  // ==================== 文本审查 ====================

  /**
   * 从游标读取文本审查结果。
   *
   * textReviewResult = 0 → false
   * textReviewResult = 1 → true
   * 其他或无该列 → null
   */
  fun readTextReviewResult(cursor: Cursor): Boolean? {
    val idx = cursor.getColumnIndex("textReviewResult")
    if (idx == -1) return null
    // Values other than 0 and 1 are treated like a missing column and give null.
    return when (cursor.getInt(idx)) { 0 -> false; 1 -> true; else -> null }
  }

  // ==================== Chunk 配对查询 ====================

  /**
   * 获取 chunk_id 与 content 的配对数据。
   *
   * 查询优先级：
   * 1. 有 chunk 数据时返回 (chunkId, chunkContent)
   * 2. 无 chunk 时读取原始源字段内容，返回 (0, 前 512 个字符)，内容为空时返回 null
   */
  fun getChunkPair(resource: String, docId: Int): Pair<Int, String?>? {
    val configManager = ConfigManager.getInstance()
    val resourceId = configManager.getResourceId(resource)
    val chunkIds = ChunkInfoTableAdapter.getChunkIdsByDocIds(resourceId, intArrayOf(docId))
    // Without a chunk config for the resource, the result is null even when chunk rows exist.
    val chunkConfig = configManager.getChunkconfig(resourceId) ?: return null
    val chunkKeys = chunkConfig.chunkOnConfigs ?: return null
    val chunkOnConfig = chunkKeys[0] ?: return null
    // When there are no chunk rows, the raw source field is used instead, with chunk id 0. For
    // example, a 2000-character body gives (0, its first 512 characters). An empty body gives
    // null.
    return if (chunkIds.isEmpty()) {
      val fullContent = loadSourceContent(resourceId, docId, chunkConfig)
      if (fullContent.isNotEmpty()) Pair(0, fullContent.take(512))
      else null
    } else {
      // Only the first chunk id is used when a document has several.
      val chunkId = chunkIds[0]
      val chunkContent = chunkOnConfig.getGetProcessor().getValue(chunkOnConfig, resourceId, docId, chunkId)
      Pair(chunkId, chunkContent)
    }
  }

  /**
   * 根据 [ChunkConfig] 获取原始正文中的源字段内容。
   *
   * 通过 `chunkOnConfigs[0].source` 确定源字段名，再从 IndexConfig 获取字段 ID，
   * 最终从 [DatabaseManager] 读取原始 ProtoItem 提取字段值。
   */
  fun loadSourceContent(resourceId: Int, docId: Int, chunkConfig: ChunkConfig): String {
    // Every failure, whether a missing config, record or field or a thrown exception, ends in an
    // empty string, which getChunkPair treats as no content.
    try {
      val chunkOnConfig = chunkConfig.chunkOnConfigs?.get(0) ?: return ""
      val source = chunkOnConfig.source
      val indexConfig = ConfigManager.getInstance().getIndexConfig(resourceId) ?: return ""
      val storeFieldConfig = indexConfig.getStoreFieldConfig(source) ?: return ""
      val protoItem = DatabaseManager.getInstance().getFirstMetaRecord(resourceId, docId, source) as? ProtoItem ?: return ""
      // The field id is narrowed to Short for the ProtoItem lookup. A value that is not a String
      // gives an empty string.
      return protoItem.getFieldValue(storeFieldConfig.getField().toShort()) as? String ?: ""
    } catch (e: Exception) {
      DmpLog.report(TAG, "getSourceContent failed for: $docId, error: ${e.message}")
      return ""
    }
  }
}
