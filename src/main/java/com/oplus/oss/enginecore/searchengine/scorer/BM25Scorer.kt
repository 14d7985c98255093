/*
 * Scores chunk hits with a BM25-style formula, and as a sorter orders combined documents by
 * ascending score. scoreSingleDoc computes one chunk's score from the query terms and the shared
 * ScoreState given to setWeight. scoreDuringMerge sums two such scores, and scoreFinal scales a
 * document's weight by the share of query terms its payloads matched. Both setWeight and a
 * non-null terms list must be in place before scoring, since each is dereferenced with !!.
 */
package com.oplus.oss.enginecore.searchengine.scorer

import com.oplus.oss.enginecore.searchengine.SearchContextHolder
import com.oplus.oss.enginecore.searchengine.collector.CombineDocInfo
import com.oplus.oss.enginecore.searchengine.collector.DocFeature
import com.oplus.oss.enginecore.searchengine.mergeengine.ScoreState
import com.oplus.oss.enginecore.searchengine.sorter.ISorter
import com.oplus.oss.enginecore.searchengine.utils.RatioUtils
import com.search.queryparser.textparser.QueryTermInfo
import java.util.Comparator
import kotlin.math.exp
import kotlin.math.log

class BM25Scorer(
    var terms: List<QueryTermInfo>? = null
) : Scorer, ISorter {
    private var weight: ScoreState? = null

    override val comparator: Comparator<CombineDocInfo>
        get() = Comparator.comparingDouble { b -> b.score }

    override fun <T> scoreDuringMerge(l: T, r: T): Double {
        val f1 = l as ScoreChunkInfo
        val f2 = r as ScoreChunkInfo

        var l = f1.getDefaultValue()
        var r = f2.getDefaultValue()

        // A default of -1.0 marks a chunk with no precomputed value, so it is scored here instead.
        if (l == -1.0) {
            l = scoreSingleDoc(f1)
        }
        if (r == -1.0) {
            r = scoreSingleDoc(f2)
        }

        return l + r
    }

    override fun scoreFinal(info: DocFeature): Double {
        return info.weight * RatioUtils.divide(info.payloadCount, terms!!.size)
    }

    override fun <T> scoreSingleDoc(info: T): Double {
        val info = info as ScoreChunkInfo
        if (info.getDefaultValue() == -1.0) {
            val termIndex = info.getTermId()
            val chunkCount = info.getRank()
            // resolveFieldId throws unless the chunk's id range holds at most one hit term, so it
            // also guards the term lookup below.
            info.resolveFieldId(terms!!)
            val termInfo = terms!![termIndex]
            val freq = termInfo.getFreq()

            // TF calculation on the query term frequency
            val tf = (TF_K1 + 1) * freq / (freq + TF_K1)

            // statistic scaling - sqrt mapping for rank
            val scaledChunkCount = RatioUtils.sqrt(chunkCount)

            // IDF
            val idf = weight!!.getIdf(termIndex)

            // doc length
            val dl = info.getIndex()

            // custom weight of the term type
            val customWeight = RatioUtils.getTermRatio(
                SearchContextHolder.getContext().syntaxRequest.getIndex()!!,
                termInfo.getmTermType()
            )

            val totalDocs = weight!!.totalDocs
            val avgLength = weight!!.avgLength
            // Inverts idf = 1 + ln((totalDocs + 1) / (df + 1)) to recover the document frequency
            // df, which the next line turns into a base-2 log IDF. There, the 0.1 offsets keep the
            // log argument positive even when df is 0 or equals totalDocs.
            val df = (totalDocs + 1) / exp(idf - 1) - 1
            val idfValue = log((totalDocs - df + 0.1) / (df + 0.1 + 1e-10), 2.0)

            // BM25 calculation
            val bm25 = (chunkCount + 1) * BM_K1 * idfValue * tf /
                    (chunkCount + (dl * BM_B / avgLength + (1 - BM_B)) * BM_K1)
            // The query-side tf is one when freq is 1, since 2.2 * 1 / 2.2 = 1, and it rises
            // toward 2.2 as freq grows; it enters both bm25 and this product. With dl equal to
            // avgLength, the bm25 denominator reduces to chunkCount + 1.5.
            return tf * bm25 * customWeight
        }
        return info.getDefaultValue()
    }

    override fun setWeight(weight: ScoreState) {
        this.weight = weight
    }

    companion object {
        private const val TF_K1 = 1.2
        private const val BM_K1 = 1.5
        private const val BM_B = 0.25
    }
}
