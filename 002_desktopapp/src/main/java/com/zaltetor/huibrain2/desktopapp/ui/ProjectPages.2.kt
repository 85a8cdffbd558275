package com.zaltetor.huibrain2.desktopapp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zaltetor.huibrain2.desktopapp.AppGraph
import kotlinx.coroutines.delay
import kotlin.collections.listOf

/** 项目选择弹窗（表格），min height 起步 */
@Composable
fun ProjectPicker(g: AppGraph, onClose: () -> Unit) {
    var rows by remember { mutableStateOf<List<Row3>?>(null) }
    // The loop is cancelled when the picker leaves composition.
    LaunchedEffect(Unit) {
        // 每 2 秒重新取一次项目列表
        while (true) {
            rows = loadRows(g); delay(2000)
        }
    }
    val current = g.currentProject
    // A click on the dimmed area outside the panel closes the picker, with no ripple shown.
    Box(Modifier.fillMaxSize().background(HbColors.scrim).clickable(indication = null, interactionSource = remember { MutableInteractionSource() }, onClick = onClose), contentAlignment = Alignment.BottomCenter) {
        // The empty click handler takes clicks inside the panel so they never reach the scrim
        // below and close the picker.
        Column(Modifier.padding(bottom = 64.dp).width(866.dp).heightIn(min = 300.dp, max = 460.dp).background(Color.White).clickable(indication = null, interactionSource = remember { MutableInteractionSource() }, onClick = {}).padding(horizontal = 50.dp, vertical = 18.dp)) {
            TableHeader(listOf("名称" to 380.dp, "修改日期" to 0.dp))
            // A local copy lets the delegated state smart-cast below.
            val list = rows
            when {
                // Null means the first load has not finished, so nothing is drawn yet, unlike an
                // empty list, which shows the hint.
                list == null -> {}
                list.isEmpty() -> BasicText("还没有项目，可以在左栏“项目管理”里新建，也可以直接对小慧说“开个新项目，叫某某”。", Modifier.padding(top = 30.dp), TextStyle(color = HbColors.textSub, fontSize = 17.sp, lineHeight = 26.sp))
                else -> LazyColumn(content = remember(list, current, g, onClose) {
                    {
                        projectPickerItems(list, g, onClose, current, this)
                    }
                })
            }
        }
    }
}
