package com.zaltetor.huibrain2.core.platform

/** 栅格化共享规则：与平台库无关的数值规则沉淀于此，平台图像实现仅承载机制。 */
object RasterRules {
    /** vision 送审 JPEG 长边上限。 */
    const val VISION_MAX_EDGE = 1500

    /** sent 图 JPEG 长边上限。 */
    const val SENT_MAX_EDGE = 1600

    /** 缩略图长边上限。 */
    const val THUMBNAIL_MAX_EDGE = 192

    /** JPEG 质量。 */
    const val JPEG_QUALITY = 85

    /** PDF 页渲染的目标长边区间。 */
    const val PDF_RENDER_MIN_EDGE = 1500
    const val PDF_RENDER_MAX_EDGE = 3000

    /** PDF 渲染像素倍率：长边 ∉[1500,3000] → 夹到 1500/3000；∈[1500,3000] → 1:1；长边非正 → 1。 */
    fun pdfScaleFor(width: Int, height: Int): Float {
        val longEdge = maxOf(width, height)
        // Guards the division for empty or invalid page sizes.
        if (longEdge <= 0) return 1f
        return when {
            // A 1000×600 page gives 1.5, and a 6000×4000 page gives 0.5.
            longEdge < PDF_RENDER_MIN_EDGE -> PDF_RENDER_MIN_EDGE / longEdge.toFloat()
            longEdge > PDF_RENDER_MAX_EDGE -> PDF_RENDER_MAX_EDGE / longEdge.toFloat()
            else -> 1f
        }
    }
}
