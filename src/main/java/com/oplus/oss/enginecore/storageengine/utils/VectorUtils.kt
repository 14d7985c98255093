/*
 * Provides vector math and byte encodings for float vectors and sparse weight maps.
 * cosineSimilarity calls dotProduct three times: once for the numerator and once for each squared
 * norm. floatsToBytes and bytesToFloats convert float arrays to and from little-endian 4-byte
 * values. serializeWeights and deserializeWeights convert a SparseArray<Float> to and from an
 * object stream holding a count followed by key/value pairs. The native library loads when the
 * companion is first initialized, so any companion call needs it present.
 */
package com.oplus.oss.enginecore.storageengine.utils

import android.util.SparseArray
import com.oplus.oss.common.utils.DmpLog
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Objects
import kotlin.math.sqrt

class VectorUtils {

    companion object {
        // Native library backing cosineSimilarityNativeNeon
        init {
            System.loadLibrary("vector_utils")
        }

        fun cosineSimilarity(x: FloatArray, y: FloatArray): Float {
            if (x.size != y.size) {
                throw IllegalArgumentException("Vectors lengths must be equal")
            }
            val dotProduct = dotProduct(x, y)
            val normX = dotProduct(x, x)
            val normY = dotProduct(y, y)
            // Guards the division below; an all-zero vector such as [0,0] would otherwise divide
            // by zero.
            if (normX == 0f || normY == 0f) {
                throw IllegalArgumentException("Vectors cannot have zero norm")
            }
            // Example: x=y=[3,4] gives dot 25 and norms 25 each, so sqrt(25)*sqrt(25)=25 and the
            // result is 1.
            val dotSqrt = sqrt(normX.toDouble())
            val generalDotSqrt = sqrt(normY.toDouble())
            val allDot = (dotSqrt * generalDotSqrt).toFloat()
            return dotProduct / allDot
        }

        fun dotProduct(vec1: FloatArray, vec2: FloatArray): Float {
            var sum = 0f
            Objects.requireNonNull(vec1)
            Objects.requireNonNull(vec2)
            if (vec1.size != vec2.size) {
                throw IllegalArgumentException("Vectors lengths must be equal")
            }
            for (i in vec1.indices) {
                sum += vec1[i] * vec2[i]
            }
            return sum
        }

        fun floatsToBytes(floats: FloatArray): ByteArray {
            // Each float takes 4 bytes, so 3 floats need a 12-byte buffer.
            val buffer = ByteBuffer.allocate(floats.size * 4)
            buffer.order(ByteOrder.LITTLE_ENDIAN)
            buffer.asFloatBuffer().put(floats)
            return buffer.array()
        }

        fun bytesToFloats(bytes: ByteArray): FloatArray {
            val buffer = ByteBuffer.wrap(bytes)
            buffer.order(ByteOrder.LITTLE_ENDIAN)
            val longBuffer = buffer.asFloatBuffer()
            // Integer division drops a partial trailing float; for example, 10 bytes yield 2
            // floats and the last 2 bytes are ignored.
            val array = FloatArray(bytes.size / 4)
            longBuffer[array]
            return array
        }

        fun serializeWeights(map: SparseArray<Float>): ByteArray {
            val byteArrayOutputStream = ByteArrayOutputStream()
            ObjectOutputStream(byteArrayOutputStream).use { oos ->
                oos.writeInt(map.size())
                for (i in 0 until map.size()) {
                    val key = map.keyAt(i)
                    val value = map.valueAt(i)
                    oos.writeInt(key)
                    oos.writeFloat(value)
                }
                oos.flush()
            }
            return byteArrayOutputStream.toByteArray()
        }

        fun deserializeWeights(byteArray: ByteArray): SparseArray<Float> {
            // Any read failure, such as truncated bytes, is logged and returns an empty map, which
            // callers cannot tell apart from an empty input.
            try {
                val byteArrayInputStream = ByteArrayInputStream(byteArray)
                ObjectInputStream(byteArrayInputStream).use { ois ->
                    val size = ois.readInt()
                    val sparseArray = SparseArray<Float>(size)
                    for (i in 0 until size) {
                        val key = ois.readInt()
                        val value = ois.readFloat()
                        sparseArray[key] = value
                    }
                    return sparseArray
                }
            } catch (e: Exception) {
                DmpLog.error("TraceUtil", "array to map error " + e.message)
                return SparseArray()
            }
        }

        @JvmStatic
        fun computeWeightSimilarity(query: SparseArray<Float>?, data: SparseArray<Float>?): Float {
            var result = 0f
            if (query == null || data == null) {
                DmpLog.report("TraceUtil", "computeWeightSimilarity: query:$query, data$data some is null")
                return result
            }
            // Only keys present in both maps add to the sum. For example, query {1:0.5, 2:2} and
            // data {2:3, 7:1} give 2*3=6.
            for (k in 0 until query.size()) {
                val key = query.keyAt(k)
                val queryWeight = query.valueAt(k)
                val dataWeight = data[key]
                if (dataWeight == null || queryWeight == null) {
                    continue
                }
                result += dataWeight * queryWeight
            }
            return result
        }

        /**
         * Implemented in the native library loaded above; the second vector arrives as bytes, with
         * its length passed separately as dim.
         */
        external fun cosineSimilarityNativeNeon(x: FloatArray, y: ByteArray, dim: Int): Float
    }
}
