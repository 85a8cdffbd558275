package com.zaltetor.huibrain2.data

import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import androidx.sqlite.execSQL

import java.io.File

import kotlinx.coroutines.Dispatchers

// Desktop always treats the database as open.
fun RoomDatabase.isOpenCompat(): Boolean = true

/**
 * Desktop (JVM): a single on-disk instance. On first creation the knowledge and chat FTS tables
 * and their sync triggers are created through [RoomDatabase.Callback]. Returns the same instance.
 */
fun AppDatabase.Companion.openDesktop(dbFile: File): AppDatabase =
    INSTANCE ?: synchronized(this) {
        // Checked again under the lock so callers racing past the first check build only one
        // instance.
        INSTANCE ?: Room.databaseBuilder<AppDatabase>(name = dbFile.path)
            // Desktop uses the BundledSQLiteDriver.
            .setDriver(BundledSQLiteDriver())
            // Room queries run on the IO dispatcher.
            .setQueryCoroutineContext(Dispatchers.IO)
            // Create knowledge and chat FTS tables and sync triggers at first creation, using
            // the shared `FtsSchema` SQL.
            .addCallback(object : RoomDatabase.Callback() {
                // Runs only when the database file is first created; an existing file gets no FTS
                // tables or triggers from here.
                override fun onCreate(connection: SQLiteConnection) {
                    for (sql in FtsSchema.KNOWLEDGE) connection.execSQL(sql)
                    for (sql in FtsSchema.CHAT) connection.execSQL(sql)
                }
            })
            .build()
            .also { INSTANCE = it }
    }
