package com.zaltetor.huibrain2.desktopapp.ui

/** 消息徽标类型。 */
internal enum class Mark { CHECK, ALERT }
