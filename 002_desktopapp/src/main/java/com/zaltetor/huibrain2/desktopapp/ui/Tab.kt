package com.zaltetor.huibrain2.desktopapp.ui

/** 标识 tab：手机号 / 邮箱 */
private enum class Tab { PHONE, EMAIL }
