/*
 * Contract for supplying time-parsing rules, where null means no rules.
 */
package com.search.queryparser.time

interface IRuleProvider {
    fun getRules():List<TimeRule>?
}
