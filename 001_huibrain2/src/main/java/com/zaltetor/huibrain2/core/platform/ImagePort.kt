package com.zaltetor.huibrain2.core.platform

import com.zaltetor.huibrain2.ui.ChartSpec

/**
 * 平台相关的图像处理封装。
 * 公共代码只经它处理图片 bytes，不出现平台图像类型。
 */
interface ImagePort {
    /** 图片像素 (宽, 高)。 */
    fun bounds(bytes: ByteArray): Pair<Int, Int>

    /** 按 rgbHex 颜色为图片着色；像素换色封装于此，不出平台图像类型。 */
    fun tint(src: ByteArray, rgbHex: String): ByteArray?

    /** 按像素框裁原图：x/y 为左上角，w/h 为宽高。 */
    fun crop(src: ByteArray, x: Int, y: Int, w: Int, h: Int): ByteArray?

    /** 图表离屏渲染为 PNG bytes。narrow=true → 窄变体。 */
    fun chartPng(spec: ChartSpec, narrow: Boolean): ByteArray?

    /**
     * 按目标显示宽 widthPt（pt）渲染图表 PNG：宽度小于 700pt 时用窄变体。
     */
    fun chartPngNatural(spec: ChartSpec, widthPt: Float): ByteArray? = chartPng(spec, narrow = widthPt < 700f)
}
