package com.zaltetor.huibrain2.ui

// 恒返回 null 的空函数。
private object NullResult : () -> Nothing? { override fun invoke(): Nothing? = null }
