package com.zaltetor.huibrain2.core.platform

/**
 * 上传流里的「源」引用，由各平台实现。
 */
interface SourceRef
