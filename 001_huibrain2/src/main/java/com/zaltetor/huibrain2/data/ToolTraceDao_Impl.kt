/*
 * Reads and writes rows of the `tool_traces` SQLite table through Room on behalf of the
 * `ToolTraceDao` interface. Each method hands its work to `performSuspending` (or `createFlow` for
 * the observable count), prepares one statement on the connection it is given, binds the arguments
 * by position and steps through the rows. It then closes the statement in a `finally` block.
 * Full-row queries look up column positions by name and build a `ToolTrace` per row, while the two
 * length scans read fixed positions into the smaller `TraceLength` and `TraceLengths` results. The
 * database handle and the insert adapter are created once in `init` and shared by every later
 * call.
 */
package com.zaltetor.huibrain2.`data`

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Silences compiler warnings about unchecked casts and deprecated or soon-removed APIs in this
 * implementation; it has no effect at runtime.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
class ToolTraceDao_Impl(
  __db: RoomDatabase,
) : ToolTraceDao {
  /**
   * Database handle passed in at construction; every query and the insert go through it, and it
   * also owns the table-change tracking that drives `countByToolFlow`.
   */
  private val __db: RoomDatabase

  /**
   * Insert adapter built once in `init`, so each `insert` call reuses the same SQL text and
   * binding logic instead of recreating them.
   */
  private val __insertAdapterOfToolTrace: EntityInsertAdapter<ToolTrace>
  init {
    this.__db = __db
    this.__insertAdapterOfToolTrace = object : EntityInsertAdapter<ToolTrace>() {
      // An id of 0 is turned into NULL so SQLite assigns the row id.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `tool_traces` (`id`,`turnId`,`roundIndex`,`toolName`,`argumentsJson`,`resultSummary`,`resultStatus`,`startedAt`,`durationMs`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)"

      // Binds the entity's fields to the nine placeholders in the same order as the column list in
      // `createQuery`, using 1-based positions; reordering either side without the other would
      // silently store values in the wrong columns. `roundIndex` is an `Int` and is widened to
      // `Long` because SQLite integers are bound as 64-bit values.
      protected override fun bind(statement: SQLiteStatement, entity: ToolTrace) {
        statement.bindLong(index = 1, value = entity.id)
        statement.bindText(index = 2, value = entity.turnId)
        statement.bindLong(index = 3, value = entity.roundIndex.toLong())
        statement.bindText(index = 4, value = entity.toolName)
        statement.bindText(index = 5, value = entity.argumentsJson)
        statement.bindText(index = 6, value = entity.resultSummary)
        statement.bindText(index = 7, value = entity.resultStatus)
        statement.bindLong(index = 8, value = entity.startedAt)
        statement.bindLong(index = 9, value = entity.durationMs)
      }
    }
  }

  /**
   * Runs as a write (`isReadOnly` false) inside a transaction and returns the row id SQLite
   * reports for the new row. For example, a trace passed with id 0 gets a fresh id such as 17, and
   * the caller receives 17. Because the statement uses `INSERT OR ABORT`, a constraint conflict
   * such as reusing an existing nonzero id aborts the statement and surfaces as an exception
   * instead of overwriting the row.
   */
  override suspend fun insert(trace: ToolTrace): Long {
    val _result = performSuspending(__db, false, true) { _connection ->
      __insertAdapterOfToolTrace.insertAndReturnId(_connection, trace)
    }
    return _result
  }

  /**
   * Returns every trace recorded for one turn, ordered by `roundIndex` ascending, or an empty list
   * when the turn has none. The query runs read-only and outside an explicit transaction, and rows
   * sharing the same `roundIndex` come back in no guaranteed relative order.
   */
  public override suspend fun getByTurnId(turnId: String): List<ToolTrace> {
    val _sql: String = "SELECT * FROM tool_traces WHERE turnId = ? ORDER BY roundIndex ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, turnId)
        // Column positions are resolved by name once, before the row loop, because `SELECT *`
        // follows the table's column order; the helper throws if a named column is absent from the
        // result.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTurnId: Int = getColumnIndexOrThrow(_stmt, "turnId")
        val _columnIndexOfRoundIndex: Int = getColumnIndexOrThrow(_stmt, "roundIndex")
        val _columnIndexOfToolName: Int = getColumnIndexOrThrow(_stmt, "toolName")
        val _columnIndexOfArgumentsJson: Int = getColumnIndexOrThrow(_stmt, "argumentsJson")
        val _columnIndexOfResultSummary: Int = getColumnIndexOrThrow(_stmt, "resultSummary")
        val _columnIndexOfResultStatus: Int = getColumnIndexOrThrow(_stmt, "resultStatus")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _result: MutableList<ToolTrace> = mutableListOf()
        // `step()` advances one row per call and returns false after the last one, so the loop
        // ends on its own and a query with no matches leaves the list empty.
        while (_stmt.step()) {
          val _item: ToolTrace
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTurnId: String
          _tmpTurnId = _stmt.getText(_columnIndexOfTurnId)
          val _tmpRoundIndex: Int
          // The stored integer is read as a `Long` and narrowed to `Int`; a value outside the
          // `Int` range would wrap rather than fail.
          _tmpRoundIndex = _stmt.getLong(_columnIndexOfRoundIndex).toInt()
          val _tmpToolName: String
          _tmpToolName = _stmt.getText(_columnIndexOfToolName)
          val _tmpArgumentsJson: String
          _tmpArgumentsJson = _stmt.getText(_columnIndexOfArgumentsJson)
          val _tmpResultSummary: String
          _tmpResultSummary = _stmt.getText(_columnIndexOfResultSummary)
          val _tmpResultStatus: String
          _tmpResultStatus = _stmt.getText(_columnIndexOfResultStatus)
          val _tmpStartedAt: Long
          _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
          val _tmpDurationMs: Long
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          _item = ToolTrace(_tmpId,_tmpTurnId,_tmpRoundIndex,_tmpToolName,_tmpArgumentsJson,_tmpResultSummary,_tmpResultStatus,_tmpStartedAt,_tmpDurationMs)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in `finally` releases the prepared statement even when binding or row mapping
        // throws, so an error never leaves the statement open on the connection.
        _stmt.close()
      }
    }
  }

  /**
   * Returns the newest traces across all turns, sorted by `startedAt` descending and capped at
   * `limit` rows. The limit is bound as a parameter rather than pasted into the SQL, and in SQLite
   * a negative LIMIT means no cap.
   */
  public override suspend fun getRecent(limit: Int): List<ToolTrace> {
    val _sql: String = "SELECT * FROM tool_traces ORDER BY startedAt DESC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTurnId: Int = getColumnIndexOrThrow(_stmt, "turnId")
        val _columnIndexOfRoundIndex: Int = getColumnIndexOrThrow(_stmt, "roundIndex")
        val _columnIndexOfToolName: Int = getColumnIndexOrThrow(_stmt, "toolName")
        val _columnIndexOfArgumentsJson: Int = getColumnIndexOrThrow(_stmt, "argumentsJson")
        val _columnIndexOfResultSummary: Int = getColumnIndexOrThrow(_stmt, "resultSummary")
        val _columnIndexOfResultStatus: Int = getColumnIndexOrThrow(_stmt, "resultStatus")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _result: MutableList<ToolTrace> = mutableListOf()
        while (_stmt.step()) {
          val _item: ToolTrace
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTurnId: String
          _tmpTurnId = _stmt.getText(_columnIndexOfTurnId)
          val _tmpRoundIndex: Int
          _tmpRoundIndex = _stmt.getLong(_columnIndexOfRoundIndex).toInt()
          val _tmpToolName: String
          _tmpToolName = _stmt.getText(_columnIndexOfToolName)
          val _tmpArgumentsJson: String
          _tmpArgumentsJson = _stmt.getText(_columnIndexOfArgumentsJson)
          val _tmpResultSummary: String
          _tmpResultSummary = _stmt.getText(_columnIndexOfResultSummary)
          val _tmpResultStatus: String
          _tmpResultStatus = _stmt.getText(_columnIndexOfResultStatus)
          val _tmpStartedAt: Long
          _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
          val _tmpDurationMs: Long
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          _item = ToolTrace(_tmpId,_tmpTurnId,_tmpRoundIndex,_tmpToolName,_tmpArgumentsJson,_tmpResultSummary,_tmpResultStatus,_tmpStartedAt,_tmpDurationMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns only each row's id and the character length of `resultSummary`, computed by SQLite, so
   * callers can measure stored summaries without loading their full text into memory.
   */
  public override suspend fun getAllForLengthScan(): List<TraceLength> {
    val _sql: String = "SELECT id, LENGTH(resultSummary) AS chars FROM tool_traces"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The select list is explicit, so positions 0 and 1 are fixed by the SQL text and need no
        // lookup by name. Adding or reordering columns in the query requires changing these
        // constants to match.
        val _columnIndexOfId: Int = 0
        val _columnIndexOfChars: Int = 1
        val _result: MutableList<TraceLength> = mutableListOf()
        while (_stmt.step()) {
          val _item: TraceLength
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpChars: Int
          _tmpChars = _stmt.getLong(_columnIndexOfChars).toInt()
          _item = TraceLength(_tmpId,_tmpChars)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Builds the SQL at call time because the number of `IN` placeholders depends on the list size;
   * `appendPlaceholders` writes one comma-separated `?` per name. For example, three names produce
   * `toolName IN (?,?,?)`. Only rows whose status is `'ok'` are returned, grouped by turn and
   * ordered by start time within each turn, with `id` breaking ties between traces that started at
   * the same moment.
   */
  public override suspend fun getOkByToolNames(toolNames: List<String>): List<ToolTrace> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM tool_traces WHERE resultStatus = 'ok' AND toolName IN (")
    val _inputSize: Int = toolNames.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(") ORDER BY turnId ASC, startedAt ASC, id ASC")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Binds names in list order starting at position 1, matching the placeholders appended
        // above. Three names fill positions 1, 2 and 3, and duplicate names are harmless because
        // `IN` matches each row at most once.
        for (_item_1: String in toolNames) {
          _stmt.bindText(_argIndex, _item_1)
          _argIndex++
        }
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTurnId: Int = getColumnIndexOrThrow(_stmt, "turnId")
        val _columnIndexOfRoundIndex: Int = getColumnIndexOrThrow(_stmt, "roundIndex")
        val _columnIndexOfToolName: Int = getColumnIndexOrThrow(_stmt, "toolName")
        val _columnIndexOfArgumentsJson: Int = getColumnIndexOrThrow(_stmt, "argumentsJson")
        val _columnIndexOfResultSummary: Int = getColumnIndexOrThrow(_stmt, "resultSummary")
        val _columnIndexOfResultStatus: Int = getColumnIndexOrThrow(_stmt, "resultStatus")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _result: MutableList<ToolTrace> = mutableListOf()
        while (_stmt.step()) {
          val _item_2: ToolTrace
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTurnId: String
          _tmpTurnId = _stmt.getText(_columnIndexOfTurnId)
          val _tmpRoundIndex: Int
          _tmpRoundIndex = _stmt.getLong(_columnIndexOfRoundIndex).toInt()
          val _tmpToolName: String
          _tmpToolName = _stmt.getText(_columnIndexOfToolName)
          val _tmpArgumentsJson: String
          _tmpArgumentsJson = _stmt.getText(_columnIndexOfArgumentsJson)
          val _tmpResultSummary: String
          _tmpResultSummary = _stmt.getText(_columnIndexOfResultSummary)
          val _tmpResultStatus: String
          _tmpResultStatus = _stmt.getText(_columnIndexOfResultStatus)
          val _tmpStartedAt: Long
          _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
          val _tmpDurationMs: Long
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          _item_2 = ToolTrace(_tmpId,_tmpTurnId,_tmpRoundIndex,_tmpToolName,_tmpArgumentsJson,_tmpResultSummary,_tmpResultStatus,_tmpStartedAt,_tmpDurationMs)
          _result.add(_item_2)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Not a suspend function: it returns a cold `Flow` that runs the count when collected.
   * `createFlow` watches the `tool_traces` table and re-runs the query after each change to it, so
   * collectors receive an updated count after inserts and deletes.
   */
  public override fun countByToolFlow(toolName: String): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM tool_traces WHERE toolName = ?"
    return createFlow(__db, false, arrayOf("tool_traces")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, toolName)
        val _result: Int
        // `COUNT(*)` without `GROUP BY` yields exactly one row, so the first step normally
        // succeeds; the zero fallback only covers a statement that returns no row at all.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Substring search over `argumentsJson` among successful traces, newest first and capped at
   * `limit`. The term is placed between two `%` wildcards, and `ESCAPE '\'` (the Kotlin `'\\'`
   * becomes a single backslash in the SQL) makes a backslash quote the next character. The caller
   * must therefore escape any `%`, `_` or `\` in the term; for example, passing `50\%` matches the
   * literal text `50%` rather than any text starting with `50`.
   */
  public override suspend fun searchArgs(escapedTerm: String, limit: Int): List<ToolTrace> {
    val _sql: String = "SELECT * FROM tool_traces WHERE resultStatus = 'ok' AND argumentsJson LIKE '%' || ? || '%' ESCAPE '\\' ORDER BY startedAt DESC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, escapedTerm)
        // The second placeholder is the LIMIT value, so the binding positions here must follow the
        // order in which the `?` marks appear in the SQL.
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTurnId: Int = getColumnIndexOrThrow(_stmt, "turnId")
        val _columnIndexOfRoundIndex: Int = getColumnIndexOrThrow(_stmt, "roundIndex")
        val _columnIndexOfToolName: Int = getColumnIndexOrThrow(_stmt, "toolName")
        val _columnIndexOfArgumentsJson: Int = getColumnIndexOrThrow(_stmt, "argumentsJson")
        val _columnIndexOfResultSummary: Int = getColumnIndexOrThrow(_stmt, "resultSummary")
        val _columnIndexOfResultStatus: Int = getColumnIndexOrThrow(_stmt, "resultStatus")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _result: MutableList<ToolTrace> = mutableListOf()
        while (_stmt.step()) {
          val _item: ToolTrace
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTurnId: String
          _tmpTurnId = _stmt.getText(_columnIndexOfTurnId)
          val _tmpRoundIndex: Int
          _tmpRoundIndex = _stmt.getLong(_columnIndexOfRoundIndex).toInt()
          val _tmpToolName: String
          _tmpToolName = _stmt.getText(_columnIndexOfToolName)
          val _tmpArgumentsJson: String
          _tmpArgumentsJson = _stmt.getText(_columnIndexOfArgumentsJson)
          val _tmpResultSummary: String
          _tmpResultSummary = _stmt.getText(_columnIndexOfResultSummary)
          val _tmpResultStatus: String
          _tmpResultStatus = _stmt.getText(_columnIndexOfResultStatus)
          val _tmpStartedAt: Long
          _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
          val _tmpDurationMs: Long
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          _item = ToolTrace(_tmpId,_tmpTurnId,_tmpRoundIndex,_tmpToolName,_tmpArgumentsJson,_tmpResultSummary,_tmpResultStatus,_tmpStartedAt,_tmpDurationMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the most recent successful traces for a single tool, ordered by `startedAt` descending
   * and capped at `limit`. An empty list means the tool has no rows with status `'ok'`.
   */
  public override suspend fun getRecentByTool(toolName: String, limit: Int): List<ToolTrace> {
    val _sql: String = "SELECT * FROM tool_traces WHERE resultStatus = 'ok' AND toolName = ? ORDER BY startedAt DESC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, toolName)
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTurnId: Int = getColumnIndexOrThrow(_stmt, "turnId")
        val _columnIndexOfRoundIndex: Int = getColumnIndexOrThrow(_stmt, "roundIndex")
        val _columnIndexOfToolName: Int = getColumnIndexOrThrow(_stmt, "toolName")
        val _columnIndexOfArgumentsJson: Int = getColumnIndexOrThrow(_stmt, "argumentsJson")
        val _columnIndexOfResultSummary: Int = getColumnIndexOrThrow(_stmt, "resultSummary")
        val _columnIndexOfResultStatus: Int = getColumnIndexOrThrow(_stmt, "resultStatus")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _result: MutableList<ToolTrace> = mutableListOf()
        while (_stmt.step()) {
          val _item: ToolTrace
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTurnId: String
          _tmpTurnId = _stmt.getText(_columnIndexOfTurnId)
          val _tmpRoundIndex: Int
          _tmpRoundIndex = _stmt.getLong(_columnIndexOfRoundIndex).toInt()
          val _tmpToolName: String
          _tmpToolName = _stmt.getText(_columnIndexOfToolName)
          val _tmpArgumentsJson: String
          _tmpArgumentsJson = _stmt.getText(_columnIndexOfArgumentsJson)
          val _tmpResultSummary: String
          _tmpResultSummary = _stmt.getText(_columnIndexOfResultSummary)
          val _tmpResultStatus: String
          _tmpResultStatus = _stmt.getText(_columnIndexOfResultStatus)
          val _tmpStartedAt: Long
          _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
          val _tmpDurationMs: Long
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          _item = ToolTrace(_tmpId,_tmpTurnId,_tmpRoundIndex,_tmpToolName,_tmpArgumentsJson,_tmpResultSummary,_tmpResultStatus,_tmpStartedAt,_tmpDurationMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Like the single-length scan, but also returns the character length of `argumentsJson` at
   * position 2. This lets both text columns be measured in one pass over the table without loading
   * their contents.
   */
  public override suspend fun getAllForBothLengthScan(): List<TraceLengths> {
    val _sql: String = "SELECT id, LENGTH(resultSummary) AS chars, LENGTH(argumentsJson) AS argChars FROM tool_traces"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = 0
        val _columnIndexOfChars: Int = 1
        val _columnIndexOfArgChars: Int = 2
        val _result: MutableList<TraceLengths> = mutableListOf()
        while (_stmt.step()) {
          val _item: TraceLengths
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpChars: Int
          _tmpChars = _stmt.getLong(_columnIndexOfChars).toInt()
          val _tmpArgChars: Int
          _tmpArgChars = _stmt.getLong(_columnIndexOfArgChars).toInt()
          _item = TraceLengths(_tmpId,_tmpChars,_tmpArgChars)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one trace by id and returns null when no row matches. Only the first row of the
   * result is read, and the statement is closed afterwards whether or not a row was found.
   */
  public override suspend fun getById(id: Long): ToolTrace? {
    val _sql: String = "SELECT * FROM tool_traces WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTurnId: Int = getColumnIndexOrThrow(_stmt, "turnId")
        val _columnIndexOfRoundIndex: Int = getColumnIndexOrThrow(_stmt, "roundIndex")
        val _columnIndexOfToolName: Int = getColumnIndexOrThrow(_stmt, "toolName")
        val _columnIndexOfArgumentsJson: Int = getColumnIndexOrThrow(_stmt, "argumentsJson")
        val _columnIndexOfResultSummary: Int = getColumnIndexOrThrow(_stmt, "resultSummary")
        val _columnIndexOfResultStatus: Int = getColumnIndexOrThrow(_stmt, "resultStatus")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _result: ToolTrace?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTurnId: String
          _tmpTurnId = _stmt.getText(_columnIndexOfTurnId)
          val _tmpRoundIndex: Int
          _tmpRoundIndex = _stmt.getLong(_columnIndexOfRoundIndex).toInt()
          val _tmpToolName: String
          _tmpToolName = _stmt.getText(_columnIndexOfToolName)
          val _tmpArgumentsJson: String
          _tmpArgumentsJson = _stmt.getText(_columnIndexOfArgumentsJson)
          val _tmpResultSummary: String
          _tmpResultSummary = _stmt.getText(_columnIndexOfResultSummary)
          val _tmpResultStatus: String
          _tmpResultStatus = _stmt.getText(_columnIndexOfResultStatus)
          val _tmpStartedAt: Long
          _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
          val _tmpDurationMs: Long
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          _result = ToolTrace(_tmpId,_tmpTurnId,_tmpRoundIndex,_tmpToolName,_tmpArgumentsJson,_tmpResultSummary,_tmpResultStatus,_tmpStartedAt,_tmpDurationMs)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes all traces for one turn as a write inside a transaction. One `step()` executes the
   * whole `DELETE`, no count of removed rows is returned, and a turn id with no rows completes
   * without changing anything.
   */
  public override suspend fun deleteByTurnId(turnId: String) {
    val _sql: String = "DELETE FROM tool_traces WHERE turnId = ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, turnId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list because every column maps directly to a SQLite integer or text value,
     * so no type converters are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
