/*
 * Implements ChatEventDao over the chat_events table of a Room database, with each method running
 * one SQL statement through performSuspending on a connection it is handed. Reads use a read-only
 * connection with no transaction and turn each row into a ChatEvent: column positions are looked
 * up by name, nullable columns are read only after an isNull check, and the stored integer flag
 * becomes a Boolean. Writes use a writable connection inside a transaction. Several queries pick
 * rows whose vectorBlob, digest or ftsText is still NULL, and the matching update and count
 * methods fill or measure those gaps one row at a time. updateDraftContent clears vectorBlob and
 * digest, which puts the row back in those queries.
 */
package com.zaltetor.huibrain2.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * Holds no state besides db and the one insert adapter, and every other method prepares and closes
 * its own statement, so concurrent calls share no statement object.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class ChatEventDao_Impl(
  private val db: RoomDatabase,
) : ChatEventDao {
  /**
   * Built once for this DAO and reused for every insert. It supplies the INSERT text and the rule
   * for binding one ChatEvent into it.
   */
  private val insertAdapterOfChatEvent: EntityInsertAdapter<ChatEvent> = object :
      EntityInsertAdapter<ChatEvent>() {
    // nullif(?, 0) turns an id of 0 into NULL, so an event built with id 0 leaves the id for the
    // table to assign, while any other id is written as given. OR ABORT means a constraint
    // violation aborts this statement and surfaces as an exception from insert.
    protected override fun createQuery(): String =
        "INSERT OR ABORT INTO `chat_events` (`id`,`turnId`,`role`,`content`,`status`,`timestamp`,`excludedFromExtraction`,`digest`,`vectorBlob`,`ftsText`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)"

    // The positions 1 to 10 must follow the column order written in createQuery. Reordering either
    // side alone would put values into the wrong columns without any error, because most of them
    // are text.
    protected override fun bind(statement: SQLiteStatement, entity: ChatEvent) {
      statement.bindLong(1, entity.id)
      statement.bindText(2, entity.turnId)
      statement.bindText(3, entity.role)
      statement.bindText(4, entity.content)
      statement.bindText(5, entity.status)
      statement.bindLong(6, entity.timestamp)
      // The Boolean is stored as 1 or 0. Every read path in this class turns any non-zero value
      // back into true.
      val _tmp: Long = if (entity.excludedFromExtraction) 1L else 0L
      statement.bindLong(7, _tmp)
      val _tmpDigest: String? = entity.digest
      // Each nullable field gets an explicit bindNull, so a missing digest, vector or fts text is
      // stored as SQL NULL. The IS NULL filters of the backfill queries depend on that NULL.
      if (_tmpDigest == null) {
        statement.bindNull(8)
      } else {
        statement.bindText(8, _tmpDigest)
      }
      val _tmpVectorBlob: ByteArray? = entity.vectorBlob
      if (_tmpVectorBlob == null) {
        statement.bindNull(9)
      } else {
        statement.bindBlob(9, _tmpVectorBlob)
      }
      val _tmpFtsText: String? = entity.ftsText
      if (_tmpFtsText == null) {
        statement.bindNull(10)
      } else {
        statement.bindText(10, _tmpFtsText)
      }
    }
  }

  /**
   * Runs on a writable connection inside a transaction (read-only false, transaction true) and
   * returns the row id that the adapter reports for the new row.
   */
  public override suspend fun insert(event: ChatEvent): Long = performSuspending(db, false, true)
      { _connection ->
    insertAdapterOfChatEvent.insertAndReturnId(_connection, event)
  }

  /**
   * Returns up to limit events, newest timestamp first. A caller that wants chronological order
   * must reverse the list. In SQLite a negative LIMIT means no limit, so a negative value returns
   * every row.
   */
  public override suspend fun getRecent(limit: Int): List<ChatEvent> {
    val _sql: String = "SELECT * FROM chat_events ORDER BY timestamp DESC LIMIT ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        // Column positions are resolved once by name before the row loop. A missing column throws
        // here rather than while reading a row, and SELECT * column order does not matter.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTurnId: Int = getColumnIndexOrThrow(_stmt, "turnId")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfExcludedFromExtraction: Int = getColumnIndexOrThrow(_stmt,
            "excludedFromExtraction")
        val _columnIndexOfDigest: Int = getColumnIndexOrThrow(_stmt, "digest")
        val _columnIndexOfVectorBlob: Int = getColumnIndexOrThrow(_stmt, "vectorBlob")
        val _columnIndexOfFtsText: Int = getColumnIndexOrThrow(_stmt, "ftsText")
        val _result: MutableList<ChatEvent> = mutableListOf()
        // Each step() moves to the next row and returns false after the last one. An empty table
        // yields an empty list, not null.
        while (_stmt.step()) {
          val _item: ChatEvent
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTurnId: String
          _tmpTurnId = _stmt.getText(_columnIndexOfTurnId)
          val _tmpRole: String
          _tmpRole = _stmt.getText(_columnIndexOfRole)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpExcludedFromExtraction: Boolean
          val _tmp: Int
          // The flag column is read as a long and narrowed. Only 0 maps to false, so a stored 2
          // would still read as true.
          _tmp = _stmt.getLong(_columnIndexOfExcludedFromExtraction).toInt()
          _tmpExcludedFromExtraction = _tmp != 0
          val _tmpDigest: String?
          if (_stmt.isNull(_columnIndexOfDigest)) {
            _tmpDigest = null
          } else {
            _tmpDigest = _stmt.getText(_columnIndexOfDigest)
          }
          val _tmpVectorBlob: ByteArray?
          if (_stmt.isNull(_columnIndexOfVectorBlob)) {
            _tmpVectorBlob = null
          } else {
            _tmpVectorBlob = _stmt.getBlob(_columnIndexOfVectorBlob)
          }
          val _tmpFtsText: String?
          if (_stmt.isNull(_columnIndexOfFtsText)) {
            _tmpFtsText = null
          } else {
            _tmpFtsText = _stmt.getText(_columnIndexOfFtsText)
          }
          // The arguments are positional, so their order must match ChatEvent's constructor
          // parameters. Swapping two String fields would still compile.
          _item =
              ChatEvent(_tmpId,_tmpTurnId,_tmpRole,_tmpContent,_tmpStatus,_tmpTimestamp,_tmpExcludedFromExtraction,_tmpDigest,_tmpVectorBlob,_tmpFtsText)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when binding, a column lookup or a row
        // read throws.
        _stmt.close()
      }
    }
  }

  /**
   * Groups the events by turn and ranks each turn by its latest timestamp, using its highest id
   * when timestamps tie. It returns the newest rounds turn ids. For example, if turn A has rows at
   * 100 and 105 and turn B has one row at 105 with a larger id, B comes before A.
   */
  public override suspend fun getRecentTurnIds(rounds: Int): List<String> {
    val _sql: String =
        "SELECT turnId FROM chat_events GROUP BY turnId ORDER BY MAX(timestamp) DESC, MAX(id) DESC LIMIT ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, rounds.toLong())
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          // Only turnId is selected, so the value is always in column 0.
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts distinct turn ids, which is the number of groups that getRecentTurnIds and
   * getTurnIdsFrom can page through. The count is 0 for an empty table.
   */
  public override suspend fun countTurns(): Int {
    val _sql: String = "SELECT COUNT(DISTINCT turnId) FROM chat_events"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // An aggregate without GROUP BY always returns one row, so the 0 fallback only covers a
        // step that finds nothing.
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
   * Pages through turns oldest first, using the same latest-timestamp and highest-id ranking as
   * getRecentTurnIds in reverse. offset 20 with limit 10 returns the 21st to 30th oldest turns,
   * and an offset past countTurns gives an empty list.
   */
  public override suspend fun getTurnIdsFrom(offset: Int, limit: Int): List<String> {
    val _sql: String =
        "SELECT turnId FROM chat_events GROUP BY turnId ORDER BY MAX(timestamp) ASC, MAX(id) ASC LIMIT ? OFFSET ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // LIMIT ? comes before OFFSET ? in the SQL, so limit is bound first and offset second, the
        // reverse of the parameter order.
        _stmt.bindLong(_argIndex, limit.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, offset.toLong())
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Fetches every event belonging to any of the given turns in one query, in chronological order.
   * Turn ids that have no rows are simply absent from the result.
   */
  public override suspend fun getByTurnIds(turnIds: List<String>): List<ChatEvent> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM chat_events WHERE turnId IN (")
    val _inputSize: Int = turnIds.size
    // Adds one placeholder per requested turn id, so three ids give IN (?,?,?). The SQL text
    // therefore changes with the list size, and the statement is prepared per call.
    appendPlaceholders(_stringBuilder, _inputSize)
    // Timestamp orders the rows, and id breaks ties between rows written in the same instant, so
    // the order is stable across calls.
    _stringBuilder.append(") ORDER BY timestamp ASC, id ASC")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Binds the ids in list order to positions 1 to n, matching the placeholders appended
        // above.
        for (_item: String in turnIds) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTurnId: Int = getColumnIndexOrThrow(_stmt, "turnId")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfExcludedFromExtraction: Int = getColumnIndexOrThrow(_stmt,
            "excludedFromExtraction")
        val _columnIndexOfDigest: Int = getColumnIndexOrThrow(_stmt, "digest")
        val _columnIndexOfVectorBlob: Int = getColumnIndexOrThrow(_stmt, "vectorBlob")
        val _columnIndexOfFtsText: Int = getColumnIndexOrThrow(_stmt, "ftsText")
        val _result: MutableList<ChatEvent> = mutableListOf()
        while (_stmt.step()) {
          // Named _item_1 because _item is already taken by the loop variable that bound the turn
          // ids.
          val _item_1: ChatEvent
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTurnId: String
          _tmpTurnId = _stmt.getText(_columnIndexOfTurnId)
          val _tmpRole: String
          _tmpRole = _stmt.getText(_columnIndexOfRole)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpExcludedFromExtraction: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfExcludedFromExtraction).toInt()
          _tmpExcludedFromExtraction = _tmp != 0
          val _tmpDigest: String?
          if (_stmt.isNull(_columnIndexOfDigest)) {
            _tmpDigest = null
          } else {
            _tmpDigest = _stmt.getText(_columnIndexOfDigest)
          }
          val _tmpVectorBlob: ByteArray?
          if (_stmt.isNull(_columnIndexOfVectorBlob)) {
            _tmpVectorBlob = null
          } else {
            _tmpVectorBlob = _stmt.getBlob(_columnIndexOfVectorBlob)
          }
          val _tmpFtsText: String?
          if (_stmt.isNull(_columnIndexOfFtsText)) {
            _tmpFtsText = null
          } else {
            _tmpFtsText = _stmt.getText(_columnIndexOfFtsText)
          }
          _item_1 =
              ChatEvent(_tmpId,_tmpTurnId,_tmpRole,_tmpContent,_tmpStatus,_tmpTimestamp,_tmpExcludedFromExtraction,_tmpDigest,_tmpVectorBlob,_tmpFtsText)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads ids in the half-open range (fromIdExclusive, toIdInclusive], smallest first, skipping
   * rows whose excludedFromExtraction is set. With from 10, to 50 and limit 5, it returns at most
   * five eligible rows with ids from 11 to 50. Passing the last returned id as the next
   * fromIdExclusive continues from where this call stopped.
   */
  public override suspend fun getByIdRange(
    fromIdExclusive: Long,
    toIdInclusive: Long,
    limit: Int,
  ): List<ChatEvent> {
    val _sql: String =
        "SELECT * FROM chat_events WHERE id > ? AND id <= ? AND excludedFromExtraction = 0 ORDER BY id ASC LIMIT ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The three parameters are bound in the order they appear in the SQL: lower bound, upper
        // bound, then limit.
        _stmt.bindLong(_argIndex, fromIdExclusive)
        _argIndex = 2
        _stmt.bindLong(_argIndex, toIdInclusive)
        _argIndex = 3
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTurnId: Int = getColumnIndexOrThrow(_stmt, "turnId")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfExcludedFromExtraction: Int = getColumnIndexOrThrow(_stmt,
            "excludedFromExtraction")
        val _columnIndexOfDigest: Int = getColumnIndexOrThrow(_stmt, "digest")
        val _columnIndexOfVectorBlob: Int = getColumnIndexOrThrow(_stmt, "vectorBlob")
        val _columnIndexOfFtsText: Int = getColumnIndexOrThrow(_stmt, "ftsText")
        val _result: MutableList<ChatEvent> = mutableListOf()
        while (_stmt.step()) {
          val _item: ChatEvent
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTurnId: String
          _tmpTurnId = _stmt.getText(_columnIndexOfTurnId)
          val _tmpRole: String
          _tmpRole = _stmt.getText(_columnIndexOfRole)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpExcludedFromExtraction: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfExcludedFromExtraction).toInt()
          _tmpExcludedFromExtraction = _tmp != 0
          val _tmpDigest: String?
          if (_stmt.isNull(_columnIndexOfDigest)) {
            _tmpDigest = null
          } else {
            _tmpDigest = _stmt.getText(_columnIndexOfDigest)
          }
          val _tmpVectorBlob: ByteArray?
          if (_stmt.isNull(_columnIndexOfVectorBlob)) {
            _tmpVectorBlob = null
          } else {
            _tmpVectorBlob = _stmt.getBlob(_columnIndexOfVectorBlob)
          }
          val _tmpFtsText: String?
          if (_stmt.isNull(_columnIndexOfFtsText)) {
            _tmpFtsText = null
          } else {
            _tmpFtsText = _stmt.getText(_columnIndexOfFtsText)
          }
          _item =
              ChatEvent(_tmpId,_tmpTurnId,_tmpRole,_tmpContent,_tmpStatus,_tmpTimestamp,_tmpExcludedFromExtraction,_tmpDigest,_tmpVectorBlob,_tmpFtsText)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Searches only rows whose ftsText is still NULL, matching keyword anywhere in content, newest
   * first. The keyword is bound as a parameter, not pasted into the SQL. Any % or _ it contains
   * still act as LIKE wildcards because there is no ESCAPE clause.
   */
  public override suspend fun searchLegacyByKeyword(keyword: String, limit: Int): List<ChatEvent> {
    // SQLite's default LIKE ignores case only for ASCII letters, so searching for cat also matches
    // Concatenate, but letters outside ASCII must match case exactly.
    val _sql: String =
        "SELECT * FROM chat_events WHERE ftsText IS NULL AND content LIKE '%' || ? || '%' ORDER BY timestamp DESC LIMIT ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, keyword)
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTurnId: Int = getColumnIndexOrThrow(_stmt, "turnId")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfExcludedFromExtraction: Int = getColumnIndexOrThrow(_stmt,
            "excludedFromExtraction")
        val _columnIndexOfDigest: Int = getColumnIndexOrThrow(_stmt, "digest")
        val _columnIndexOfVectorBlob: Int = getColumnIndexOrThrow(_stmt, "vectorBlob")
        val _columnIndexOfFtsText: Int = getColumnIndexOrThrow(_stmt, "ftsText")
        val _result: MutableList<ChatEvent> = mutableListOf()
        while (_stmt.step()) {
          val _item: ChatEvent
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTurnId: String
          _tmpTurnId = _stmt.getText(_columnIndexOfTurnId)
          val _tmpRole: String
          _tmpRole = _stmt.getText(_columnIndexOfRole)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpExcludedFromExtraction: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfExcludedFromExtraction).toInt()
          _tmpExcludedFromExtraction = _tmp != 0
          val _tmpDigest: String?
          if (_stmt.isNull(_columnIndexOfDigest)) {
            _tmpDigest = null
          } else {
            _tmpDigest = _stmt.getText(_columnIndexOfDigest)
          }
          val _tmpVectorBlob: ByteArray?
          if (_stmt.isNull(_columnIndexOfVectorBlob)) {
            _tmpVectorBlob = null
          } else {
            _tmpVectorBlob = _stmt.getBlob(_columnIndexOfVectorBlob)
          }
          val _tmpFtsText: String?
          if (_stmt.isNull(_columnIndexOfFtsText)) {
            _tmpFtsText = null
          } else {
            _tmpFtsText = _stmt.getText(_columnIndexOfFtsText)
          }
          _item =
              ChatEvent(_tmpId,_tmpTurnId,_tmpRole,_tmpContent,_tmpStatus,_tmpTimestamp,_tmpExcludedFromExtraction,_tmpDigest,_tmpVectorBlob,_tmpFtsText)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the largest id, or null when the table is empty.
   */
  public override suspend fun getMaxId(): Long? {
    val _sql: String = "SELECT MAX(id) FROM chat_events"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Long?
        if (_stmt.step()) {
          val _tmp: Long?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(0)
          }
          _result = _tmp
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
   * Loads every row that has a vector, with no ORDER BY and no LIMIT. The row order is whatever
   * SQLite produces, and the result size grows with the table.
   */
  public override suspend fun getVectorEvents(): List<ChatEvent> {
    val _sql: String = "SELECT * FROM chat_events WHERE vectorBlob IS NOT NULL"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTurnId: Int = getColumnIndexOrThrow(_stmt, "turnId")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfExcludedFromExtraction: Int = getColumnIndexOrThrow(_stmt,
            "excludedFromExtraction")
        val _columnIndexOfDigest: Int = getColumnIndexOrThrow(_stmt, "digest")
        val _columnIndexOfVectorBlob: Int = getColumnIndexOrThrow(_stmt, "vectorBlob")
        val _columnIndexOfFtsText: Int = getColumnIndexOrThrow(_stmt, "ftsText")
        val _result: MutableList<ChatEvent> = mutableListOf()
        while (_stmt.step()) {
          val _item: ChatEvent
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTurnId: String
          _tmpTurnId = _stmt.getText(_columnIndexOfTurnId)
          val _tmpRole: String
          _tmpRole = _stmt.getText(_columnIndexOfRole)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpExcludedFromExtraction: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfExcludedFromExtraction).toInt()
          _tmpExcludedFromExtraction = _tmp != 0
          val _tmpDigest: String?
          if (_stmt.isNull(_columnIndexOfDigest)) {
            _tmpDigest = null
          } else {
            _tmpDigest = _stmt.getText(_columnIndexOfDigest)
          }
          val _tmpVectorBlob: ByteArray?
          if (_stmt.isNull(_columnIndexOfVectorBlob)) {
            _tmpVectorBlob = null
          } else {
            _tmpVectorBlob = _stmt.getBlob(_columnIndexOfVectorBlob)
          }
          val _tmpFtsText: String?
          if (_stmt.isNull(_columnIndexOfFtsText)) {
            _tmpFtsText = null
          } else {
            _tmpFtsText = _stmt.getText(_columnIndexOfFtsText)
          }
          _item =
              ChatEvent(_tmpId,_tmpTurnId,_tmpRole,_tmpContent,_tmpStatus,_tmpTimestamp,_tmpExcludedFromExtraction,_tmpDigest,_tmpVectorBlob,_tmpFtsText)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Fetches events by id with no ORDER BY, so the result is not aligned with the order of ids. Ids
   * that do not exist are left out, and an id listed twice still yields its row once, so the
   * result can be shorter than the input.
   */
  public override suspend fun getByIds(ids: List<Long>): List<ChatEvent> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM chat_events WHERE id IN (")
    val _inputSize: Int = ids.size
    // One placeholder per id, the same scheme as getByTurnIds. Each id is bound as a long at
    // positions 1 to n below.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: Long in ids) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTurnId: Int = getColumnIndexOrThrow(_stmt, "turnId")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfExcludedFromExtraction: Int = getColumnIndexOrThrow(_stmt,
            "excludedFromExtraction")
        val _columnIndexOfDigest: Int = getColumnIndexOrThrow(_stmt, "digest")
        val _columnIndexOfVectorBlob: Int = getColumnIndexOrThrow(_stmt, "vectorBlob")
        val _columnIndexOfFtsText: Int = getColumnIndexOrThrow(_stmt, "ftsText")
        val _result: MutableList<ChatEvent> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: ChatEvent
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTurnId: String
          _tmpTurnId = _stmt.getText(_columnIndexOfTurnId)
          val _tmpRole: String
          _tmpRole = _stmt.getText(_columnIndexOfRole)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpExcludedFromExtraction: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfExcludedFromExtraction).toInt()
          _tmpExcludedFromExtraction = _tmp != 0
          val _tmpDigest: String?
          if (_stmt.isNull(_columnIndexOfDigest)) {
            _tmpDigest = null
          } else {
            _tmpDigest = _stmt.getText(_columnIndexOfDigest)
          }
          val _tmpVectorBlob: ByteArray?
          if (_stmt.isNull(_columnIndexOfVectorBlob)) {
            _tmpVectorBlob = null
          } else {
            _tmpVectorBlob = _stmt.getBlob(_columnIndexOfVectorBlob)
          }
          val _tmpFtsText: String?
          if (_stmt.isNull(_columnIndexOfFtsText)) {
            _tmpFtsText = null
          } else {
            _tmpFtsText = _stmt.getText(_columnIndexOfFtsText)
          }
          _item_1 =
              ChatEvent(_tmpId,_tmpTurnId,_tmpRole,_tmpContent,_tmpStatus,_tmpTimestamp,_tmpExcludedFromExtraction,_tmpDigest,_tmpVectorBlob,_tmpFtsText)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Picks rows without a vector, highest id first, so the newest events are backfilled before
   * older ones. A row leaves this set once updateVector stores a blob, and updateDraftContent can
   * put it back.
   */
  public override suspend fun getEventsMissingVector(limit: Int): List<ChatEvent> {
    val _sql: String = "SELECT * FROM chat_events WHERE vectorBlob IS NULL ORDER BY id DESC LIMIT ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTurnId: Int = getColumnIndexOrThrow(_stmt, "turnId")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfExcludedFromExtraction: Int = getColumnIndexOrThrow(_stmt,
            "excludedFromExtraction")
        val _columnIndexOfDigest: Int = getColumnIndexOrThrow(_stmt, "digest")
        val _columnIndexOfVectorBlob: Int = getColumnIndexOrThrow(_stmt, "vectorBlob")
        val _columnIndexOfFtsText: Int = getColumnIndexOrThrow(_stmt, "ftsText")
        val _result: MutableList<ChatEvent> = mutableListOf()
        while (_stmt.step()) {
          val _item: ChatEvent
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTurnId: String
          _tmpTurnId = _stmt.getText(_columnIndexOfTurnId)
          val _tmpRole: String
          _tmpRole = _stmt.getText(_columnIndexOfRole)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpExcludedFromExtraction: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfExcludedFromExtraction).toInt()
          _tmpExcludedFromExtraction = _tmp != 0
          val _tmpDigest: String?
          if (_stmt.isNull(_columnIndexOfDigest)) {
            _tmpDigest = null
          } else {
            _tmpDigest = _stmt.getText(_columnIndexOfDigest)
          }
          val _tmpVectorBlob: ByteArray?
          if (_stmt.isNull(_columnIndexOfVectorBlob)) {
            _tmpVectorBlob = null
          } else {
            _tmpVectorBlob = _stmt.getBlob(_columnIndexOfVectorBlob)
          }
          val _tmpFtsText: String?
          if (_stmt.isNull(_columnIndexOfFtsText)) {
            _tmpFtsText = null
          } else {
            _tmpFtsText = _stmt.getText(_columnIndexOfFtsText)
          }
          _item =
              ChatEvent(_tmpId,_tmpTurnId,_tmpRole,_tmpContent,_tmpStatus,_tmpTimestamp,_tmpExcludedFromExtraction,_tmpDigest,_tmpVectorBlob,_tmpFtsText)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Picks rows with no digest whose content is strictly longer than minChars characters, skipping
   * rows whose role is tool_trace, highest id first. With minChars 200, content of exactly 200
   * characters is excluded and 201 is included.
   */
  public override suspend fun getEventsMissingDigest(minChars: Int, limit: Int): List<ChatEvent> {
    val _sql: String =
        "SELECT * FROM chat_events WHERE digest IS NULL AND LENGTH(content) > ? AND role != 'tool_trace' ORDER BY id DESC LIMIT ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // minChars fills the LENGTH comparison and limit fills the LIMIT, in that order in the
        // SQL.
        _stmt.bindLong(_argIndex, minChars.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTurnId: Int = getColumnIndexOrThrow(_stmt, "turnId")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfExcludedFromExtraction: Int = getColumnIndexOrThrow(_stmt,
            "excludedFromExtraction")
        val _columnIndexOfDigest: Int = getColumnIndexOrThrow(_stmt, "digest")
        val _columnIndexOfVectorBlob: Int = getColumnIndexOrThrow(_stmt, "vectorBlob")
        val _columnIndexOfFtsText: Int = getColumnIndexOrThrow(_stmt, "ftsText")
        val _result: MutableList<ChatEvent> = mutableListOf()
        while (_stmt.step()) {
          val _item: ChatEvent
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTurnId: String
          _tmpTurnId = _stmt.getText(_columnIndexOfTurnId)
          val _tmpRole: String
          _tmpRole = _stmt.getText(_columnIndexOfRole)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpExcludedFromExtraction: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfExcludedFromExtraction).toInt()
          _tmpExcludedFromExtraction = _tmp != 0
          val _tmpDigest: String?
          if (_stmt.isNull(_columnIndexOfDigest)) {
            _tmpDigest = null
          } else {
            _tmpDigest = _stmt.getText(_columnIndexOfDigest)
          }
          val _tmpVectorBlob: ByteArray?
          if (_stmt.isNull(_columnIndexOfVectorBlob)) {
            _tmpVectorBlob = null
          } else {
            _tmpVectorBlob = _stmt.getBlob(_columnIndexOfVectorBlob)
          }
          val _tmpFtsText: String?
          if (_stmt.isNull(_columnIndexOfFtsText)) {
            _tmpFtsText = null
          } else {
            _tmpFtsText = _stmt.getText(_columnIndexOfFtsText)
          }
          _item =
              ChatEvent(_tmpId,_tmpTurnId,_tmpRole,_tmpContent,_tmpStatus,_tmpTimestamp,_tmpExcludedFromExtraction,_tmpDigest,_tmpVectorBlob,_tmpFtsText)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts every row in the table.
   */
  public override suspend fun countAll(): Int {
    val _sql: String = "SELECT COUNT(*) FROM chat_events"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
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
   * Uses the same WHERE clause as getEventsMissingDigest without a limit. The count equals the
   * number of rows that repeated fetches could return, so the two filters must be changed
   * together.
   */
  public override suspend fun countMissingDigest(minChars: Int): Int {
    val _sql: String =
        "SELECT COUNT(*) FROM chat_events WHERE digest IS NULL AND LENGTH(content) > ? AND role != 'tool_trace'"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, minChars.toLong())
        val _result: Int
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
   * Counts rows whose ftsText is still NULL. These are the only rows that searchLegacyByKeyword
   * can match.
   */
  public override suspend fun countMissingFtsText(): Int {
    val _sql: String = "SELECT COUNT(*) FROM chat_events WHERE ftsText IS NULL"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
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
   * Counts rows without a vector, the same filter getEventsMissingVector pages through with a
   * limit.
   */
  public override suspend fun countMissingVector(): Int {
    val _sql: String = "SELECT COUNT(*) FROM chat_events WHERE vectorBlob IS NULL"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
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
   * Returns one turn's events by timestamp only. Unlike getByTurnIds there is no id tie-break, so
   * rows sharing a timestamp can come back in either order.
   */
  public override suspend fun getByTurnId(turnId: String): List<ChatEvent> {
    val _sql: String = "SELECT * FROM chat_events WHERE turnId = ? ORDER BY timestamp ASC"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, turnId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTurnId: Int = getColumnIndexOrThrow(_stmt, "turnId")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfExcludedFromExtraction: Int = getColumnIndexOrThrow(_stmt,
            "excludedFromExtraction")
        val _columnIndexOfDigest: Int = getColumnIndexOrThrow(_stmt, "digest")
        val _columnIndexOfVectorBlob: Int = getColumnIndexOrThrow(_stmt, "vectorBlob")
        val _columnIndexOfFtsText: Int = getColumnIndexOrThrow(_stmt, "ftsText")
        val _result: MutableList<ChatEvent> = mutableListOf()
        while (_stmt.step()) {
          val _item: ChatEvent
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTurnId: String
          _tmpTurnId = _stmt.getText(_columnIndexOfTurnId)
          val _tmpRole: String
          _tmpRole = _stmt.getText(_columnIndexOfRole)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpExcludedFromExtraction: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfExcludedFromExtraction).toInt()
          _tmpExcludedFromExtraction = _tmp != 0
          val _tmpDigest: String?
          if (_stmt.isNull(_columnIndexOfDigest)) {
            _tmpDigest = null
          } else {
            _tmpDigest = _stmt.getText(_columnIndexOfDigest)
          }
          val _tmpVectorBlob: ByteArray?
          if (_stmt.isNull(_columnIndexOfVectorBlob)) {
            _tmpVectorBlob = null
          } else {
            _tmpVectorBlob = _stmt.getBlob(_columnIndexOfVectorBlob)
          }
          val _tmpFtsText: String?
          if (_stmt.isNull(_columnIndexOfFtsText)) {
            _tmpFtsText = null
          } else {
            _tmpFtsText = _stmt.getText(_columnIndexOfFtsText)
          }
          _item =
              ChatEvent(_tmpId,_tmpTurnId,_tmpRole,_tmpContent,_tmpStatus,_tmpTimestamp,_tmpExcludedFromExtraction,_tmpDigest,_tmpVectorBlob,_tmpFtsText)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts the rows of one turn whose role is exactly user. The turn id is bound as a parameter,
   * and the role literal is part of the SQL.
   */
  public override suspend fun countUserRowOfTurn(turnId: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM chat_events WHERE turnId = ? AND role = 'user'"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, turnId)
        val _result: Int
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
   * Rewrites a draft row's content and ftsText and clears vectorBlob and digest, which makes the
   * row show up again in the missing-vector and missing-digest queries. The status becomes final
   * only when finalize is true. The method returns the number of rows changed: 0 for an unknown id
   * or a row that is not a draft, otherwise 1. After a finalizing call, any later call for that id
   * returns 0.
   */
  public override suspend fun updateDraftContent(
    id: Long,
    content: String,
    ftsText: String,
    finalize: Boolean,
  ): Int {
    val _sql: String =
        "UPDATE chat_events SET content = ?, ftsText = ?, vectorBlob = NULL, digest = NULL, status = CASE WHEN ? THEN 'final' ELSE status END WHERE id = ? AND status = 'draft'"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, content)
        _argIndex = 2
        _stmt.bindText(_argIndex, ftsText)
        _argIndex = 3
        // finalize is bound as 1 or 0. The CASE treats non-zero as true and sets status to final,
        // and 0 leaves the current status unchanged.
        val _tmp: Long = if (finalize) 1L else 0L
        _stmt.bindLong(_argIndex, _tmp)
        _argIndex = 4
        _stmt.bindLong(_argIndex, id)
        // step() executes the UPDATE. The changed-row count is then read on the same connection,
        // so it refers to this statement and not to some other write.
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every event of the given turn in one statement. An unknown turn id deletes nothing and
   * raises no error, and no count is returned.
   */
  public override suspend fun deleteByTurnId(turnId: String) {
    val _sql: String = "DELETE FROM chat_events WHERE turnId = ?"
    return performSuspending(db, false, true) { _connection ->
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

  /**
   * Sets the flag that makes getByIdRange skip this row. Nothing in this class clears it again.
   */
  public override suspend fun markExcludedFromExtraction(id: Long) {
    val _sql: String = "UPDATE chat_events SET excludedFromExtraction = 1 WHERE id = ?"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Stores the vector for one row whatever its status. An unknown id changes nothing and is not
   * reported.
   */
  public override suspend fun updateVector(id: Long, vector: ByteArray) {
    val _sql: String = "UPDATE chat_events SET vectorBlob = ? WHERE id = ?"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindBlob(_argIndex, vector)
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Once a row has ftsText it no longer appears in searchLegacyByKeyword or countMissingFtsText.
   */
  public override suspend fun updateFtsText(id: Long, ftsText: String) {
    val _sql: String = "UPDATE chat_events SET ftsText = ? WHERE id = ?"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ftsText)
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Filling the digest removes the row from getEventsMissingDigest and countMissingDigest, until
   * updateDraftContent clears it again.
   */
  public override suspend fun updateDigest(id: Long, digest: String) {
    val _sql: String = "UPDATE chat_events SET digest = ? WHERE id = ?"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, digest)
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists the type converters this DAO relies on.
   */
  public companion object {
    /**
     * The list is empty because every column is bound and read directly as a long, text or blob,
     * and the Boolean flag is converted inline.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
