package com.zaltetor.huibrain2.desktopapp.ui

import com.zaltetor.huibrain2.model.AuthResult
import kotlinx.coroutines.coroutineScope

/**
 * 在协程作用域里跑一次登录请求，返回其结果。
 */
internal suspend fun runAuthWork(work: suspend () -> AuthResult): AuthResult = coroutineScope { work() }
