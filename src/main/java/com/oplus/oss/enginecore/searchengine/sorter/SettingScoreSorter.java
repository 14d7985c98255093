package com.oplus.oss.enginecore.searchengine.sorter;

import com.oplus.oss.enginecore.searchengine.SearchContext;
import com.oplus.oss.enginecore.searchengine.collector.CombineDocInfo;
import com.oplus.oss.enginecore.searchengine.scorer.ContextScorer;
import com.oplus.oss.enginecore.searchengine.scorer.TfIdfScorer;

/**
 * A TF-IDF scorer whose final score is just the sum of the document's stored weights; newInstance
 * makes a fresh copy with the same field name and type.
 */
public class SettingScoreSorter extends TfIdfScorer implements ContextScorer {

    public SettingScoreSorter(String fieldName, String type) {
        super(fieldName, type);
    }

    @Override
    public TfIdfScorer newInstance() {
        return new SettingScoreSorter(mFieldName, mType);
    }

    @Override
    public double scoreFinal(CombineDocInfo info, SearchContext context) {
        // The context argument is not used.
        return info.sumWeights();
    }
}
