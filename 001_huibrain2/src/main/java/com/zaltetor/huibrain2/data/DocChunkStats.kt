package com.zaltetor.huibrain2.data

/** 文档分段概览(段数 + 缺向量段数,缺向量 > 0 表示嵌入尚未跑完) */
data class DocChunkStats(
    val docId: String,
    val chunkCount: Int,
    val missingVectorCount: Int,
)
