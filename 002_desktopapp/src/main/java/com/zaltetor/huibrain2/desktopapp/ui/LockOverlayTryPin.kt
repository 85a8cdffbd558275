package com.zaltetor.huibrain2.desktopapp.ui

import com.zaltetor.huibrain2.desktopapp.DesktopAppLock

/** 校验 PIN 码。 */
internal suspend fun lockOverlayTryPin(lock: DesktopAppLock, p: String): DesktopAppLock.Check = lock.check(p)
