package com.zaltetor.huibrain2.desktopapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Asks before wiping another account's local data. While busy, both buttons are disabled, so the
 * wipe cannot start twice or be cancelled midway.
 */
@Composable private fun OwnerConflictAskContent(onCancel: () -> Unit, busy: Boolean, onWipe: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(22.dp)) {
        // The message tells the user that a second login is needed after clearing.
        BasicText(
            "这台电脑上存有另一个账号的小慧资料（聊天记录、记忆、知识库和项目资料等）。" +
                "继续登录，这些资料将被全部清除，无法恢复。如需保留，请取消，改用原账号登录。清除后请再登录一次。",
            style = TextStyle(color = HbColors.text, fontSize = 17.sp, lineHeight = 26.sp),
        )
        // Right-aligned: cancel first, then the destructive action after a 12 dp gap.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
            HbButton(text = "取消", onClick = onCancel, primary = false, enabled = !busy)
            Spacer(Modifier.width(12.dp))
            HbButton(text = "清除并继续", onClick = onWipe, enabled = !busy)
        }
    }
}

/**
 * These input helpers store the raw text as given; digit filtering happens only in codeRowInput.
 */
private fun authScreenCodeInput(codeDelegate: MutableState<String>, it: String) { codeDelegate.value = it }

private fun authScreenEmailInput(emailDelegate: MutableState<String>, it: String) { emailDelegate.value = it }

private fun authScreenPasswordInput(pwdDelegate: MutableState<String>, it: String) { pwdDelegate.value = it }

private fun authScreenConfirmInput(confirmDelegate: MutableState<String>, it: String) { confirmDelegate.value = it }

private fun authScreenCodeInput2(codeDelegate: MutableState<String>, it: String) { codeDelegate.value = it }

// Keeps only digits and at most six of them.
private fun codeRowInput(onCode: (String) -> Unit, v: String) { onCode(v.filter { Character.isDigit(it) }.take(6)) }

/**
 * Reading .value during composition makes the caller recompose when the flag changes.
 */
private fun loginFieldReveal(revealDelegate: MutableState<Boolean>): Boolean = revealDelegate.value

private fun loginFieldSetReveal(revealDelegate: MutableState<Boolean>, reveal: Boolean) { revealDelegate.value = reveal }

private fun breathingBrainAlpha(alphaDelegate: State<Float>): Float = alphaDelegate.value
