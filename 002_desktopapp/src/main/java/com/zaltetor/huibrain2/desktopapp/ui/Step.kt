package com.zaltetor.huibrain2.desktopapp.ui

/** 登录分步：登录 / 注册 / 忘记密码 */
private enum class Step { LOGIN, REGISTER, FORGOT }
