package com.oplus.oss.enginecore.indexengine.field

import android.util.SparseArray
import com.oplus.oss.enginecore.base.FieldIdHolder

/**
 * mVector and sparseWeights start null unless passed, and stay settable afterwards.
 */
class ChunkVectorField(
    field: Short,
    val mChunkId: Int,
    val mVectorText: String,
    val mDocLevel: Boolean,
    var mVector: FloatArray? = null,
    var sparseWeights: SparseArray<Float>? = null
) : FieldIdHolder(field)
