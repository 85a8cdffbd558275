/*
 * Builds a Merger from the source connection, this transaction scope and the fault threshold, then
 * returns whatever its run produces.
 */
package com.zaltetor.huibrain2.desktop

import androidx.room.TransactionScope
import androidx.sqlite.SQLiteConnection
import com.zaltetor.huibrain2.desktop.DesktopAppendImport.Merger
import com.zaltetor.huibrain2.desktop.DesktopAppendImport.Result

/** 在当前写事务内用事务连接跑整段合并。 */
internal suspend fun TransactionScope<Result.Done>.mergeTables(src: SQLiteConnection, faultAfterRows: Int): Result.Done {
    return Merger(src, this, faultAfterRows).run()
}
