package com.zaltetor.huibrain2.desktopapp.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.HelpOutline
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.unit.dp

// 首页图标，图片取自 icons/ 目录。

/** 数据安全图标 */
internal val dataSafetyIcon: @Composable () -> Unit = {
    HbIcon("icons/data_safety.png", 26.dp)
}

/** 齿轮（⚙） */
internal val settingsIcon: @Composable () -> Unit = {
    HbIcon("icons/settings.png", 26.dp)
}

/** 问号，按正文色着色 */
internal val helpOutlineIcon: @Composable () -> Unit = {
    Image(
        Icons.Outlined.HelpOutline,
        contentDescription = null,
        modifier = Modifier.size(26.dp),
        colorFilter = ColorFilter.tint(HbColors.text),
    )
}

/** 关于 */
internal val aboutIcon: @Composable () -> Unit = {
    HbIcon("icons/about.png", 26.dp)
}
