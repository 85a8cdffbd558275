/*
 * Resolves each file to a reference and opens it through the pipeline's source, so each result's
 * index matches its file's index.
 */
package com.zaltetor.huibrain2.data

import com.zaltetor.huibrain2.core.platform.SourceReader
import java.io.File

/**
 * 按 [files] 顺序逐个打开原文件，返回各自的 [SourceReader.PdfOpen] 句柄。
 */
internal class RunFilesOpened(
    private val files: List<File>,
    private val pipeline: FeedPipeline,
) {

    suspend operator fun invoke(): List<SourceReader.PdfOpen> {
        val opens = files.mapIndexed { _, f ->
            pipeline.source.pdfOpen(pipeline.refOf(f))
        }
        return opens
    }
}
