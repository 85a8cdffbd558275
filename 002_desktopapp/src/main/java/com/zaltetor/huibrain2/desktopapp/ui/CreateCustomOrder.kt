package com.zaltetor.huibrain2.desktopapp.ui

import com.zaltetor.huibrain2.desktopapp.AppGraph
import com.zaltetor.huibrain2.model.AuthResult
import com.zaltetor.huibrain2.model.PayApi

/** 自定义金额建单。 */
suspend fun createCustomOrder(g: AppGraph, fen: Int): AuthResult = PayApi.create(g.secrets, "CUSTOM", fen)
