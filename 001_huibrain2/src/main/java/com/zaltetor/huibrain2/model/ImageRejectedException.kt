package com.zaltetor.huibrain2.model

/**
 * 图片内容审核拒绝异常，[reason] 携带拒绝原因。
 */
class ImageRejectedException(val reason: String = "") : Exception("图片内容审核未通过")
