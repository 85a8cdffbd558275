package com.zaltetor.huibrain2.desktopapp.ui

/**
 * 桌面端的功能区：
 *
 *  - [SETTINGS] 设置
 *  - [FEED] 消息流
 *  - [MEMORY] 记忆
 *  - [KNOWLEDGE] 知识库
 *  - [MIGRATE] 导入数据
 *  - [PAY] 付费
 *  - [LOG] 日志
 *  - [ACCOUNT] 我的账号
 *  - [LOGOUT] 退出登录
 *  - [PROJECTS] 项目
 */
enum class SettingsPage { SETTINGS, FEED, MEMORY, KNOWLEDGE, MIGRATE, PAY, LOG, ACCOUNT, LOGOUT, PROJECTS }
