package com.zaltetor.huibrain2.desktopapp.ui

import androidx.compose.ui.unit.sp

/**
 * 字号。
 */
object HbText {
    val Chat = 16.sp
    val ChatLine = 23.sp        // 聊天正文行高
    val ChatTrack = 0.sp

    val Input = 16.sp
    val InputTrack = 0.sp

    val Phase = 16.sp
    val PhaseTrack = 0.sp
    val PhaseSmall = 14.sp

    val PanelTitle = 20.sp
    val PanelItem = 16.sp
    val Bottom = 16.sp
    val BottomTrack = 0.sp

    val FileName = 15.sp
    val FileSize = 12.sp
    val ChatResult = 15.sp
    /**
     * 22sp over 15sp text is about 1.47 line spacing, close to chat's 23 over 16.
     */
    val ChatResultLine = 22.sp
    val Time = 12.sp
}
