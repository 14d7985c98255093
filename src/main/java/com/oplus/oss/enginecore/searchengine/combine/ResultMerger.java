package com.oplus.oss.enginecore.searchengine.combine;

import com.oplus.oss.enginecore.searchengine.collector.CombineDocInfo;
import com.oplus.oss.enginecore.searchengine.collector.DocFeature;

/**
 * A merger used to merge results of multiple strategies into one result with specific weight calculation.
 */
public interface ResultMerger {

    /**
     * Merge docInfo with docFeature in place to set some field like matched words with weight.
     *
     * @param docInfo    doc data to be set.
     * @param docFeature doc information from one strategy
     */
    void mergeHit(CombineDocInfo docInfo, DocFeature docFeature);

}
