package com.zaltetor.huibrain2.desktopapp.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Single-line input row with a hint; password fields get an eye icon that toggles visibility.
@Composable
fun LoginField(
    value: String,
    onChange: (String) -> Unit,
    hint: String,
    modifier: Modifier = Modifier.fillMaxWidth(),
    password: Boolean = false,
    fieldModifier: Modifier = Modifier,
) {
    // Reveal is local to this field and starts hidden.
    var reveal by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(12.dp)
    Row(
        modifier = modifier
            .height(50.dp)
            .background(Color.White.copy(alpha = 0.06f), shape)
            .border(1.dp, hex("#7A8BA0", 0.45f), shape)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 lets the input take all width left over, so the eye icon keeps its 20dp size at
        // the row's end.
        Box(Modifier.weight(1f)) {
            // The hint is drawn first in the same Box, so the text field overlays it, and it shows
            // only while the value is empty, acting as a placeholder.
            if (value.isEmpty()) HbText(hint, 15.sp, color = hex("#7A8BA0"))
            // Masking applies only to password fields while reveal is off. It changes the display
            // only, so onChange still receives the plain text.
            BasicTextField(
                value = value,
                onValueChange = onChange,
                singleLine = true,
                textStyle = TextStyle(color = hex("#E8EEF5"), fontSize = 15.sp),
                cursorBrush = SolidColor(hex("#4FC3F7")),
                visualTransformation = if (password && !reveal) PasswordVisualTransformation()
                                       else VisualTransformation.None,
                modifier = Modifier.fillMaxWidth().then(fieldModifier),
            )
        }
        // Tapping the eye flips reveal, and the icon turns brighter while the text is shown.
        if (password) {
            Image(
                resourceVector("ic_eye.xml"), null, Modifier.padding(start = 8.dp).size(20.dp).clickable { reveal = !reveal },
                colorFilter = ColorFilter.tint(if (reveal) hex("#E8EEF5") else hex("#7A8BA0"))
            )
        }
    }
}
