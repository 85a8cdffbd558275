/*
 * Implements MessageDao on Room's statement API for chat messages grouped by turnId. Each method
 * prepares one statement, binds by position, steps it and closes it in finally; reads run
 * read-only and writes run inside a transaction. getAllMessages is a Flow that Room re-queries
 * when the table changes. The draft updates touch only rows whose status is 'draft' and return how
 * many rows changed, so the caller can tell whether the row was still a draft. readMessages maps
 * rows back to Message.
 */
package com.zaltetor.huibrain2.`data`

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class MessageDao_Impl(
  __db: RoomDatabase,
) : MessageDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfMessage: EntityInsertAdapter<Message>
  init {
    this.__db = __db
    this.__insertAdapterOfMessage = object : EntityInsertAdapter<Message>() {
      // An id of 0 is turned into NULL so SQLite assigns the row id.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `messages` (`id`,`content`,`isUser`,`status`,`timestamp`,`turnId`,`attachmentNames`,`displayText`,`resentAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: Message) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.content)
        // isUser is stored as 1 or 0, matching the isUser = 1 filters in the draft queries.
        statement.bindLong(3, if (entity.isUser) 1L else 0L)
        statement.bindText(4, entity.status)
        statement.bindLong(5, entity.timestamp)
        statement.bindText(6, entity.turnId)
        val _tmpAttachmentNames: String? = entity.attachmentNames
        // Nullable text and long fields bind SQL NULL when absent, and readMessages maps NULL back
        // to null.
        if (_tmpAttachmentNames == null) statement.bindNull(7) else statement.bindText(7, _tmpAttachmentNames)
        val _tmpDisplayText: String? = entity.displayText
        if (_tmpDisplayText == null) statement.bindNull(8) else statement.bindText(8, _tmpDisplayText)
        val _tmpResentAt: Long? = entity.resentAt
        if (_tmpResentAt == null) statement.bindNull(9) else statement.bindLong(9, _tmpResentAt)
      }
    }
  }

  /**
   * Returns the rowid SQLite assigned to the inserted row.
   */
  public override suspend fun insert(message: Message): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfMessage.insertAndReturnId(_connection, message)
  }

  /**
   * Re-runs the query whenever the messages table changes.
   */
  public override fun getAllMessages(): Flow<List<Message>> {
    val _sql: String = "SELECT * FROM messages ORDER BY timestamp ASC"
    // The false argument runs the query outside a transaction; the table array names what Room
    // watches for invalidation.
    return createFlow(__db, false, arrayOf("messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        readMessages(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM messages"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // COUNT(*) always yields one row, so the 0 branch is only a fallback.
        if (_stmt.step()) _stmt.getLong(0).toInt() else 0
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getByTurnId(turnId: String): List<Message> {
    val _sql: String = "SELECT * FROM messages WHERE turnId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Every message with this turnId, in whatever order SQLite reads them, since the query has
        // no ORDER BY.
        _stmt.bindText(1, turnId)
        readMessages(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteByTurnId(turnId: String) {
    val _sql: String = "DELETE FROM messages WHERE turnId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Deletes all messages of the turn, whatever their isUser or status.
        _stmt.bindText(1, turnId)
        _stmt.step()
        Unit
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updateDraftContent(id: Long, content: String, finalize: Boolean): Int {
    // The finalize flag is bound as 1 or 0 into the CASE, so one statement replaces the content
    // and sets status to 'final' only when finalize is true. Example: id 5 is a draft;
    // finalize=false updates the content and returns 1; finalize=true then returns 1 and finalizes
    // it; any later call returns 0 because the WHERE needs 'draft'.
    val _sql: String = "UPDATE messages SET content = ?, status = CASE WHEN ? THEN 'final' ELSE status END WHERE id = ? AND status = 'draft'"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, content)
        _stmt.bindLong(2, if (finalize) 1L else 0L)
        _stmt.bindLong(3, id)
        _stmt.step()
        // Read on the same connection right after step, so the count belongs to this UPDATE.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getLatestUserDraft(): Message? {
    // Newest user draft by timestamp; null when no user message is still a draft.
    val _sql: String = "SELECT * FROM messages WHERE isUser = 1 AND status = 'draft' ORDER BY timestamp DESC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        readMessages(_stmt).firstOrNull()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun markResent(turnId: String, resentAt: Long): Int {
    // Stamps every user draft of the turn and leaves non-user and finalized messages alone; 0
    // means nothing matched.
    val _sql: String = "UPDATE messages SET resentAt = ? WHERE turnId = ? AND isUser = 1 AND status = 'draft'"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, resentAt)
        _stmt.bindText(2, turnId)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  // Reads every row of a `SELECT * FROM messages` statement; the @Ignore fields keep their
  // defaults.
  private fun readMessages(_stmt: SQLiteStatement): List<Message> {
    // Columns are looked up by name, so SELECT * column order does not matter; a missing column
    // throws.
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
    val _columnIndexOfIsUser: Int = getColumnIndexOrThrow(_stmt, "isUser")
    val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
    val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
    val _columnIndexOfTurnId: Int = getColumnIndexOrThrow(_stmt, "turnId")
    val _columnIndexOfAttachmentNames: Int = getColumnIndexOrThrow(_stmt, "attachmentNames")
    val _columnIndexOfDisplayText: Int = getColumnIndexOrThrow(_stmt, "displayText")
    val _columnIndexOfResentAt: Int = getColumnIndexOrThrow(_stmt, "resentAt")
    val _result: MutableList<Message> = mutableListOf()
    while (_stmt.step()) {
      val _tmpAttachmentNames: String? = if (_stmt.isNull(_columnIndexOfAttachmentNames)) null else _stmt.getText(_columnIndexOfAttachmentNames)
      val _tmpDisplayText: String? = if (_stmt.isNull(_columnIndexOfDisplayText)) null else _stmt.getText(_columnIndexOfDisplayText)
      val _tmpResentAt: Long? = if (_stmt.isNull(_columnIndexOfResentAt)) null else _stmt.getLong(_columnIndexOfResentAt)
      _result.add(Message(_stmt.getLong(_columnIndexOfId), _stmt.getText(_columnIndexOfContent), _stmt.getLong(_columnIndexOfIsUser).toInt() != 0, _stmt.getText(_columnIndexOfStatus), _stmt.getLong(_columnIndexOfTimestamp), _stmt.getText(_columnIndexOfTurnId), _tmpAttachmentNames, _tmpDisplayText, _tmpResentAt))
    }
    return _result
  }

  public companion object {
    /**
     * Empty: every column maps to a string, long or boolean, so no TypeConverter is required.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
