/*
 * Maps a DMP resource name to the provider that describes its columns.
 */
package com.oplus.persona.business.engine.portrait.data.dmp.columnsprovider

/**
 * 列提供器工厂，根据资源名称创建相应的列提供器
 */
object ColumnsProviderFactory {
    
    /**
     * 根据资源名称创建相应的列提供器
     * @param resourceName 资源名称
     * @return 对应的列提供器实例
     */
    fun createColumnsProvider(resourceName: String): ColumnsProvider {
        // Matching is exact and case-sensitive, and each call creates a new instance. Any other
        // name, such as "Gallery" or "aimemory", gets EmptyColumnsProvider, so callers receive
        // empty arrays rather than an exception.
        return when (resourceName) {
            "gallery" -> GalleryColumnsProvider()
            "AIMemory" -> AiMemoryColumnsProvider()
            "calendar" -> CalendarColumnsProvider()
            "note" -> NoteColumnsProvider()
            "AIMemoryCollection" -> AiMemoryCollectionColumnsProvider()
            else -> EmptyColumnsProvider() // 对于未知资源类型，使用空列提供器
        }
    }
}
