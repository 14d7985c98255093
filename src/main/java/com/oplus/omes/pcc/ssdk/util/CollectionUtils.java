/*
 * Null-safe emptiness checks for collections and lists.
 */
package com.oplus.omes.pcc.ssdk.util;

import java.util.Collection;
import java.util.List;

public abstract class CollectionUtils {

    public static boolean isCollectionEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isListNotEmpty(List<?> list) {
        return list != null && list.size() > 0;
    }
}
