/*
 * Clears the global session-expiry callback when the composition effect that registered it is
 * disposed.
 */
package com.zaltetor.huibrain2.desktopapp

import androidx.compose.runtime.DisposableEffectResult
import com.zaltetor.huibrain2.model.AuthGate

/** 退出组合时摘掉会话过期回调。 */
internal class SessionExpiryDisposable : DisposableEffectResult {
    override fun dispose() { AuthGate.onSessionExpired = null }
}
