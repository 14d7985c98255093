// Stand-in for the AI unit SDK's embedding result (com.oplus.aiunit.aiembedding.EmbeddingResult):
// one dense vector and one sparse weight map per input text, in input order.
package com.oplus.aiunit.aiembedding;

import android.util.SparseArray;

public class EmbeddingResult {
    private final float[][] mEmbeddingArray;
    private final SparseArray<Float>[] mSparseWeights;

    public EmbeddingResult(float[][] embeddingArray, SparseArray<Float>[] sparseWeights) {
        mEmbeddingArray = embeddingArray;
        mSparseWeights = sparseWeights;
    }

    public float[][] getEmbeddingArray() {
        return mEmbeddingArray;
    }

    public SparseArray<Float>[] getSparseWeights() {
        return mSparseWeights;
    }
}
