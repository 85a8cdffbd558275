/*
 * Converts embedding vectors to and from their stored byte form and scores two vectors by cosine
 * similarity.
 */
package com.zaltetor.huibrain2.data

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sqrt

/** 向量列（vectorBlob）的编码：float32 小端序逐个排列；空 BLOB 表示该行已处理但无向量。 */
object VectorCodec {
    fun encode(vector: FloatArray): ByteArray {
        // Four bytes per float: a 3-element vector encodes to 12 bytes.
        val buf = ByteBuffer.allocate(vector.size * 4).order(ByteOrder.LITTLE_ENDIAN)
        for (v in vector) buf.putFloat(v)
        return buf.array()
    }

    /** 空或长度不是 4 的倍数时返回 null。 */
    fun decode(blob: ByteArray): FloatArray? {
        if (blob.isEmpty() || blob.size % 4 != 0) return null
        val buf = ByteBuffer.wrap(blob).order(ByteOrder.LITTLE_ENDIAN)
        return FloatArray(blob.size / 4) { buf.getFloat() }
    }

    /** 长度不同或有零向量时为 0。 */
    fun cosineSimilarity(a: FloatArray, b: FloatArray): Float {
        // Two empty arrays also give 0.
        if (a.size != b.size || a.isEmpty()) return 0f
        var dot = 0.0
        var na = 0.0
        var nb = 0.0
        for (i in a.indices) {
            dot += a[i] * b[i]
            na += a[i] * a[i]
            nb += b[i] * b[i]
        }
        if (na == 0.0 || nb == 0.0) return 0f
        // Example: a=(1,0) and b=(1,1) give 1/(1·√2) ≈ 0.707; opposite vectors give −1.
        return (dot / (sqrt(na) * sqrt(nb))).toFloat()
    }
}
