/*
 * Implements MemoryFeedbackDao by preparing and binding SQLite statements itself on connections
 * borrowed from the RoomDatabase. Every call runs inside performSuspending. The three reads ask
 * for a read-only connection without a transaction. insert and deleteByTurnId ask for a writable
 * connection inside a transaction. The reads share one pattern: bind the arguments, look up column
 * positions by name, then step through the rows, building a MemoryFeedback for each in the query's
 * order. The insert adapter is built once in init and reused by every insert.
 */
package com.zaltetor.huibrain2.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress(names = ["Deprecation", "REDUNDANT_PROJECTION", "RedundantVisibilityModifier"])
public class MemoryFeedbackDao_Impl(
  __db: RoomDatabase,
) : MemoryFeedbackDao {
  private val __db: RoomDatabase

  /**
   * Holds the INSERT statement text and the mapping from each MemoryFeedback property to its
   * positional placeholder.
   */
  private val __insertAdapterOfMemoryFeedback: EntityInsertAdapter<MemoryFeedback>
  init {
    this.__db = __db
    this.__insertAdapterOfMemoryFeedback = object : EntityInsertAdapter<MemoryFeedback>() {
      // nullif(?, 0) turns an id of 0 into NULL, so SQLite picks a fresh key. For example,
      // MemoryFeedback(factId = "f", action = "a") keeps its default id 0 and gets a new key. A
      // nonzero id is stored as given, and OR ABORT makes a clash with an existing id fail the
      // insert with an error.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `memory_feedback` (`id`,`factId`,`action`,`sourceEventId`,`detailJson`,`turnId`,`createdAt`) VALUES (nullif(?, 0),?,?,?,?,?,?)"

      // Placeholders are 1-based and follow the column list above. The three nullable properties
      // bind SQL NULL when absent, never an empty string or 0.
      protected override fun bind(statement: SQLiteStatement, entity: MemoryFeedback) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.factId)
        statement.bindText(3, entity.action)
        val _tmpSourceEventId: Long? = entity.sourceEventId
        if (_tmpSourceEventId == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, _tmpSourceEventId)
        }
        val _tmpDetailJson: String? = entity.detailJson
        if (_tmpDetailJson == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpDetailJson)
        }
        val _tmpTurnId: String? = entity.turnId
        if (_tmpTurnId == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpTurnId)
        }
        statement.bindLong(7, entity.createdAt)
      }
    }
  }

  /**
   * The flags ask for a writable connection inside a transaction. insertAndReturnId returns the
   * rowid of the new row, which is the id column because that column is the integer primary key.
   */
  public override suspend fun insert(feedback: MemoryFeedback): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfMemoryFeedback.insertAndReturnId(_connection, feedback)
    _result
  }

  public override suspend fun getByFact(factId: String): List<MemoryFeedback> {
    val _sql: String = "SELECT * FROM memory_feedback WHERE factId = ? ORDER BY createdAt ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, factId)
        // Columns are found by name in the SELECT * result, so the mapping does not depend on the
        // table's column order. A missing column throws before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfFactId: Int = getColumnIndexOrThrow(_stmt, "factId")
        val _columnIndexOfAction: Int = getColumnIndexOrThrow(_stmt, "action")
        val _columnIndexOfSourceEventId: Int = getColumnIndexOrThrow(_stmt, "sourceEventId")
        val _columnIndexOfDetailJson: Int = getColumnIndexOrThrow(_stmt, "detailJson")
        val _columnIndexOfTurnId: Int = getColumnIndexOrThrow(_stmt, "turnId")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<MemoryFeedback> = mutableListOf()
        // step() returns false once the rows run out. When nothing matches, the caller gets an
        // empty list, not null.
        while (_stmt.step()) {
          val _item: MemoryFeedback
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpFactId: String
          _tmpFactId = _stmt.getText(_columnIndexOfFactId)
          val _tmpAction: String
          _tmpAction = _stmt.getText(_columnIndexOfAction)
          // Each nullable column is tested with isNull before it is read, so a stored NULL becomes
          // Kotlin null instead of a typed value.
          val _tmpSourceEventId: Long?
          if (_stmt.isNull(_columnIndexOfSourceEventId)) {
            _tmpSourceEventId = null
          } else {
            _tmpSourceEventId = _stmt.getLong(_columnIndexOfSourceEventId)
          }
          val _tmpDetailJson: String?
          if (_stmt.isNull(_columnIndexOfDetailJson)) {
            _tmpDetailJson = null
          } else {
            _tmpDetailJson = _stmt.getText(_columnIndexOfDetailJson)
          }
          val _tmpTurnId: String?
          if (_stmt.isNull(_columnIndexOfTurnId)) {
            _tmpTurnId = null
          } else {
            _tmpTurnId = _stmt.getText(_columnIndexOfTurnId)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          // The arguments are positional in the declaration order of MemoryFeedback, so reordering
          // its properties means changing this call to match.
          _item = MemoryFeedback(_tmpId,_tmpFactId,_tmpAction,_tmpSourceEventId,_tmpDetailJson,_tmpTurnId,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getRecent(limit: Int): List<MemoryFeedback> {
    // With 12 rows and a limit of 5, this returns the 5 largest createdAt values, newest first. A
    // limit of 0 yields an empty list, and in SQLite a negative LIMIT removes the cap. Rows with
    // equal createdAt come back in no guaranteed order.
    val _sql: String = "SELECT * FROM memory_feedback ORDER BY createdAt DESC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // LIMIT takes an integer, so the Int is widened to Long for binding.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfFactId: Int = getColumnIndexOrThrow(_stmt, "factId")
        val _columnIndexOfAction: Int = getColumnIndexOrThrow(_stmt, "action")
        val _columnIndexOfSourceEventId: Int = getColumnIndexOrThrow(_stmt, "sourceEventId")
        val _columnIndexOfDetailJson: Int = getColumnIndexOrThrow(_stmt, "detailJson")
        val _columnIndexOfTurnId: Int = getColumnIndexOrThrow(_stmt, "turnId")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<MemoryFeedback> = mutableListOf()
        while (_stmt.step()) {
          val _item: MemoryFeedback
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpFactId: String
          _tmpFactId = _stmt.getText(_columnIndexOfFactId)
          val _tmpAction: String
          _tmpAction = _stmt.getText(_columnIndexOfAction)
          val _tmpSourceEventId: Long?
          if (_stmt.isNull(_columnIndexOfSourceEventId)) {
            _tmpSourceEventId = null
          } else {
            _tmpSourceEventId = _stmt.getLong(_columnIndexOfSourceEventId)
          }
          val _tmpDetailJson: String?
          if (_stmt.isNull(_columnIndexOfDetailJson)) {
            _tmpDetailJson = null
          } else {
            _tmpDetailJson = _stmt.getText(_columnIndexOfDetailJson)
          }
          val _tmpTurnId: String?
          if (_stmt.isNull(_columnIndexOfTurnId)) {
            _tmpTurnId = null
          } else {
            _tmpTurnId = _stmt.getText(_columnIndexOfTurnId)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = MemoryFeedback(_tmpId,_tmpFactId,_tmpAction,_tmpSourceEventId,_tmpDetailJson,_tmpTurnId,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getByAction(action: String, limit: Int): List<MemoryFeedback> {
    // Unlike getRecent, action filters the rows before ORDER BY and LIMIT apply. An action with no
    // rows gives an empty list.
    val _sql: String = "SELECT * FROM memory_feedback WHERE action = ? ORDER BY createdAt DESC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, action)
        // Placeholders count left to right, so action is 1 and limit is 2. Swapping them would
        // compare action against the number.
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfFactId: Int = getColumnIndexOrThrow(_stmt, "factId")
        val _columnIndexOfAction: Int = getColumnIndexOrThrow(_stmt, "action")
        val _columnIndexOfSourceEventId: Int = getColumnIndexOrThrow(_stmt, "sourceEventId")
        val _columnIndexOfDetailJson: Int = getColumnIndexOrThrow(_stmt, "detailJson")
        val _columnIndexOfTurnId: Int = getColumnIndexOrThrow(_stmt, "turnId")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<MemoryFeedback> = mutableListOf()
        while (_stmt.step()) {
          val _item: MemoryFeedback
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpFactId: String
          _tmpFactId = _stmt.getText(_columnIndexOfFactId)
          val _tmpAction: String
          _tmpAction = _stmt.getText(_columnIndexOfAction)
          val _tmpSourceEventId: Long?
          if (_stmt.isNull(_columnIndexOfSourceEventId)) {
            _tmpSourceEventId = null
          } else {
            _tmpSourceEventId = _stmt.getLong(_columnIndexOfSourceEventId)
          }
          val _tmpDetailJson: String?
          if (_stmt.isNull(_columnIndexOfDetailJson)) {
            _tmpDetailJson = null
          } else {
            _tmpDetailJson = _stmt.getText(_columnIndexOfDetailJson)
          }
          val _tmpTurnId: String?
          if (_stmt.isNull(_columnIndexOfTurnId)) {
            _tmpTurnId = null
          } else {
            _tmpTurnId = _stmt.getText(_columnIndexOfTurnId)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          // The same mapping as the other two reads. A change to the columns of MemoryFeedback
          // must be repeated in all three.
          _item = MemoryFeedback(_tmpId,_tmpFactId,_tmpAction,_tmpSourceEventId,_tmpDetailJson,_tmpTurnId,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Runs on a writable connection in a transaction. The number of deleted rows is not returned, so
   * deleting a turnId with no rows completes silently.
   */
  public override suspend fun deleteByTurnId(turnId: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM memory_feedback WHERE turnId = ?"
    // use closes the statement after its single step, even when the step throws.
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, turnId)
      // One step runs the whole DELETE. There is no result row to read.
      _stmt.step()
    }
  }

  public companion object {
    /**
     * No type converters are needed, because every property is stored directly as an integer or
     * text column.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
