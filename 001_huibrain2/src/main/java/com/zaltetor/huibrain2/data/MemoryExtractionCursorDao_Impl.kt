/*
 * Implements the progress-row DAO over a RoomDatabase with hand-bound SQL statements. upsert,
 * markSuccess and markFailure run through performSuspending as non-read-only work inside a
 * transaction. get runs read-only without a transaction. Each query method prepares its statement
 * inside the connection block and closes it in a finally, so a failing bind or step still releases
 * it. upsert goes through one insert adapter that init builds once.
 */
package com.zaltetor.huibrain2.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST")
public class MemoryExtractionCursorDao_Impl(
  __db: RoomDatabase,
) : MemoryExtractionCursorDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfMemoryExtractionCursor: EntityInsertAdapter<MemoryExtractionCursor>
  init {
    this.__db = __db
    // The adapter is built once and reused by every upsert. INSERT OR REPLACE means an existing
    // row with the same id is replaced whole, so every column, including the failure count, takes
    // the passed object's value.
    this.__insertAdapterOfMemoryExtractionCursor = object : EntityInsertAdapter<MemoryExtractionCursor>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `memory_extractions` (`id`,`lastSuccessCursor`,`lastSuccessAt`,`consecutiveFailures`,`lastFailureReason`,`updatedAt`) VALUES (?,?,?,?,?,?)"

      // Binds in the same order as the six placeholders in createQuery. The nullable lastSuccessAt
      // and lastFailureReason are bound as SQL NULL when absent; for example, a fresh default row
      // binds NULL at positions 3 and 5.
      protected override fun bind(statement: SQLiteStatement, entity: MemoryExtractionCursor) {
        statement.bindText(1, entity.id)
        statement.bindLong(2, entity.lastSuccessCursor)
        val _tmpLastSuccessAt: Long? = entity.lastSuccessAt
        if (_tmpLastSuccessAt == null) {
          statement.bindNull(3)
        } else {
          statement.bindLong(3, _tmpLastSuccessAt)
        }
        statement.bindLong(4, entity.consecutiveFailures.toLong())
        val _tmpLastFailureReason: String? = entity.lastFailureReason
        if (_tmpLastFailureReason == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpLastFailureReason)
        }
        statement.bindLong(6, entity.updatedAt)
      }
    }
  }

  public override suspend fun upsert(cursor: MemoryExtractionCursor): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfMemoryExtractionCursor.insert(_connection, cursor)
  }

  /**
   * Column positions are looked up by name, so the result does not depend on the column order of
   * SELECT *. A missing column throws before any row is read.
   */
  public override suspend fun get(id: String): MemoryExtractionCursor? {
    val _sql: String = "SELECT * FROM memory_extractions WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfLastSuccessCursor: Int = getColumnIndexOrThrow(_stmt, "lastSuccessCursor")
        val _columnIndexOfLastSuccessAt: Int = getColumnIndexOrThrow(_stmt, "lastSuccessAt")
        val _columnIndexOfConsecutiveFailures: Int = getColumnIndexOrThrow(_stmt, "consecutiveFailures")
        val _columnIndexOfLastFailureReason: Int = getColumnIndexOrThrow(_stmt, "lastFailureReason")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MemoryExtractionCursor?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpLastSuccessCursor: Long
          _tmpLastSuccessCursor = _stmt.getLong(_columnIndexOfLastSuccessCursor)
          val _tmpLastSuccessAt: Long?
          if (_stmt.isNull(_columnIndexOfLastSuccessAt)) {
            _tmpLastSuccessAt = null
          } else {
            _tmpLastSuccessAt = _stmt.getLong(_columnIndexOfLastSuccessAt)
          }
          val _tmpConsecutiveFailures: Int
          // The column is read as a 64-bit integer and narrowed to Int.
          _tmpConsecutiveFailures = _stmt.getLong(_columnIndexOfConsecutiveFailures).toInt()
          val _tmpLastFailureReason: String?
          if (_stmt.isNull(_columnIndexOfLastFailureReason)) {
            _tmpLastFailureReason = null
          } else {
            _tmpLastFailureReason = _stmt.getText(_columnIndexOfLastFailureReason)
          }
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result = MemoryExtractionCursor(
            id = _tmpId,
            lastSuccessCursor = _tmpLastSuccessCursor,
            lastSuccessAt = _tmpLastSuccessAt,
            consecutiveFailures = _tmpConsecutiveFailures,
            lastFailureReason = _tmpLastFailureReason,
            updatedAt = _tmpUpdatedAt,
          )
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun markSuccess(
    cursor: Long,
    now: Long,
    id: String,
  ) {
    // now is bound twice, to lastSuccessAt and to updatedAt, so both carry the same instant.
    val _sql: String = "UPDATE memory_extractions SET lastSuccessCursor = ?, lastSuccessAt = ?, consecutiveFailures = 0, lastFailureReason = NULL, updatedAt = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, cursor)
        _argIndex = 2
        _stmt.bindLong(_argIndex, now)
        _argIndex = 3
        _stmt.bindLong(_argIndex, now)
        _argIndex = 4
        _stmt.bindText(_argIndex, id)
        // The number of changed rows is not returned, so an update that matches no id passes
        // silently.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun markFailure(
    reason: String,
    now: Long,
    id: String,
  ) {
    // The increment is done in SQL from the stored value, so the caller needs no prior read. For
    // example, a count of 2 becomes 3 and the old reason is overwritten.
    val _sql: String = "UPDATE memory_extractions SET consecutiveFailures = consecutiveFailures + 1, lastFailureReason = ?, updatedAt = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, reason)
        _argIndex = 2
        _stmt.bindLong(_argIndex, now)
        _argIndex = 3
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * No type converters are needed because every column maps to a Long, Int or String.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
