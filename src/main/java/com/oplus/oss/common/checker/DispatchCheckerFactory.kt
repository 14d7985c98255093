/*
 * Creates a new checker on each call by exact resource name. Three names get checkers that also
 * require AI ask; any other name gets the permission-only default.
 */
package com.oplus.oss.common.checker

object DispatchCheckerFactory {

    fun createChecker(resource: String): DispatchChecker {
        return when (resource) {
            "com.coloros.note#todo" -> NoteTodoDispatchChecker()
            "calendarTodo" -> CalendarTodoDispatchChecker()
            "calendar" -> CalendarDispatchChecker()

            else -> DefaultDispatchChecker()
        }
    }
}
