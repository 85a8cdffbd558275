/*
 * Text sizes in sp, grouped by screen area; each tracking value is 0sp, and both line heights sit
 * 7sp above their font sizes (16→23, 15→22).
 */
package com.zaltetor.huibrain2.desktopapp.ui

import androidx.compose.ui.unit.sp

/**
 * 字号。
 */
object HbText {
    val chat = 16.sp
    val chatLine = 23.sp        // 聊天正文行高
    val chatTrack = 0.sp

    val input = 16.sp
    val inputTrack = 0.sp

    val phase = 16.sp
    val phaseTrack = 0.sp
    val phaseSmall = 14.sp

    val panelTitle = 20.sp
    val panelItem = 16.sp
    val bottom = 16.sp
    val bottomTrack = 0.sp

    val fileName = 15.sp
    val fileSize = 12.sp
    val chatResult = 15.sp
    val chatResultLine = 22.sp
    val time = 12.sp
}
