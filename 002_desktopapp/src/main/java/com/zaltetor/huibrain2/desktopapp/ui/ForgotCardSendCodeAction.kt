package com.zaltetor.huibrain2.desktopapp.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.zaltetor.huibrain2.security.DesktopSecretBox
import kotlinx.coroutines.CoroutineScope

/** 申请重置码。 */
internal fun forgotCardSendCodeAction(
    scope: CoroutineScope, busy: MutableState<Boolean>, countdown: MutableIntState,
    secrets: DesktopSecretBox, notice: MutableState<String?>,
) = { com.zaltetor.huibrain2.desktopapp.ui.forgotCardSendCode(scope, busy, countdown, secrets, notice) }
