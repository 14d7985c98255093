/*
 * Turns a search's combined result list into an Android Cursor. The final assemble() always runs
 * preAssemble first, which subclasses use to rewrite resultList. It then runs assembleInternal,
 * which by default wraps the list in an AISearchSyncCursor. Column names are computed once at
 * construction from the request and configuration, so every cursor this assembler builds shares
 * that schema.
 */
package com.oplus.oss.enginecore.searchengine.explainvalue

import android.database.Cursor
import com.oplus.oss.config.ConfigManager
import com.oplus.oss.config.index.ChunkOnFieldConfig
import com.oplus.oss.config.index.ChunkSearchOnFieldConfig
import com.oplus.oss.config.rus.RUSManager
import com.oplus.oss.enginecore.searchengine.SearchContext
import com.oplus.oss.enginecore.searchengine.combine.CombinedResultList

/**
 * Assembles synchronous AI search results into columns and cursor output.
 */
open class AISearchSyncAssemble(
    val searchContext: SearchContext,
    var resultList: CombinedResultList?
) : IAssemble {

    /**
     * Initialised during construction, before subclass constructors run; createColumns reads only
     * searchContext, which the primary constructor has already set.
     */
    val columns: Array<String> = createColumns()

    final override fun assemble(): Cursor {
        preAssemble()
        return assembleInternal()
    }

    open fun preAssemble() {

    }

    open fun assembleInternal(): Cursor {
        return AISearchSyncCursor(
            searchContext,
            resultList,
            columns
        )
    }

    /**
     * A set collapses names that appear in the fixed list, the resource's retrieve fields and the
     * chunk field configs into one column each, keeping insertion order. The score, vectorScore
     * and recallTypeStr columns exist only when the request asks for detail. The cursor's
     * putCustomColumns checks for recallTypeStr before writing them.
     */
    fun createColumns(): Array<String> {
        val columns = mutableSetOf<String>()

        val indexID = searchContext.syntaxRequest.getIndexID()
        val chunkConfig = ConfigManager.getInstance().getChunkconfig(indexID)
        val searchOnConfigs: List<ChunkSearchOnFieldConfig>? = chunkConfig?.searchOnConfigs

        var customColumnConfigs: List<ChunkOnFieldConfig>? = null

        columns.add("resource")
        columns.add("docID")
        columns.add("chunkID")
        columns.add("textReviewResult")
        columns.add("assetID")
        columns.add("sourceType")

        if (searchContext.syntaxRequest.getNeedDetail()) {
            columns.add("score")
            columns.add("vectorScore")
            columns.add("recallTypeStr")
        }

        val resource = ConfigManager.getInstance().getResource(indexID)
        resource == "com.oplus.aimemory#donate_AIMemory"
        // The lookup yields null when the resource has no entry, and then no retrieve fields are
        // added.
        val aiResourceConfig = RUSManager.getInstance().getRUSConfig().aiSearchConfig.aiSearchResource[resource]

        //customize retrieve field
        if (aiResourceConfig != null) {
            if (aiResourceConfig.retrieveField.isNotEmpty()) {
                for (columnName in aiResourceConfig.retrieveField) {
                    columns.add(columnName)
                }
            }
        }

        // Each search-on config is resolved to its field config by source, and sources without one
        // are skipped; chunkConfig is non-null here because searchOnConfigs was read from it.
        if (searchOnConfigs != null) {
            customColumnConfigs = ArrayList()
            for (searchConfig in searchOnConfigs) {
                val config = chunkConfig.getChunkOnFieldConfig(searchConfig.source)
                config?.let {
                    customColumnConfigs.add(it)
                }
            }
        }

        if (customColumnConfigs != null) {
            for (columnConfig in customColumnConfigs) {
                columns.add(columnConfig.fieldName)
            }
        }

        return columns.toTypedArray()
    }

}
