/*
 * Resolves the hard filter stored in a search context into a SQL condition and, on request, the
 * matching row ids. Both methods read the context's syntax state and hand its hard block to
 * SqlWhereBuilder. The id lookup also needs the context's syntax request to name the index to
 * query. A single shared instance is created lazily through the companion object.
 */
package com.oplus.oss.enginecore.searchengine.utils

import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.enginecore.searchengine.SearchContext
import com.oplus.oss.enginecore.searchengine.syntax.DslRequest
import com.oplus.oss.enginecore.searchengine.syntax.DslSqlWhere
import com.oplus.oss.enginecore.searchengine.syntax.SyntaxRequest
import com.oplus.oss.enginecore.storageengine.DatabaseManager

class SelectionManager {

    /**
     * 返回满足 hard 条件的 id 集合。
     */
    fun getAvailableIds(searchContext: SearchContext?): Set<Int>? {
        // Without a syntax request there is no index to query, so the method returns null.
        val request: SyntaxRequest? = searchContext?.getSyntaxRequest()
        if (request != null) {
            val idx = request.getIndexID()
            val dslRequest: DslRequest? = searchContext?.getSyntaxState()
            val where = SqlWhereBuilder.buildFromCondition(dslRequest?.hard)
            DmpLog.debug("DslSelectionManager", "getAvailableIds sqlWhere " + where)

            // A null where (no hard block) yields null rather than an empty set. A null result
            // from the database also yields null.
            return where?.let {
                DatabaseManager.getInstance().getIdsByString(idx, where.sql, where.args.toTypedArray())?.toSet()
            }
        }
        return null
    }

    /**
     * 返回 hard 条件对应的 WHERE 子串（不含 WHERE 关键字）。
     */
    fun getAvailableSelection(searchContext: SearchContext?): DslSqlWhere? {
        // A null context, syntax state or hard block each give null.
        val where: DslSqlWhere? = SqlWhereBuilder.buildFromCondition(searchContext?.getSyntaxState()?.hard)
        DmpLog.debug("DslSelectionManager", "getAvailableSelection sqlWhere " + where)
        return where
    }

    companion object {
        /**
         * Kotlin's default lazy is synchronized, so concurrent first access still creates one
         * instance.
         */
        private val instanceLazy: Lazy<SelectionManager> = lazy { createInstance() }
        val instance: SelectionManager by instanceLazy

        private fun createInstance(): SelectionManager {
            return SelectionManager()
        }
    }
}
