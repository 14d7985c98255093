/*
 * Adds TermInfo lists to a TermList either as clones or as shared instances, and rewrites the
 * field of every held term in place.
 */
@file:JvmName("SettingsCustomStrategyKt")

package com.search.queryparser.strategy

import com.search.queryparser.textparser.TermList

fun TermList.addTerms(list: List<TermList.TermInfo>) {
    list.forEach {
        this.addQueryTerm(it.clone())
    }
}

fun TermList.addTermsNotClone(list: List<TermList.TermInfo>) {
    list.forEach {
        this.addQueryTerm(it)
    }
}

fun TermList.applyField(newField: String) {
    terms.forEach {
        it.field = newField
    }
}
