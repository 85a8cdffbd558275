package com.zaltetor.huibrain2.ui

import com.zaltetor.huibrain2.core.platform.AssetSource
import com.zaltetor.huibrain2.core.platform.ImagePort
import java.io.File

/**
 * 挂起入口：参数原样转交 [PptBuilder.buildBlocking]，返回生成的文件。
 */
internal suspend fun buildSuspending(
    assets: AssetSource,
    raster: ImagePort,
    exportDir: File,
    markdown: String,
    charts: List<ChartSpec>,
    pptImages: List<Pair<String, String>>,
    cardImages: Map<Pair<Int, Int>, String>,
    fileName: String,
    chartFresh: Int,
    version: Int,
    ownImagePaths: Set<String>,
): File? = PptBuilder.buildBlocking(
    assets, raster, exportDir, markdown, charts, pptImages, cardImages,
    fileName, chartFresh, version, ownImagePaths,
)
