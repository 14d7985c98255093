package com.oplus.oss.enginecore.indexengine.field

import android.util.SparseArray
import com.oplus.oss.enginecore.base.FieldIdHolder

/**
 * vector and sparseWeights start null unless passed, and stay settable afterwards.
 */
class ChunkVectorField(
    field: Short,
    val chunkId: Int,
    val vectorText: String,
    val docLevel: Boolean,
    var vector: FloatArray? = null,
    var sparseWeights: SparseArray<Float>? = null
) : FieldIdHolder(field)
