package com.zaltetor.huibrain2.ui

/** 阶段状态：标签及是否激活 */
data class PhaseState(
    val label: String,
    val active: Boolean,
)
