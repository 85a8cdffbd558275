/*
 * Closes any shared database, then opens a new one in a fresh temp folder and returns it together
 * with its file.
 */
package com.zaltetor.huibrain2.data

import java.io.File
import java.nio.file.Files

/** A fresh on-disk database in its own temp folder, opened the way the program opens it. */
internal fun freshDb(): Pair<AppDatabase, File> {
    AppDatabase.closeAndClear()
    val file = File(Files.createTempDirectory("hb-db").toFile(), AppDatabase.DB_FILE_NAME)
    return AppDatabase.openDesktop(file) to file
}
