/*
 * Produces, per source table, the SQL that creates an FTS4 index table and three triggers copying
 * the row's ftsText into it on insert, update and delete.
 */
package com.zaltetor.huibrain2.data

/**
 * 知识块与聊天记录的全文索引：FTS4 表（列 `text`，docid = 源行 id），由触发器随 `ftsText` 同步。
 * 触发器名不能以 room_fts_content_sync_ 开头（Room 迁移前会删掉那些）。
 */
object FtsSchema {
    val KNOWLEDGE: List<String> = statements("knowledge_chunks")
    val CHAT: List<String> = statements("chat_events")

    /**
     * Example: t="chat_events" yields chat_events_fts; setting ftsText to NULL deletes the row's
     * index entry without adding a new one.
     */
    private fun statements(t: String): List<String> = listOf(
        "CREATE VIRTUAL TABLE IF NOT EXISTS ${t}_fts USING fts4(text)",
        "CREATE TRIGGER IF NOT EXISTS ${t}_fts_ai AFTER INSERT ON $t WHEN new.ftsText IS NOT NULL " +
            "BEGIN INSERT INTO ${t}_fts(docid, text) VALUES (new.id, new.ftsText); END",
        "CREATE TRIGGER IF NOT EXISTS ${t}_fts_au AFTER UPDATE OF ftsText ON $t " +
            "BEGIN DELETE FROM ${t}_fts WHERE docid = old.id; " +
            "INSERT INTO ${t}_fts(docid, text) SELECT new.id, new.ftsText WHERE new.ftsText IS NOT NULL; END",
        "CREATE TRIGGER IF NOT EXISTS ${t}_fts_ad AFTER DELETE ON $t " +
            "BEGIN DELETE FROM ${t}_fts WHERE docid = old.id; END",
    )
}
