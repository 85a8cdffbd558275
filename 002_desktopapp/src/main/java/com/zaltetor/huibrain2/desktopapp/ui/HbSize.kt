/*
 * Layout constants: plain Int window minimums, plus dp sizes for panels, chat column, input height
 * and corner radius.
 */
package com.zaltetor.huibrain2.desktopapp.ui

import androidx.compose.ui.unit.dp

object HbSize {
    const val MIN_W = 1280
    const val MIN_H = 720

    val leftPanel = 427.dp
    val rightPanel = 449.dp
    val chatColumn = 975.dp
    val inputHeight = 62.dp
    val corner = 10.dp
}
