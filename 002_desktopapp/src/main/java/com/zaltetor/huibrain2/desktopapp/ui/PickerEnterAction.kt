/*
 * Each row gets its own handler object holding the graph, row and close callback, and each call
 * enters first and closes the picker afterwards.
 */
package com.zaltetor.huibrain2.desktopapp.ui

import com.zaltetor.huibrain2.desktopapp.AppGraph

// 点哪个项目进哪个：进入（进不去就说一声），然后关掉挑选框。
internal class PickerEnterAction : () -> Unit {
    private val g: AppGraph
    private val r: ProjectRow
    private val onClose: () -> Unit

    constructor(g: AppGraph, r: ProjectRow, onClose: () -> Unit) {
        this.g = g
        this.r = r
        this.onClose = onClose
    }

    override fun invoke() {
        enterOrTell(g, r.p)
        onClose()
    }
}
