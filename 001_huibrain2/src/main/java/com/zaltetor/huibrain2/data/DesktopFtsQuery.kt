/*
 * Fetches docid values that match a full-text query in a named table, blocking on a Room reader
 * connection until every row is read.
 */
package com.zaltetor.huibrain2.data

import androidx.room.useReaderConnection
import com.zaltetor.huibrain2.core.platform.FtsQuery
import kotlinx.coroutines.runBlocking

/** Desktop [FtsQuery] running FTS MATCH queries through Room reader connections. */
class DesktopFtsQuery(private val db: AppDatabase) : FtsQuery {
    override fun matchDocIds(table: String, match: String, limit: Int): List<Long> {
        val sql = "SELECT docid FROM $table WHERE `text` MATCH ? LIMIT ?"
        // runBlocking bridges this non-suspending method to Room's suspending connection API.
        return runBlocking {
            db.useReaderConnection { conn ->
                conn.usePrepared(sql) { st ->
                    st.bindText(1, match)
                    st.bindLong(2, limit.toLong())
                    val ids = ArrayList<Long>()
                    // Column 0 is docid, and stepping stops after the last row.
                    while (st.step()) ids.add(st.getLong(0))
                    ids
                }
            }
        }
    }
}
