/*
 * Contract for gathering CombineDocInfo results: docs go in through add, and a collector reports
 * its page offset, how many docs it received, and the final ordered list.
 */
package com.oplus.oss.enginecore.searchengine.collector;

import java.util.List;

/**
 * @ClassName: Collector
 * @Description: Doc中间处理帮助collecor实现
 */
public interface Collector {
    void add(CombineDocInfo docInfo);
    int getOffset();
    int getCount();
    List<CombineDocInfo> getResults();
}
