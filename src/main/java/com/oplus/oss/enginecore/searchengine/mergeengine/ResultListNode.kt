/*
 * Merges the tree's result set into a ResultList, returning null when the merge yields no cursor
 * or an empty one.
 */
package com.oplus.oss.enginecore.searchengine.mergeengine

import com.oplus.oss.enginecore.base.ResultCursor
import com.oplus.oss.enginecore.searchengine.explainvalue.ResultList

class ResultListNode: MergeTree<ResultList>() {

    override fun getResult(): ResultList? {
        return (resultSet?.merge() as? ResultCursor)?.let {
            if (it.getLength() == 0)
                return null
            return it.fetchResults(this)
        }
    }
}
