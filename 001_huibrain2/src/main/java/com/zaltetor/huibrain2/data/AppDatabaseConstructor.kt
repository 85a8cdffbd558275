package com.zaltetor.huibrain2.data

import androidx.room.RoomDatabaseConstructor

/** Room KMP entry point: builds the checked-in generated database class. */
internal object AppDatabaseConstructor : RoomDatabaseConstructor<AppDatabase> {
    override fun initialize(): AppDatabase = AppDatabase_Impl()
}
