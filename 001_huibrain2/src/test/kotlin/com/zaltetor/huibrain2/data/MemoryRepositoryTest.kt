/*
 * Takes one remembered fact through MemoryRepository's life cycle: add, correct, reject and
 * forget. Each step must leave a feedback row under that fact's id. The steps act on the same
 * fact, so they must run in this order.
 */
package com.zaltetor.huibrain2.data

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class MemoryRepositoryTest {
    @Test
    fun addCorrectRejectForgetLeaveFactsAndFeedback() = runBlocking {
        val (db, _) = freshDb()
        val memory = MemoryRepository(db)
        // Blank input is refused and creates no fact.
        assertFalse(memory.addByUser("  "))
        assertTrue(memory.addByUser("我每天六点起床"))
        val fact = memory.getAllForManagement().single()
        assertEquals("对话记要", fact.predicate)

        assertTrue(memory.correct(fact.id, "我每天七点起床"))
        // After the correction, recall finds only the new wording.
        assertEquals("我每天七点起床", memory.recall(null, "七点起床").single().content)
        assertTrue(memory.reject(fact.id))
        assertEquals("REJECTED", db.profileFactDao().getById(fact.id)!!.status)
        assertTrue(memory.forget(fact.id))
        assertNull(db.profileFactDao().getById(fact.id))
        // Forgetting a fact that is already deleted returns false.
        assertFalse(memory.forget(fact.id))

        // Feedback rows outlive the deleted fact. They are sorted because only the set of actions
        // is checked, not their order.
        val actions = db.memoryFeedbackDao().getByFact(fact.id).map { it.action }.sorted()
        assertEquals(listOf("ADD", "CORRECT", "FORGET", "REJECT"), actions)
        AppDatabase.closeAndClear()
    }
}
