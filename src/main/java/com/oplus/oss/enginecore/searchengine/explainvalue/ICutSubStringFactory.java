package com.oplus.oss.enginecore.searchengine.explainvalue;

/**
 * 结果的摘要截断factory.
 *
 */
public interface ICutSubStringFactory {
    /**
     * 构造摘要截取工具.
     *
     * @param cutSubStringKey
     *            构造参数
     * @return 摘要截取工具
     */
    ICutSubString build(int cutSubStringKey);
}
