package com.oplus.oss.enginecore.storageengine.utils

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VectorUtilsTest {

    @Test
    fun nativeCosineOfAFloatVectorAndAStoredVector() {
        // the stored side is the little-endian bytes the index keeps; only the first dim values count
        val stored = VectorUtils.floatsToBytes(floatArrayOf(4f, 3f, 100f))
        val cosine = VectorUtils.cosineSimilarityNativeNeon(floatArrayOf(3f, 4f, -7f), stored, 2)
        assertEquals(0.96f, cosine, 1e-6f)
        assertEquals(VectorUtils.cosineSimilarity(floatArrayOf(3f, 4f), floatArrayOf(4f, 3f)), cosine, 1e-6f)
    }
}
