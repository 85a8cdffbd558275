package com.zaltetor.huibrain2.desktopapp.ui

import androidx.compose.ui.unit.dp

object HbSize {
    /**
     * Plain Ints, not dp like the panel sizes; 1280 by 720 is 16:9.
     */
    const val MIN_W = 1280
    const val MIN_H = 720

    val LeftPanel = 427.dp
    val RightPanel = 449.dp
    val ChatColumn = 975.dp
    val InputHeight = 62.dp
    val Corner = 10.dp
}
