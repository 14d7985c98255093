/*
 * Holds one SearchContext per thread in a static ThreadLocal, read with getContext and removed
 * with clearContext; setContext ignores null, so only clearContext drops a thread's value.
 */
package com.oplus.oss.enginecore.searchengine;

/**
 * @description 按线程保存搜索上下文
 */
public class SearchContextHolder {
    public static ThreadLocal<SearchContext> threadContext = new ThreadLocal<>();

    /**
     * 取出Context
     */
    public static SearchContext getContext() {
        return threadContext.get();
    }

    /**
     * 清空Context
     */
    public static void clearContext() {
        threadContext.remove();
    }

    /**
     * 设置当前线程上下文
     */
    public static void setContext(SearchContext context) {
        if (context != null) {
            threadContext.set(context);
        }
    }

}
