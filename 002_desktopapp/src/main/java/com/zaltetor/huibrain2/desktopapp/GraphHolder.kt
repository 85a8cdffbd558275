package com.zaltetor.huibrain2.desktopapp

/** 数据库会话容器：持有当前图，替换数据库期间置空。 */
internal class GraphHolder { var graph: AppGraph? = null }
