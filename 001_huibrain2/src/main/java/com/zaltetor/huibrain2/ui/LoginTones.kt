/*
 * Login page palette as hex colour strings, plus 0–1 alpha factors for the input background, input
 * line and focus glow.
 */
package com.zaltetor.huibrain2.ui

/** 登录页的配色与透明度。 */
object LoginTones {
    const val LOGIN_BG = "#0D1B2A"
    const val LOGIN_BG_DEEP = "#08131F"
    const val LOGIN_AMBER = "#F5A623"
    const val LOGIN_CYAN = "#4FC3F7"
    const val LOGIN_TEXT_MAIN = "#E8EEF5"
    const val LOGIN_TEXT_SUB = "#7A8BA0"
    const val LOGIN_INPUT_BG_ALPHA = 0.06f
    const val LOGIN_INPUT_LINE_ALPHA = 0.45f
    const val LOGIN_FOCUS_GLOW_ALPHA = 0.45f
}
