package com.zaltetor.huibrain2.desktopapp.ui

import androidx.compose.ui.graphics.Color

object HbColors {
    /**
     * Values are ARGB: the first byte is alpha, and 0xFF means fully opaque.
     */
    val Page = Color(0xFFFFFFFF)
    val Text = Color(0xFF1A1A2E)
    val TextSub = Color(0xFF6B6B6B)
    val Hint = Color(0xFF9A9A9A)
    val UserBubble = Color(0xFFE4E4E4)
    val Divider = Color(0xFFE2E2E2)
    val InputFill = Color(0xFFFFFBFC)
    val InputBorder = Color(0xFFECE6E8)
    val Selected = Color(0xFF93B8F2)
    /**
     * Alpha byte 0x66 is 102 of 255, so this black is about 40% opaque and content behind stays
     * visible.
     */
    val Scrim = Color(0x66000000)
    val ToggleTrack = Color(0xFFF1F1F1)
    val ToggleOn = Color(0xFFFFFFFF)
    val Badge = Color(0xFF1A1A2E)
    val BrainBlue = Color(0xFF3B82C4)
    val BrainMagenta = Color(0xFFC24E9B)
    val BrainReady = Color(0xFF85B7EB)
    val ResultFill = Color(0xFFF3F5F8)
    val ResultText = Color(0xFF484858)
    val ResultLine = Color(0xFFC8CCD2)
    val ChipOff = Color(0xFFB0B0B0)
    val ChipRowBg = Color(0xFFF2F7FC)
    val TableLine = Color(0xFFD5DBE3)
    val TableHead = Color(0xFFF3F5F8)
    val Error = Color(0xFFD64545)
}
