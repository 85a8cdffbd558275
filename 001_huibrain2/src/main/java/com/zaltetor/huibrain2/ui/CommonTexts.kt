/*
 * Holds one shared UI label constant, the cancel text.
 */
package com.zaltetor.huibrain2.ui

/** 各处共用的小文案。 */
object CommonTexts {
    const val CANCEL = "取消"
}
