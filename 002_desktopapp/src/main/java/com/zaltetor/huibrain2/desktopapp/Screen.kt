package com.zaltetor.huibrain2.desktopapp

/** 用户走到哪一屏了：CONSENT → 同意页；AUTH → 登录页；MAIN → 主界面。 */
enum class Screen { CONSENT, AUTH, MAIN }
