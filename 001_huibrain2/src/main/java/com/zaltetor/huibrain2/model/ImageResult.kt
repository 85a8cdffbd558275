/*
 * Carries generated image bytes and optional usage, comparing images by content rather than by
 * array identity.
 */
package com.zaltetor.huibrain2.model

import java.util.Arrays

data class ImageResult(
    val imageBytes: ByteArray,
    val usage: TokenUsage? = null,
) {
    // 按字节内容比较图片数据
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ImageResult) return false
        return Arrays.equals(imageBytes, other.imageBytes) && usage == other.usage
    }

    /**
     * Matches equals, so equal byte contents and usage give equal hashes.
     */
    override fun hashCode(): Int =
        31 * Arrays.hashCode(imageBytes) + (usage?.hashCode() ?: 0)
}
