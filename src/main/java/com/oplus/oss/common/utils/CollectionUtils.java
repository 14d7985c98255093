/*
 * Null and empty checks for arrays and collections, plus a bounded string form of a collection.
 */
package com.oplus.oss.common.utils;

import java.lang.reflect.Array;
import java.util.Collection;

public class CollectionUtils {

    /**
     * Null and every non-array object count as empty, so a non-empty List passed here returns
     * true.
     */
    public static boolean isEmptyObject(Object object) {
        if (object != null && object.getClass().isArray()) {
            return Array.getLength(object) <= 0;
        } else {
            return true;
        }
    }

    public static boolean isCollectionEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }


    public static <E> String collectionToString(Collection<E> collection) {
        if (collection == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        if (!collection.isEmpty()) {
            // At most 20 elements are printed: with 25 elements, index reaches 20 after the
            // twentieth and the loop breaks without a trailing comma, giving "[e1,...,e20]".
            int size = Math.min(20, collection.size());
            int index = 0;
            for (E element : collection) {
                sb.append(element.toString());

                ++index;
                if (index < size) {
                    sb.append(",");
                } else {
                    break;
                }
            }
        }
        sb.append("]");
        return sb.toString();
    }
}
