/*
 * Decides whether local data belongs to the signed-in account, and records that ownership. decide
 * runs on the IO dispatcher and counts data as present when the app database has rows or the
 * project store lists folders, then passes owner, account and that flag to DataOwnerRules.decide.
 * adopt compares keys before it writes the new owner.
 */
package com.zaltetor.huibrain2.desktopapp

import com.zaltetor.huibrain2.data.AppDatabase
import com.zaltetor.huibrain2.data.DataOwnerProbe
import com.zaltetor.huibrain2.data.openDesktop
import com.zaltetor.huibrain2.desktop.DesktopPaths
import com.zaltetor.huibrain2.security.DesktopSecretBox
import com.zaltetor.huibrain2.ui.DataOwnerRules
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 判定本地数据归属。
 *
 * - [decide] 纯读：只判断，不写归属。
 * - [adopt] 把归属交给当前登录的账号。
 *
 * 换账号时先比较归属：归属变了就清掉应用锁。
 *
 * 这里打开的是应用自己的库（[DesktopPaths.dbFile]）。
 *
 * [projectHome] 默认指向 [ProjectStore.defaultParent]，但本身就是参数，可以替换。
 */
object OwnerGate {
    suspend fun decide(
        paths: DesktopPaths,
        secrets: DesktopSecretBox,
        projectHome: java.io.File = ProjectStore.defaultParent(),
    ): DataOwnerRules.Decision = withContext(Dispatchers.IO) {
        val database = AppDatabase.openDesktop(paths.dbFile)
        // The || short-circuits, so the project folders are listed only when the database reports
        // no rows.
        val hasData = DataOwnerProbe.hasRows(database) ||
            ProjectStore(stateDir = paths.root, home = projectHome).folders().isNotEmpty()
        DataOwnerRules.decide(
            owner = secrets.dataOwner,
            account = secrets.accountEmail,
            hasData = hasData,
        )
    }

    fun adopt(secrets: DesktopSecretBox) {
        // Without a signed-in account, nothing changes.
        val signedIn = secrets.accountEmail ?: return
        val recorded = DataOwnerRules.key(secrets.dataOwner)
        // Values with equal keys count as the same owner; with no recorded key, the lock is kept.
        if (recorded != null && recorded != DataOwnerRules.key(signedIn)) {
            // Purge previous-owner secrets before publishing the new owner.
            secrets.clearAppLock()
        }
        secrets.setDataOwner(signedIn)
    }
}
