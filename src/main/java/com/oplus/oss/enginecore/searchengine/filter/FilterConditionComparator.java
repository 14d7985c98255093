/*
 * Holds one comparison: a condition plus either a base value or inclusive begin and end bounds.
 * Each operand is parsed from a string into the Java type that matches the brief field's type
 * code. meetCondition compares a document's brief value with these operands. Both constructors
 * fill all three operand fields so any condition can read them: the single-value form copies base
 * into begin and end, and the range form copies begin into base.
 */
package com.oplus.oss.enginecore.searchengine.filter;

import com.oplus.oss.common.utils.DmpLog;
import com.oplus.oss.enginecore.exception.InternalSearchException;

public class FilterConditionComparator {
    private static final String TAG = "FilterConditionComparator";
    private final Comparable<?> mBase;
    private final FilterCompareCondition mOperator;
    //范围的起止值，两端都闭合
    private final Comparable<?> mBegin;
    private final Comparable<?> mEnd;

    public FilterConditionComparator(String base,
                                     int fieldType,
                                     FilterCompareCondition operator) {
        mBase = parseValueFromString(base, fieldType);
        mBegin = mBase;
        mEnd = mBegin;
        mOperator = operator;
    }

    public FilterConditionComparator(String begin,
                                     String end,
                                     int fieldType,
                                     FilterCompareCondition operator) {
        mBegin = parseValueFromString(begin, fieldType);
        mEnd = parseValueFromString(end, fieldType);
        mBase = mBegin;
        mOperator = operator;
    }

    /**
     * Type codes 0 and 1 keep the string, and codes 2 to 8 map to Boolean, Byte, Short, Integer,
     * Long, Float and Double. A numeric parse error throws NumberFormatException, which
     * CommonBriefDelegateFilterFactory.createFilter catches, and any other code throws
     * IllegalStateException.
     */
    private static Comparable<?> parseValueFromString(String value, int fieldType) {
        switch (fieldType) {
            case 0:
            case 1:
                return value;
            case 2:
                return Boolean.valueOf(value);
            case 3:
                return Byte.valueOf(value);
            case 4:
                return Short.valueOf(value);
            case 5:
                return Integer.valueOf(value);
            case 6:
                return Long.valueOf(value);
            case 7:
                return Float.valueOf(value);
            case 8:
                return Double.valueOf(value);
            default:
                throw new IllegalStateException("brief field you request has type " +
                        "= [" + fieldType + "] that not support");
        }
    }

    /**
     * The document value is the left side, so GREATER_THAN means value > base. With begin 10 and
     * end 20 on an Integer field, 10 and 20 meet IN_RANGE, while 21 meets NOT_IN_RANGE. If begin
     * is greater than end, IN_RANGE is never met. A document value whose type differs from the
     * parsed operand makes compareTo throw ClassCastException, which is rethrown as
     * InternalSearchException.
     */
    public boolean meetCondition(Comparable<Comparable<?>> value) {
        try {
            switch (mOperator) {
                case EQUAL:
                    return value.compareTo(mBase) == 0;
                case GREATER_THAN:
                    return value.compareTo(mBase) > 0;
                case NOT_EQUAL:
                    return value.compareTo(mBase) != 0;
                case LESS_THAN:
                    return value.compareTo(mBase) < 0;
                case IN_RANGE:
                    return value.compareTo(mBegin) >= 0 && value.compareTo(mEnd) <= 0;
                case NOT_IN_RANGE:
                    return value.compareTo(mBegin) < 0 || value.compareTo(mEnd) > 0;
                default:
                    return true;
            }
        } catch (ClassCastException e) {
            String errMsg = "class cast failed while filter," +
                    "this should not happened!";
            DmpLog.errorWithThrowable(TAG, errMsg, e);
            throw new InternalSearchException("search failed due to exception:" + e.getMessage(), 39);
        }
    }
}
