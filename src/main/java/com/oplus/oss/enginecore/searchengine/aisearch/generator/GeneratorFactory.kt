package com.oplus.oss.enginecore.searchengine.aisearch.generator

/**
 * LLM 上下文生成器工厂。
 *
 * ## 职责
 * 根据资源名称创建对应的 [BaseLlmMetadataGenerator] 子类实例。
 *
 * ## 支持的资源类型
 * - `file` → [FileMetadataGenerator]
 * - `settings` → [SettingsMetadataGenerator]
 * - `calendar` → [CalendarMetadataGenerator]
 * - `calendarTodo` → [CalendarTodoMetadataGenerator]
 * - `com.oneplus.note#note` / `com.coloros.note#note` → [NoteMetadataGenerator]
 * - `com.oneplus.note#todo` / `com.coloros.note#todo` → [TodoMetadataGenerator]
 * - `gallery` → [GalleryMetadataGenerator]
 * - `com.oplus.aimemory#donate_AIMemory` → [AIMemoryMetadataGenerator]
 * - `com.oplus.aimemory#billsDonate_Bills` → [BillMetaDataCursorReader]
 * - `com.coloros.filemanager#third_app_file` → [ThirdAppMetadataGenerator]
 * - 其他 → 抛出 [IllegalArgumentException]
 *
 * 无资源的默认生成器 [TransMetadataGenerator] 由 [createDefaultGenerator] 创建。
 *
 * ## 注意
 * 新增资源类型时需要：创建生成器子类 → 在 [createGenerator] 加 when 分支。
 */
object GeneratorFactory {

  /**
   * 根据 resource 名称创建对应的生成器实例。
   *
   * @param resource     资源 key
   * @param requestId    本次查询的请求 ID
   * @param shouldDoDataMask 是否启用输入脱敏
   * @return 匹配的生成器实例
   * @throws IllegalArgumentException 当资源类型不支持时
   */
  fun createGenerator(resource: String, requestId: String, shouldDoDataMask: Boolean): BaseLlmMetadataGenerator {
    return when (resource) {
      "com.oplus.aimemory#billsDonate_Bills" -> BillMetaDataCursorReader(requestId, resource, shouldDoDataMask)
      "com.coloros.filemanager#third_app_file" -> ThirdAppMetadataGenerator(resource, shouldDoDataMask)
      "com.oneplus.note#note", "com.coloros.note#note" -> NoteMetadataGenerator(requestId, resource, shouldDoDataMask)
      "com.oneplus.note#todo", "com.coloros.note#todo" -> TodoMetadataGenerator(requestId, resource, shouldDoDataMask)
      "calendarTodo" -> CalendarTodoMetadataGenerator(requestId, resource, shouldDoDataMask)
      "gallery" -> GalleryMetadataGenerator(requestId, resource, shouldDoDataMask)
      "calendar" -> CalendarMetadataGenerator(requestId, resource, shouldDoDataMask)
      "file" -> FileMetadataGenerator(resource, shouldDoDataMask)
      "settings" -> SettingsMetadataGenerator(resource, shouldDoDataMask)
      "com.oplus.aimemory#donate_AIMemory" -> AIMemoryMetadataGenerator(requestId, resource, shouldDoDataMask)
      else -> throw IllegalArgumentException("not Support this resource :$resource for createGenerator")
    }
  }

  fun createDefaultGenerator(requestId: String, shouldDoDataMask: Boolean): BaseLlmMetadataGenerator {
    // A null resource makes resourceType resolve to an empty string without reading RUS config.
    return TransMetadataGenerator(requestId, null, shouldDoDataMask)
  }
}
