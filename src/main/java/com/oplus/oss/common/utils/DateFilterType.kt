package com.oplus.oss.common.utils

/** The date ranges a search can be narrowed to (see CursorDateFilter). */
enum class DateFilterType {
    TODAY, ONE_WEEK, ONE_MONTH, THREE_MONTH, HALF_YEAR, ONE_YEAR
}
