/*
 * Calendar LIKE recall: uses the calendar resource id and startTime as primary field, and builds
 * one OR of LIKE clauses over the name, description, location and type columns.
 */
package com.oplus.oss.enginecore.searchengine.recallstrategy

import com.oplus.oss.config.OSSConfig

class CalendarLikeRecallStrategy : AbstractLikeRecallStrategy() {
    override fun getIndexId(): Int {
        return OSSConfig.getInstance().getResourceId("calendar")
    }

    override fun getPrimaryField(): String? {
        return "startTime"
    }

    override fun getFieldName(): String =
        ("(" + this.buildLikeClause("nameCom") + " OR "
                + this.buildLikeClause("descriptionCom") + " OR "
                + this.buildLikeClause("locationCom") + " OR "
                + this.buildLikeClause("typeCom") + ")")

    /**
     * One %keyword% pattern per clause, bound in the same order; a null keyword yields %null%.
     */
    override fun buildKeywordArgs(keyword: String?): Array<String?> {
        val pattern = "%$keyword%"
        return arrayOf<String?>(pattern, pattern, pattern, pattern)
    }
}
