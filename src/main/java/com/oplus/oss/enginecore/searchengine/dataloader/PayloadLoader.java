/*
 * Contract for turning a document's index reader into a long payload value.
 */
package com.oplus.oss.enginecore.searchengine.dataloader;

import com.oplus.oss.enginecore.base.IndexReader;

public interface PayloadLoader {

    long getPayload(IndexReader docInfo);

}
