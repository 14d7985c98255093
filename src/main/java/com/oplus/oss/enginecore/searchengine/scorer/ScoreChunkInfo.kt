/*
 * Wraps one chunk's ranked value together with a byte range of hit-term bits, from which the query
 * term and its search field are resolved. Callers must set the bits through setIds or setIdRange
 * before getTermId or resolveFieldId, and rank or size reads need inner to be set.
 */
package com.oplus.oss.enginecore.searchengine.scorer

import com.oplus.oss.config.ChunkConfig
import com.oplus.oss.config.ConfigManager
import com.oplus.oss.config.IndexConfig
import com.oplus.oss.enginecore.base.RankedValue
import com.oplus.oss.enginecore.exception.InternalSearchException
import com.oplus.oss.enginecore.searchengine.SearchContextHolder
import com.oplus.oss.enginecore.searchengine.utils.HitTermBitUtils
import com.search.queryparser.textparser.QueryTermInfo

class ScoreChunkInfo : RankedValue {
    @JvmField
    var docId: Int = 0
    var inner: RankedValue? = null
    private var ids: ByteArray? = null
    private var offset: Int = 0
    private var length: Int = 0
    private var fieldId: Short = (-1).toShort()

    /**
     * Returning -1.0 when inner is missing is the marker BM25Scorer checks to decide that a chunk
     * still needs scoring.
     */
    override fun getDefaultValue(): Double = inner?.getDefaultValue() ?: -1.0

    override fun getRank(): Int = inner!!.getRank()

    override fun getIndex(): Int = docId

    override fun getSize(): Int = inner!!.getSize()

    fun resolveFieldId(termInfos: List<QueryTermInfo>): Short {
        // A null range, or a range with more than one hit row, raises an error with code 31.
        if (ids == null || HitTermBitUtils.countHitRows(ids!!, offset, length) > 1) {
            throw InternalSearchException("termID number is larger than one or is null", 31)
        }

        // The lookup runs only while fieldId is still -1, and its result is then kept. Without a
        // chunk config the result stays -1, so the lookup repeats on the next call.
        if (fieldId == (-1).toShort()) {
            val termIndex = HitTermBitUtils.findFirstSetBit(ids, offset, length)
            val info = SearchContextHolder.getContext()
            val fieldName = termInfos[termIndex].getField()
            val indexConfig: IndexConfig = info.indexConfig
            val chunkConfig: ChunkConfig? = ConfigManager.getInstance().getChunkconfig(indexConfig.getResourceID())
            var searchOnField: Short = -1
            if (chunkConfig != null) {
                searchOnField = chunkConfig.getSearchOnField(fieldName!!)
            }
            fieldId = searchOnField
        }
        return fieldId
    }

    fun getTermId() = HitTermBitUtils.findFirstSetBit(ids, offset, length)

    fun setIds(ids: ByteArray) {
        this.ids = ids
        this.offset = 0
        this.length = ids.size
    }

    fun setIdRange(ids: ByteArray?, offset: Int, length: Int) {
        this.ids = ids
        this.offset = offset
        this.length = length
    }
}
