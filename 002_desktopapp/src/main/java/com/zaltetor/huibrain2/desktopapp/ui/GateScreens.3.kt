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
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Draws the phone and email tab row and reports the picked tab.
@Composable
private fun LoginTabs(tab: Tab, main: Color, sub: Color, onPick: (Tab) -> Unit) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(28.dp, Alignment.CenterHorizontally), verticalAlignment = Alignment.Top) {
        // List order sets the left-to-right tab order.
        listOf(Tab.PHONE to "手机号登录", Tab.EMAIL to "邮箱登录").forEach { (t, label) ->
            val on = tab == t
            // clickable comes before padding, so the 4.dp vertical padding is part of the tap
            // area.
            Column(Modifier.clickable { onPick(t) }.padding(horizontal = 0.dp, vertical = 4.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                HbText(label, 17.sp, color = if (on) main else sub, weight = if (on) FontWeight.Bold else FontWeight.Normal)
                Spacer(Modifier.height(6.dp))
                // The underline is always laid out and only made transparent when the tab is not
                // picked, so both tabs keep the same height and the row does not shift on
                // switching.
                Box(Modifier.width(36.dp).height(2.dp).background(if (on) hex("#F5A623") else Color.Transparent))
            }
        }
    }
}
