package com.zaltetor.huibrain2.desktopapp.ui

import com.zaltetor.huibrain2.desktopapp.DesktopAppLock

// Keeps only the digits of an entered passcode, at most six.
private fun digits6(v: String) = v.filter { it in '0'..'9' }.take(6)

// Message to show for a lock check result; null when nothing is to be shown.
fun checkMessage(r: DesktopAppLock.Check): String? = when (r) {
    DesktopAppLock.Check.Wrong -> "解锁密码不对，请重新输入。"
    is DesktopAppLock.Check.Warn -> "解锁密码不对。再错 %d 次，将清除这台设备上的小慧资料。".format(r.left)
    DesktopAppLock.Check.Wait -> "输错次数过多，请 1 分钟后再试。"
    // Wipe shows no message, same as Ok, so a null result alone cannot tell the two apart.
    DesktopAppLock.Check.Wipe -> null
    DesktopAppLock.Check.Ok -> null
}
