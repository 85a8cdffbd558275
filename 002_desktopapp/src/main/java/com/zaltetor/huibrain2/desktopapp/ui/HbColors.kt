/*
 * Holds the app's fixed colour palette as shared Compose Color constants, so screens read colours
 * from one place rather than repeating hex literals.
 */
package com.zaltetor.huibrain2.desktopapp.ui

import androidx.compose.ui.graphics.Color

object HbColors {
    val page = Color(0xFFFFFFFF)
    val text = Color(0xFF1A1A2E)
    val textSub = Color(0xFF6B6B6B)
    val hint = Color(0xFF9A9A9A)
    val userBubble = Color(0xFFE4E4E4)
    val divider = Color(0xFFE2E2E2)
    val inputFill = Color(0xFFFFFBFC)
    val inputBorder = Color(0xFFECE6E8)
    val selected = Color(0xFF93B8F2)
    /**
     * Literals are 0xAARRGGBB; the 0x66 alpha makes this black about 40% opaque (102/255), while
     * the other entries use 0xFF and are fully opaque.
     */
    val scrim = Color(0x66000000)
    val toggleTrack = Color(0xFFF1F1F1)
    val toggleOn = Color(0xFFFFFFFF)
    val badge = Color(0xFF1A1A2E)
    val brainBlue = Color(0xFF3B82C4)
    val brainMagenta = Color(0xFFC24E9B)
    val brainReady = Color(0xFF85B7EB)
    val resultFill = Color(0xFFF3F5F8)
    val resultText = Color(0xFF484858)
    val resultLine = Color(0xFFC8CCD2)
    val chipOff = Color(0xFFB0B0B0)
    val chipRowBg = Color(0xFFF2F7FC)
    val tableLine = Color(0xFFD5DBE3)
    val tableHead = Color(0xFFF3F5F8)
    val error = Color(0xFFD64545)
}
