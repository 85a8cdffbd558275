/*
 * Checks that finished chat turns can be searched. Two turns are saved through TurnRepository, and
 * ChatVectorJob.runOnce embeds them with the test gateway. ChatSearchRepository then searches them
 * by vector and by full text. The vector job must run before the search, or the vector channel has
 * nothing to match.
 */
package com.zaltetor.huibrain2.data

import com.zaltetor.huibrain2.TestServer
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class ChatSearchJobTest {
    @Test
    fun pastTurnsAreFoundByMeaningAndByWords() = runBlocking {
        val (db, _) = freshDb()
        val turns = TurnRepository(db, DesktopTxRunner(db))
        val t1 = turns.startUserTurn("周末想去杭州西湖骑自行车")
        assertTrue(turns.completeTurnWithReply(t1, "周末想去杭州西湖骑自行车", "西湖边有环湖骑行道。"))
        val t2 = turns.startUserTurn("帮我算一下房贷利息")
        assertTrue(turns.completeTurnWithReply(t2, "帮我算一下房贷利息", "请告诉我贷款金额。"))
        assertEquals(JobResult.SUCCESS, ChatVectorJob.runOnce(db, TestServer.gateway))

        val out = ChatSearchRepository(db, TestServer.gateway, DesktopFtsQuery(db)).search("西湖骑行")
        assertTrue(out.vectorChannelOk && out.ftsChannelOk)
        assertEquals(t1, out.hits.first().event.turnId)
        // No hit from the unrelated second turn may score above the top hit.
        assertTrue(out.hits.none { it.event.turnId == t2 && it.score > out.hits.first().score })
        AppDatabase.closeAndClear()
    }
}
