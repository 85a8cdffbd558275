/*
 * Routes a logged-in account by the owner decision. SAME and ADOPT unlock the app and show the
 * main screen, while CONFLICT only raises the conflict flag and leaves the screen unchanged.
 */
package com.zaltetor.huibrain2.desktopapp

import androidx.compose.runtime.MutableState
import com.zaltetor.huibrain2.desktop.DesktopPaths
import com.zaltetor.huibrain2.security.DesktopSecretBox
import com.zaltetor.huibrain2.ui.DataOwnerRules

/** 校验当前登录账号与数据归属；一致或可接管则进主界面，冲突则置 ownerConflict。 */
internal suspend fun checkOwnerAndEnter(
    paths: DesktopPaths,
    secrets: DesktopSecretBox,
    appLock: DesktopAppLock,
    screen: MutableState<Screen>,
    ownerConflict: MutableState<Boolean>,
) {
    when (OwnerGate.decide(paths, secrets)) {
        DataOwnerRules.Decision.SAME -> { appLock.onLoggedIn(); screen.value = Screen.MAIN }
        // adopt runs first, so if it throws, the app lock and the screen stay untouched.
        DataOwnerRules.Decision.ADOPT -> { OwnerGate.adopt(secrets); appLock.onLoggedIn(); screen.value = Screen.MAIN }
        DataOwnerRules.Decision.CONFLICT -> ownerConflict.value = true
    }
}
