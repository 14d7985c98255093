/*
 * Recall strategy that forwards both constructor forms unchanged to DefaultRecallStrategy and adds
 * no behaviour of its own.
 */
package com.oplus.oss.enginecore.searchengine.recallstrategy

import androidx.annotation.Keep
import com.search.queryparser.textparser.QueryTermInfo

@Keep
class TermPrefixMatchDefaultRecallStrategy : DefaultRecallStrategy {
    constructor (jsonParam: String?) : super(jsonParam)

    constructor (termInfos: List<QueryTermInfo>?, expression: String?)
            : super(termInfos, expression)

}
