package com.zaltetor.huibrain2.desktopapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Body of the dialog that suggests turning on the app lock: title,
// explanation text, and a row with the two choice buttons.
@Composable
internal fun SuggestLockDialogContent(
    onNotNow: () -> Unit,
    onEnable: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(18.dp)) {
        HbText("建议开启应用锁", fontSize = 19.sp, weight = FontWeight.Bold)
        // A 26sp line height on 16sp text spaces out the wrapped paragraph.
        BasicText(
            "与许多 App 把数据存在云端不同，在小慧上，您的聊天记录、记忆、知识库和项目资料都存在本地。如不设置应用锁，一旦设备遗失或被他人获得，您的以上数据很容易被泄露。设置应用锁后，电脑锁屏、休眠或关机之后，再次进入小慧须输入解锁密码进行解锁，以最大限度保护您的隐私及数据安全。",
            style = TextStyle(color = HbColors.text, fontSize = 16.sp, lineHeight = 26.sp),
        )
        // Arrangement.End packs the buttons against the right edge, and Row keeps call order, so
        // the secondary "not now" button sits left of the primary one.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
            HbButton("暂不开启", onNotNow, primary = false)
            // The only gap between the buttons; without it they would touch.
            Spacer(Modifier.width(12.dp))
            HbButton("现在开启", onEnable)
        }
    }
}
