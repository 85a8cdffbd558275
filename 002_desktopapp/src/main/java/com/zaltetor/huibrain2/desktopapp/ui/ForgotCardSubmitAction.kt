package com.zaltetor.huibrain2.desktopapp.ui

import androidx.compose.runtime.MutableState
import com.zaltetor.huibrain2.security.DesktopSecretBox
import kotlinx.coroutines.CoroutineScope

/** 提交校验。 */
internal fun forgotCardSubmitAction(
    scope: CoroutineScope, busy: MutableState<Boolean>, onVerified: () -> Unit, isPhone: Boolean,
    secrets: DesktopSecretBox, value: MutableState<String>, notice: MutableState<String?>,
) = { com.zaltetor.huibrain2.desktopapp.ui.forgotCardSubmit(scope, busy, onVerified, isPhone, secrets, value, notice) }
