/*
 * Null-safe emptiness check for lists, used before iterating interceptors.
 */
package com.platform.account.net.netrequest.uc;

import java.util.List;

public class ListUtils {

    public static <T> boolean isNullOrEmpty(List<T> mlist) {
        return (null == mlist || mlist.isEmpty());
    }
}
