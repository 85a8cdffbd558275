package com.zaltetor.huibrain2.desktopapp.ui

import androidx.compose.ui.graphics.ImageBitmap

/** 下单后渲染二维码图。 */
suspend fun renderOrderQr(code: String): ImageBitmap? = renderQr(code, 480)
