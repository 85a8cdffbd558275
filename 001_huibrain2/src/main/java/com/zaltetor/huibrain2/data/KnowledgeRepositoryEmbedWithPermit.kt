package com.zaltetor.huibrain2.data

import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/** 在信号量许可下算一条文本的向量。 */
internal suspend fun KnowledgeRepository.embedWithPermit(limiter: Semaphore, text: String): FloatArray? =
    limiter.withPermit { embedOrNull(text) }
