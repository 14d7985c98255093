package com.oplus.oss.enginecore.searchengine.checker;

/**
 * @ClassName: SearchChecker
 * @Description: 判断设备或搜索前置条件
 */
public interface SearchChecker {

    /**
     * 是否可用
     */
    boolean isAvailable();

    /**
     * 未通过时的行为
     */
    void process();
}
