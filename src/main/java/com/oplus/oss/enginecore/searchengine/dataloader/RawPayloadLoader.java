/*
 * Reads a document's payload as the offset of the first configured score field. The field is fixed
 * once, at construction, from the current search context's index config. When no score field is
 * configured, the payload is always zero.
 */
package com.oplus.oss.enginecore.searchengine.dataloader;

import com.oplus.oss.config.index.ScoreFieldConfig;
import com.oplus.oss.enginecore.base.IndexReader;
import com.oplus.oss.enginecore.exception.InternalSearchException;
import com.oplus.oss.enginecore.searchengine.SearchContextHolder;

import java.util.List;

public class RawPayloadLoader implements PayloadLoader {

    /**
     * Field id of the first score field config cast to short, or -1 when the list is empty.
     */
    public final short scoreField;

    /**
     * SearchContextHolder must already hold a context for the current search when this runs.
     */
    public RawPayloadLoader() {
        List<ScoreFieldConfig> scoreFieldConfigList = SearchContextHolder.getContext().getIndexConfig().getScoreFieldConfigs();
        if (scoreFieldConfigList.isEmpty()) {
            scoreField = -1;
        } else {
            scoreField = (short) scoreFieldConfigList.get(0).getField();
        }
    }

    @Override
    public long getPayload(IndexReader docInfo) {
        // This check comes before the null check, so a null docInfo yields 0 instead of an
        // exception when no score field is configured.
        if (scoreField == -1) {
            return 0;
        }
        if (docInfo == null) {
            String msg = String.format("payloadLoader [%s] failed, docInfo is null", "RawPayloadLoader");
            throw new InternalSearchException(msg, 25);
        }
        return docInfo.getFieldOffset(scoreField);
    }
}
