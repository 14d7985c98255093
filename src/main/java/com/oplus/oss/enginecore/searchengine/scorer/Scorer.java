/*
 * Scoring contract: single-document score, merged score of two items, final score from features,
 * and weights.
 */
package com.oplus.oss.enginecore.searchengine.scorer;

import com.oplus.oss.enginecore.searchengine.collector.DocFeature;
import com.oplus.oss.enginecore.searchengine.mergeengine.ScoreState;

public interface Scorer {

    <T> double scoreSingleDoc(T doc);

    <T> double scoreDuringMerge(T docA, T docB);

    double scoreFinal(DocFeature docInfo);

    void setWeight(ScoreState weight);

}
