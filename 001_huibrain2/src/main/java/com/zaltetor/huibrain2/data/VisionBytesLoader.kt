/*
 * Gets one file's visual bytes by resolving the file to a reference and asking the pipeline's
 * source.
 */
package com.zaltetor.huibrain2.data

import java.io.File

/**
 * 取该文件的视觉 JPEG 字节（调用方切到 IO 线程执行），可能为 null。
 */
internal class VisionBytesLoader(
    private val pipeline: FeedPipeline,
    private val file: File,
) {

    suspend operator fun invoke(): ByteArray? {
        return pipeline.source.visionJpeg(pipeline.refOf(file))
    }
}
