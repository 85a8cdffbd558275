package com.zaltetor.huibrain2.desktop

import androidx.room.Transactor
import androidx.room.immediateTransaction
import androidx.sqlite.SQLiteConnection
import com.zaltetor.huibrain2.desktop.DesktopAppendImport.Result

/** 在一个 immediate 事务里完成合并，中途失败则整体回滚。 */
internal suspend fun Transactor.importDone(src: SQLiteConnection, faultAfterRows: Int): Result.Done =
    immediateTransaction { mergeTables(src, faultAfterRows) }
