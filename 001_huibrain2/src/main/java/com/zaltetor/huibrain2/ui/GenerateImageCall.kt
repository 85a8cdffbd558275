package com.zaltetor.huibrain2.ui

import com.zaltetor.huibrain2.model.ImageResult

/**
 * generate_image 能力：按提示词出图，尺寸取 ToolDesk 上的 [ToolDesk.pendingImageSize]。
 *
 * 返回结构化的 ImageResult，而不是 executor 的 String。
 */
internal class GenerateImageCall(
    private val desk: ToolDesk,
    private val prompt: String,
) {
    /** 调 gateway 出图 */
    suspend operator fun invoke(): ImageResult =
        desk.gateway.generateImage(prompt, desk.pendingImageSize)
}
