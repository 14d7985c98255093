/*
 * Static converters that take a varargs list and usually return an Object array holding the
 * converted value. Most of them read only o[0] and cast it, so an argument of the wrong type
 * throws ClassCastException.
 */
package com.oplus.oss.common.utils.processor;

import android.text.TextUtils;

public class BaseTypeConvert {
    private static final long SECOND_TO_MILLISECOND = 1000;
    private static final String TAG = "BaseTypeConvert";
    private static final Object[] ALL_SEARCH_TYPE = {"all"};
    private static final String SPACE_STRING = " ";
    private static long sCheckSum = 1;

    public static Object intSecondToMillisecond(Object... o) {
        // The int is multiplied by a long constant, so the product is computed in long and cannot
        // overflow int: 3 becomes 3000L.
        int value = (int) o[0];
        return new Object[]{Long.valueOf(value * SECOND_TO_MILLISECOND)};
    }

    public static Object longToString(Object... o) {
        if (o != null) {
            long value = (long) o[0];
            return new Object[]{String.valueOf(value)};
        }
        return null;
    }

    public static Object appendString(Object... o) {
        if (o == null || o.length == 0) {
            return null;
        }
        String str;
        int length = o.length;
        StringBuilder builder = new StringBuilder();
        // Each non-empty string is followed by a space, including the last one, so ("a", null,
        // "b") gives "a b ".
        for (int i = 0; i < length; i++) {
            str = (String) o[i];
            if (!TextUtils.isEmpty(str)) {
                builder.append(str + SPACE_STRING);
            }
        }
        return new Object[]{builder.toString()};
    }

    public static Object numberToByte(Object... o) {
        // byteValue keeps only the low eight bits, so 300 becomes 44.
        Number number = (Number) o[0];
        return new Object[]{Byte.valueOf(number.byteValue())};
    }

    public static Object theSame(Object... o) {
        return new Object[]{o[0]};
    }

    public static Object toFullSearch (Object...args){
        return ALL_SEARCH_TYPE;
    }

    public static Object genChecksum(Object... o) {
        // Returns a process-wide counter that starts at 1 and grows by one on each call; it is not
        // a hash of the arguments.
        return new Object[]{sCheckSum++};
    }

    public static Object integerToLong(Object... o) {
        Integer value = (Integer) o[0];
        return new Object[]{value.longValue()};
    }

    public static Object genRank(Object... o) {
        return new Object[]{(Float)o[0], (Float)o[0] + 1};
    }
}
