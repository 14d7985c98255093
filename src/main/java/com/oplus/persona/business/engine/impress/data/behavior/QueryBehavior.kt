/*
 * Describes a query: which data-set ids to fetch and whether to query in real time.
 */
package com.oplus.persona.business.engine.impress.data.behavior

data class QueryBehavior(
    val queryDataSet: ArrayList<Int> = QueryDataSetDefaults.defaultIds,
    val queryRealTime: Boolean = false
) {
    interface QueryDataSetDefaults {
        companion object {
            /**
             * One shared list, 0, 1, 2, is the default for every QueryBehavior, so mutating it
             * changes all of them.
             */
            val defaultIds: ArrayList<Int>

            init {
                val list = ArrayList<Int>()
                list.add(0)
                list.add(1)
                list.add(2)
                defaultIds = list
            }
        }
    }
}
