package com.zaltetor.huibrain2.desktopapp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 应用锁设置区：说明文字、开关行（点击开启或关闭），开启时再显示“修改解锁密码”入口。
 */
@Composable
private fun AppLockSection(
    on: MutableState<Boolean>,
    disabling: MutableState<Boolean>,
    setting: MutableState<Boolean>,
    changing: MutableState<Boolean>,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        BasicText(
            "开启后，电脑锁屏、休眠、关机之后再次进入小慧，须输入解锁密码；" +
                "手机上点了输入框下方的\u201c锁定退出\u201d，下次进入小慧须用解锁密码或指纹解锁。" +
                "锁屏期间，正在进行的对话和投喂不受影响。" +
                "解锁密码连续输错 10 次，这台设备上的小慧资料都将被清除。",
            style = TextStyle(fontSize = 16.sp, color = HbColors.text, lineHeight = 26.sp),
        )
        // With spacedBy(8.dp), this spacer gives 8 + 8 + 8 = 24dp between the text and the row.
        Spacer(Modifier.height(8.dp))
        // Tapping anywhere on the row never writes on.value; it only raises disabling or setting,
        // so the switch keeps showing the current state.
        Row(
            Modifier
                .fillMaxWidth()
                .clickable {
                    // 已开启时点击进入关闭流程，否则进入设置密码流程
                    if (on.value) disabling.value = true else setting.value = true
                }
                .padding(horizontal = 8.dp, vertical = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) takes the leftover width, pushing the switch to the right end.
            HbText("开启应用锁", size = 18.sp, modifier = Modifier.weight(1f))
            // The switch only displays on.value; taps reach it through the row's clickable.
            LockSwitch(on.value)
        }
        // The divider and the change-password entry appear only while the lock is on.
        if (on.value) {
            Box(Modifier.fillMaxWidth().height(1.dp).background(HbColors.divider))
            EntryRow(null, "修改解锁密码") { changing.value = true }
        }
    }
}
