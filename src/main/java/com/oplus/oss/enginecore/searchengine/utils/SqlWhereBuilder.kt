/*
 * Renders a hard-filter predicate tree into a parameterized SQL condition with string arguments.
 * buildWhere dispatches on node type. Boolean nodes recurse into their children and join the
 * fragments; field nodes become one comparison on a column named after the field plus "Com".
 * Arguments are collected in the same left-to-right order as their placeholders, and callers must
 * keep that order when binding. A leaf that cannot be rendered becomes the always-true "1", and so
 * does an empty boolean node.
 */
package com.oplus.oss.enginecore.searchengine.utils

import com.oplus.oss.common.utils.DmpLog

object SqlWhereBuilder {
    /**
     * Shared always-true condition, used when a field predicate cannot be rendered.
     */
    private val alwaysTrue = com.oplus.oss.enginecore.searchengine.syntax.DslSqlWhere("1", emptyList())

    /**
     * A null hard block gives null rather than "1".
     */
    @JvmStatic
    fun buildFromCondition(hard: com.oplus.oss.enginecore.searchengine.syntax.DslHardBlock?): com.oplus.oss.enginecore.searchengine.syntax.DslSqlWhere? =
        hard?.let { buildWhere(it.root) }

    @JvmStatic
    private fun buildBoolWhere(bool: com.oplus.oss.enginecore.searchengine.syntax.DslBoolPredicate): com.oplus.oss.enginecore.searchengine.syntax.DslSqlWhere {
        // A node with no children renders as "1" with no arguments whatever its operator, so an
        // empty NOT is also true.
        if (bool.predicates.isEmpty()) {
            return com.oplus.oss.enginecore.searchengine.syntax.DslSqlWhere("1", emptyList())
        }
        val childWheres = bool.predicates.map { buildWhere(it) }
        return when (bool.boolOp) {
            com.oplus.oss.enginecore.searchengine.syntax.DslBoolOp.AND -> joinWheres(childWheres, "AND")
            com.oplus.oss.enginecore.searchengine.syntax.DslBoolOp.OR -> joinWheres(childWheres, "OR")
            // NOT joins its children with OR and negates the result, so it matches rows where no
            // child holds. For example, NOT over a and b gives NOT ((a) OR (b)).
            com.oplus.oss.enginecore.searchengine.syntax.DslBoolOp.NOT -> {
                val inner = joinWheres(childWheres, "OR")
                com.oplus.oss.enginecore.searchengine.syntax.DslSqlWhere(
                    "NOT (${inner.sql})",
                    inner.args
                )
            }
        }
    }

    @JvmStatic
    private fun buildFieldWhere(field: com.oplus.oss.enginecore.searchengine.syntax.DslFieldPredicate): com.oplus.oss.enginecore.searchengine.syntax.DslSqlWhere? {
        // The column is the field name with "Com" appended; for example, status becomes statusCom.
        val columnName = field.field + "Com"
        val value = field.literal
        DmpLog.debug("DslHardBlockUtils", "buildField ${columnName} ${field.cmpOp} ${value}");

        return when (field.cmpOp) {
            com.oplus.oss.enginecore.searchengine.syntax.DslCmpOp.EQ,
            com.oplus.oss.enginecore.searchengine.syntax.DslCmpOp.GT,
            com.oplus.oss.enginecore.searchengine.syntax.DslCmpOp.GTE,
            com.oplus.oss.enginecore.searchengine.syntax.DslCmpOp.LT,
            com.oplus.oss.enginecore.searchengine.syntax.DslCmpOp.LTE -> {
                // The map covers all five operators here. The ?: return null inside the lambda
                // returns from buildFieldWhere when the value cannot become a string. Example:
                // status EQ Int64Literal(0) gives "statusCom = ?" with ["0"].
                operatorSymbols[field.cmpOp]?.let { op ->
                    val arg = valueToSql(value) ?: return null
                    return com.oplus.oss.enginecore.searchengine.syntax.DslSqlWhere(
                        "$columnName $op ?",
                        listOf(arg)
                    )
                }
                null
            }

            // Only string literals are accepted, and they are passed unchanged, so any % or _
            // wildcards must already be in the value.
            com.oplus.oss.enginecore.searchengine.syntax.DslCmpOp.LIKE -> {
                val v =
                    value as? com.oplus.oss.enginecore.searchengine.syntax.DslLiteral.StrLiteral
                        ?: return null
                com.oplus.oss.enginecore.searchengine.syntax.DslSqlWhere(
                    "$columnName LIKE ?",
                    listOf(v.value)
                )
            }

            com.oplus.oss.enginecore.searchengine.syntax.DslCmpOp.IN -> {
                val list =
                    value as? com.oplus.oss.enginecore.searchengine.syntax.DslLiteral.StrListLiteral
                        ?: return null
                // One placeholder is made per list element; for example, three values give IN
                // (?,?,?) with those three values as args.
                val placeholders = list.value.map { "?" }.joinToString(",")
                com.oplus.oss.enginecore.searchengine.syntax.DslSqlWhere(
                    "$columnName IN ($placeholders)",
                    list.value
                )
            }

            // Range bounds become strings, and SQL BETWEEN includes both ends. An Int64Range from
            // 1000 to 2000 gives "transactionTimeCom BETWEEN ? AND ?" with ["1000", "2000"].
            com.oplus.oss.enginecore.searchengine.syntax.DslCmpOp.BETWEEN -> {
                val rangePair = when (value) {
                    is com.oplus.oss.enginecore.searchengine.syntax.StrRange -> value.start to value.end
                    is com.oplus.oss.enginecore.searchengine.syntax.Int64Range -> value.start.toString() to value.end.toString()
                    is com.oplus.oss.enginecore.searchengine.syntax.Float64Range -> value.start.toString() to value.end.toString()
                    else -> return null
                }
                val args = listOf(rangePair.first, rangePair.second)
                com.oplus.oss.enginecore.searchengine.syntax.DslSqlWhere(
                    "$columnName BETWEEN ? AND ?",
                    args
                )
            }
        }
    }

    /**
     * A field that cannot be rendered falls back to "1". Inside an AND this removes just that
     * condition, but inside an OR it makes the whole OR true.
     */
    @JvmStatic
    private fun buildWhere(pred: com.oplus.oss.enginecore.searchengine.syntax.DslPredicate): com.oplus.oss.enginecore.searchengine.syntax.DslSqlWhere =
        when (pred) {
            is com.oplus.oss.enginecore.searchengine.syntax.DslFieldPredicate -> buildFieldWhere(pred)
                ?: alwaysTrue

            is com.oplus.oss.enginecore.searchengine.syntax.DslBoolPredicate -> buildBoolWhere(pred)
        }

    @JvmStatic
    private fun joinWheres(
        wheres: List<com.oplus.oss.enginecore.searchengine.syntax.DslSqlWhere>,
        op: String,
    ): com.oplus.oss.enginecore.searchengine.syntax.DslSqlWhere {
        // Each child is wrapped in parentheses to keep precedence. For example, an AND over
        // statusCom = ? and transactionTimeCom BETWEEN ? AND ? gives "(statusCom = ?) AND
        // (transactionTimeCom BETWEEN ? AND ?)". Args are concatenated in child order, so they
        // line up with the placeholders.
        val sql = wheres.joinToString(" $op ") { "(${it.sql})" }
        val args = mutableListOf<String>()
        wheres.forEach { args += it.args }
        return com.oplus.oss.enginecore.searchengine.syntax.DslSqlWhere(sql, args)
    }

    /**
     * Maps the plain comparison operators to SQL symbols; LIKE, IN and BETWEEN are handled in
     * their own branches.
     */
    private val operatorSymbols = mapOf(
        com.oplus.oss.enginecore.searchengine.syntax.DslCmpOp.EQ to "=",
        com.oplus.oss.enginecore.searchengine.syntax.DslCmpOp.GT to ">",
        com.oplus.oss.enginecore.searchengine.syntax.DslCmpOp.GTE to ">=",
        com.oplus.oss.enginecore.searchengine.syntax.DslCmpOp.LT to "<",
        com.oplus.oss.enginecore.searchengine.syntax.DslCmpOp.LTE to "<="
    )

    /**
     * Numbers use Kotlin's toString and booleans become "1" or "0"; every value is passed on as a
     * string argument.
     */
    @JvmStatic
    private fun valueToSql(value: com.oplus.oss.enginecore.searchengine.syntax.DslLiteral): String? =
        when (value) {
            is com.oplus.oss.enginecore.searchengine.syntax.DslLiteral.StrLiteral -> value.value
            is com.oplus.oss.enginecore.searchengine.syntax.DslLiteral.Int64Literal -> value.value.toString()
            is com.oplus.oss.enginecore.searchengine.syntax.DslLiteral.Float64Literal -> value.value.toString()
            is com.oplus.oss.enginecore.searchengine.syntax.DslLiteral.BoolLiteral -> if (value.value) "1" else "0"
            else -> {
                // Any other literal kind, such as a list or a range, is reported through DmpLog
                // and yields null, so the comparison falls back to "1".
                DmpLog.report(
                    "DslHardBlockUtils",
                    "invalid type " + value.javaClass.getSimpleName()
                ); null
            }
        }
}
