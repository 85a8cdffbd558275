package com.zaltetor.huibrain2.desktopapp.ui

import com.zaltetor.huibrain2.desktopapp.AppGraph
import com.zaltetor.huibrain2.model.AuthResult
import com.zaltetor.huibrain2.model.PayApi

/** 查询余额。 */
suspend fun fetchBalance(g: AppGraph): AuthResult = PayApi.balance(g.secrets)
