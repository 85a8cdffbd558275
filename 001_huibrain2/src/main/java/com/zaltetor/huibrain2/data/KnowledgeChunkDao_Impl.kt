/*
 * Stores knowledge chunks in the `knowledge_chunks` table of a Room database, reads them back as
 * `KnowledgeChunk` objects, and updates or deletes them. Each method holds or builds its SQL, runs
 * it through `performSuspending` on a connection from `__db`, binds arguments by 1-based position,
 * steps the statement and closes it in a `finally` block. Reads pass read-only and no transaction;
 * writes pass writable and in a transaction. Row queries that join `knowledge_documents` return
 * only active chunks whose document's sensitivity is not 'secret'; the vector-missing, counting,
 * content and first-chunk queries read `knowledge_chunks` alone. The database handle and the
 * insert adapter are the only state shared between calls.
 */
package com.zaltetor.huibrain2.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * Takes the `RoomDatabase` that every query in the class runs against; the object itself keeps no
 * per-call state.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
class KnowledgeChunkDao_Impl(
  __db: RoomDatabase,
) : KnowledgeChunkDao {
  /**
   * The constructor parameter has the same name, so `init` must assign it through `this.__db`.
   */
  private val __db: RoomDatabase

  /**
   * Holds the INSERT text together with how one `KnowledgeChunk` is bound to it, and `insert`
   * reuses it on every call.
   */
  private val __insertAdapterOfKnowledgeChunk: EntityInsertAdapter<KnowledgeChunk>
  init {
    this.__db = __db
    // The adapter is built once per DAO instance, so its SQL and its binding code stay fixed for
    // the object's lifetime.
    this.__insertAdapterOfKnowledgeChunk = object : EntityInsertAdapter<KnowledgeChunk>() {
      // OR ABORT makes a constraint conflict, such as an id that already exists, fail the
      // statement with an error instead of replacing the row. `nullif(?, 0)` turns a bound id of 0
      // into NULL, so a chunk with id 0 is written without a key of its own, while an id such as
      // 42 is written as 42.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `knowledge_chunks` (`id`,`content`,`sourceDocumentId`,`chunkIndex`,`vectorBlob`,`type`,`status`,`sourceChatEventIds`,`ftsText`,`turnId`,`createdAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)"

      // The positions 1 to 11 must follow the column list in `createQuery`; a field bound at the
      // wrong index would land in the wrong column without any error.
      protected override fun bind(statement: SQLiteStatement, entity: KnowledgeChunk) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.content)
        statement.bindText(3, entity.sourceDocumentId)
        // `chunkIndex` is an Int and is widened to Long, because SQLite integers are bound as
        // 64-bit values.
        statement.bindLong(4, entity.chunkIndex.toLong())
        // A null vector is stored as SQL NULL, which is the state `getChunksMissingVector` looks
        // for and the state the vector queries leave out with `IS NOT NULL`.
        val _tmpVectorBlob: ByteArray? = entity.vectorBlob
        if (_tmpVectorBlob == null) {
          statement.bindNull(5)
        } else {
          statement.bindBlob(5, _tmpVectorBlob)
        }
        statement.bindText(6, entity.type)
        statement.bindText(7, entity.status)
        // The nullable text fields at positions 8, 9 and 10 follow the same pattern: Kotlin null
        // becomes SQL NULL, and any other value is bound as text.
        val _tmpSourceChatEventIds: String? = entity.sourceChatEventIds
        if (_tmpSourceChatEventIds == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpSourceChatEventIds)
        }
        val _tmpFtsText: String? = entity.ftsText
        if (_tmpFtsText == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpFtsText)
        }
        val _tmpTurnId: String? = entity.turnId
        if (_tmpTurnId == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpTurnId)
        }
        // `createdAt` is bound as a plain Long at the last position; the code does not touch its
        // value.
        statement.bindLong(11, entity.createdAt)
      }
    }
  }

  /**
   * Runs as a writable call in a transaction and returns the row id that `insertAndReturnId`
   * reports for the new row. A conflict raised by OR ABORT leaves this method as an exception
   * rather than as a return value.
   */
  public override suspend fun insert(chunk: KnowledgeChunk): Long = performSuspending(__db, false,
      true) { _connection ->
    val _result: Long = __insertAdapterOfKnowledgeChunk.insertAndReturnId(_connection, chunk)
    _result
  }

  /**
   * The inner join drops any chunk whose `sourceDocumentId` has no row in `knowledge_documents`.
   * Sorting by `chunkIndex` returns the chunks in document order, for example 0, 1, 2 whatever
   * order they were inserted in.
   */
  public override suspend
      fun getActiveChunksByDocument(docId: String): List<KnowledgeChunk> {
    val _sql: String =
        "SELECT c.* FROM knowledge_chunks c JOIN knowledge_documents d ON c.sourceDocumentId = d.docId WHERE c.sourceDocumentId = ? AND c.status = 'active' AND d.sensitivity != 'secret' ORDER BY c.chunkIndex ASC"
    // The `true, false` arguments make this a read-only call that is not wrapped in a transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The `finally` block closes the prepared statement even when binding or reading a row
      // throws.
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, docId)
        // Column positions are looked up by name once, before the loop. `c.*` yields the table's
        // own columns, and a missing name throws here before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfSourceDocumentId: Int = getColumnIndexOrThrow(_stmt, "sourceDocumentId")
        val _columnIndexOfChunkIndex: Int = getColumnIndexOrThrow(_stmt, "chunkIndex")
        val _columnIndexOfVectorBlob: Int = getColumnIndexOrThrow(_stmt, "vectorBlob")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfSourceChatEventIds: Int = getColumnIndexOrThrow(_stmt, "sourceChatEventIds")
        val _columnIndexOfFtsText: Int = getColumnIndexOrThrow(_stmt, "ftsText")
        val _columnIndexOfTurnId: Int = getColumnIndexOrThrow(_stmt, "turnId")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<KnowledgeChunk> = mutableListOf()
        // `step()` returns true while a row is available, and each row becomes exactly one
        // `KnowledgeChunk`. When nothing matches, the loop never runs and an empty list is
        // returned.
        while (_stmt.step()) {
          val _item: KnowledgeChunk
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpSourceDocumentId: String
          _tmpSourceDocumentId = _stmt.getText(_columnIndexOfSourceDocumentId)
          val _tmpChunkIndex: Int
          // The value is read as a Long and narrowed with `toInt()` to fit the Int field.
          _tmpChunkIndex = _stmt.getLong(_columnIndexOfChunkIndex).toInt()
          val _tmpVectorBlob: ByteArray?
          if (_stmt.isNull(_columnIndexOfVectorBlob)) {
            _tmpVectorBlob = null
          } else {
            _tmpVectorBlob = _stmt.getBlob(_columnIndexOfVectorBlob)
          }
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpSourceChatEventIds: String?
          if (_stmt.isNull(_columnIndexOfSourceChatEventIds)) {
            _tmpSourceChatEventIds = null
          } else {
            _tmpSourceChatEventIds = _stmt.getText(_columnIndexOfSourceChatEventIds)
          }
          val _tmpFtsText: String?
          if (_stmt.isNull(_columnIndexOfFtsText)) {
            _tmpFtsText = null
          } else {
            _tmpFtsText = _stmt.getText(_columnIndexOfFtsText)
          }
          val _tmpTurnId: String?
          if (_stmt.isNull(_columnIndexOfTurnId)) {
            _tmpTurnId = null
          } else {
            _tmpTurnId = _stmt.getText(_columnIndexOfTurnId)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          // The constructor arguments are positional, so their order must match the
          // `KnowledgeChunk` parameter list.
          _item =
              KnowledgeChunk(_tmpId,_tmpContent,_tmpSourceDocumentId,_tmpChunkIndex,_tmpVectorBlob,_tmpType,_tmpStatus,_tmpSourceChatEventIds,_tmpFtsText,_tmpTurnId,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every active chunk that has a vector across all non-secret documents. There is no
   * ORDER BY, so the order of the rows is whatever SQLite produces.
   */
  public override suspend fun getActiveVectorChunks(): List<KnowledgeChunk> {
    val _sql: String =
        "SELECT c.* FROM knowledge_chunks c JOIN knowledge_documents d ON c.sourceDocumentId = d.docId WHERE c.status = 'active' AND c.vectorBlob IS NOT NULL AND d.sensitivity != 'secret'"
    // Uses the same read-only, no-transaction call and the same row mapping as
    // `getActiveChunksByDocument`; only the WHERE clause differs.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfSourceDocumentId: Int = getColumnIndexOrThrow(_stmt, "sourceDocumentId")
        val _columnIndexOfChunkIndex: Int = getColumnIndexOrThrow(_stmt, "chunkIndex")
        val _columnIndexOfVectorBlob: Int = getColumnIndexOrThrow(_stmt, "vectorBlob")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfSourceChatEventIds: Int = getColumnIndexOrThrow(_stmt, "sourceChatEventIds")
        val _columnIndexOfFtsText: Int = getColumnIndexOrThrow(_stmt, "ftsText")
        val _columnIndexOfTurnId: Int = getColumnIndexOrThrow(_stmt, "turnId")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<KnowledgeChunk> = mutableListOf()
        while (_stmt.step()) {
          val _item: KnowledgeChunk
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpSourceDocumentId: String
          _tmpSourceDocumentId = _stmt.getText(_columnIndexOfSourceDocumentId)
          val _tmpChunkIndex: Int
          _tmpChunkIndex = _stmt.getLong(_columnIndexOfChunkIndex).toInt()
          val _tmpVectorBlob: ByteArray?
          if (_stmt.isNull(_columnIndexOfVectorBlob)) {
            _tmpVectorBlob = null
          } else {
            _tmpVectorBlob = _stmt.getBlob(_columnIndexOfVectorBlob)
          }
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpSourceChatEventIds: String?
          if (_stmt.isNull(_columnIndexOfSourceChatEventIds)) {
            _tmpSourceChatEventIds = null
          } else {
            _tmpSourceChatEventIds = _stmt.getText(_columnIndexOfSourceChatEventIds)
          }
          val _tmpFtsText: String?
          if (_stmt.isNull(_columnIndexOfFtsText)) {
            _tmpFtsText = null
          } else {
            _tmpFtsText = _stmt.getText(_columnIndexOfFtsText)
          }
          val _tmpTurnId: String?
          if (_stmt.isNull(_columnIndexOfTurnId)) {
            _tmpTurnId = null
          } else {
            _tmpTurnId = _stmt.getText(_columnIndexOfTurnId)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item =
              KnowledgeChunk(_tmpId,_tmpContent,_tmpSourceDocumentId,_tmpChunkIndex,_tmpVectorBlob,_tmpType,_tmpStatus,_tmpSourceChatEventIds,_tmpFtsText,_tmpTurnId,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend
      /**
       * Applies the same filters as `getActiveVectorChunks` and narrows the result to one
       * document. Unlike `getActiveChunksByDocument`, it does not sort by `chunkIndex`.
       */
      fun getActiveVectorChunksByDocument(docId: String): List<KnowledgeChunk> {
    val _sql: String =
        "SELECT c.* FROM knowledge_chunks c JOIN knowledge_documents d ON c.sourceDocumentId = d.docId WHERE c.status = 'active' AND c.vectorBlob IS NOT NULL AND c.sourceDocumentId = ? AND d.sensitivity != 'secret'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // `docId` fills the only placeholder, position 1.
        _stmt.bindText(_argIndex, docId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfSourceDocumentId: Int = getColumnIndexOrThrow(_stmt, "sourceDocumentId")
        val _columnIndexOfChunkIndex: Int = getColumnIndexOrThrow(_stmt, "chunkIndex")
        val _columnIndexOfVectorBlob: Int = getColumnIndexOrThrow(_stmt, "vectorBlob")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfSourceChatEventIds: Int = getColumnIndexOrThrow(_stmt, "sourceChatEventIds")
        val _columnIndexOfFtsText: Int = getColumnIndexOrThrow(_stmt, "ftsText")
        val _columnIndexOfTurnId: Int = getColumnIndexOrThrow(_stmt, "turnId")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<KnowledgeChunk> = mutableListOf()
        while (_stmt.step()) {
          val _item: KnowledgeChunk
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpSourceDocumentId: String
          _tmpSourceDocumentId = _stmt.getText(_columnIndexOfSourceDocumentId)
          val _tmpChunkIndex: Int
          _tmpChunkIndex = _stmt.getLong(_columnIndexOfChunkIndex).toInt()
          val _tmpVectorBlob: ByteArray?
          if (_stmt.isNull(_columnIndexOfVectorBlob)) {
            _tmpVectorBlob = null
          } else {
            _tmpVectorBlob = _stmt.getBlob(_columnIndexOfVectorBlob)
          }
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpSourceChatEventIds: String?
          if (_stmt.isNull(_columnIndexOfSourceChatEventIds)) {
            _tmpSourceChatEventIds = null
          } else {
            _tmpSourceChatEventIds = _stmt.getText(_columnIndexOfSourceChatEventIds)
          }
          val _tmpFtsText: String?
          if (_stmt.isNull(_columnIndexOfFtsText)) {
            _tmpFtsText = null
          } else {
            _tmpFtsText = _stmt.getText(_columnIndexOfFtsText)
          }
          val _tmpTurnId: String?
          if (_stmt.isNull(_columnIndexOfTurnId)) {
            _tmpTurnId = null
          } else {
            _tmpTurnId = _stmt.getText(_columnIndexOfTurnId)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item =
              KnowledgeChunk(_tmpId,_tmpContent,_tmpSourceDocumentId,_tmpChunkIndex,_tmpVectorBlob,_tmpType,_tmpStatus,_tmpSourceChatEventIds,_tmpFtsText,_tmpTurnId,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The SQL is built on each call because the number of placeholders in the IN list depends on how
   * many ids are passed in.
   */
  public override suspend fun getByIds(ids: List<Long>): List<KnowledgeChunk> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT c.* FROM knowledge_chunks c JOIN knowledge_documents d ON c.sourceDocumentId = d.docId WHERE c.id IN (")
    val _inputSize: Int = ids.size
    // `appendPlaceholders` writes one `?` for each id, separated by commas. For example, ids [5,
    // 9, 12] give `IN (?,?,?)`.
    appendPlaceholders(_stringBuilder, _inputSize)
    // Ids that point to inactive chunks, to chunks of secret documents or to no row at all are
    // left out without notice. The result can therefore be shorter than `ids`, and because there
    // is no ORDER BY its order does not follow `ids`.
    _stringBuilder.append(") AND c.status = 'active' AND d.sensitivity != 'secret'")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // `_argIndex` starts at 1 and moves up once per id, so the nth id fills the nth
        // placeholder. In the example above, 5 goes to 1, 9 to 2 and 12 to 3.
        for (_item: Long in ids) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfSourceDocumentId: Int = getColumnIndexOrThrow(_stmt, "sourceDocumentId")
        val _columnIndexOfChunkIndex: Int = getColumnIndexOrThrow(_stmt, "chunkIndex")
        val _columnIndexOfVectorBlob: Int = getColumnIndexOrThrow(_stmt, "vectorBlob")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfSourceChatEventIds: Int = getColumnIndexOrThrow(_stmt, "sourceChatEventIds")
        val _columnIndexOfFtsText: Int = getColumnIndexOrThrow(_stmt, "ftsText")
        val _columnIndexOfTurnId: Int = getColumnIndexOrThrow(_stmt, "turnId")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<KnowledgeChunk> = mutableListOf()
        // A table row matches IN only once, so an id listed twice in `ids` still yields a single
        // chunk.
        while (_stmt.step()) {
          val _item_1: KnowledgeChunk
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpSourceDocumentId: String
          _tmpSourceDocumentId = _stmt.getText(_columnIndexOfSourceDocumentId)
          val _tmpChunkIndex: Int
          _tmpChunkIndex = _stmt.getLong(_columnIndexOfChunkIndex).toInt()
          val _tmpVectorBlob: ByteArray?
          if (_stmt.isNull(_columnIndexOfVectorBlob)) {
            _tmpVectorBlob = null
          } else {
            _tmpVectorBlob = _stmt.getBlob(_columnIndexOfVectorBlob)
          }
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpSourceChatEventIds: String?
          if (_stmt.isNull(_columnIndexOfSourceChatEventIds)) {
            _tmpSourceChatEventIds = null
          } else {
            _tmpSourceChatEventIds = _stmt.getText(_columnIndexOfSourceChatEventIds)
          }
          val _tmpFtsText: String?
          if (_stmt.isNull(_columnIndexOfFtsText)) {
            _tmpFtsText = null
          } else {
            _tmpFtsText = _stmt.getText(_columnIndexOfFtsText)
          }
          val _tmpTurnId: String?
          if (_stmt.isNull(_columnIndexOfTurnId)) {
            _tmpTurnId = null
          } else {
            _tmpTurnId = _stmt.getText(_columnIndexOfTurnId)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item_1 =
              KnowledgeChunk(_tmpId,_tmpContent,_tmpSourceDocumentId,_tmpChunkIndex,_tmpVectorBlob,_tmpType,_tmpStatus,_tmpSourceChatEventIds,_tmpFtsText,_tmpTurnId,_tmpCreatedAt)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Has no join, so unlike the other row queries it also returns active chunks of secret documents
   * and chunks whose document row does not exist. Every returned chunk has a null `vectorBlob`.
   */
  public override suspend fun getChunksMissingVector(): List<KnowledgeChunk> {
    val _sql: String = "SELECT * FROM knowledge_chunks WHERE status = 'active' AND vectorBlob IS NULL"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _columnIndexOfSourceDocumentId: Int = getColumnIndexOrThrow(_stmt, "sourceDocumentId")
        val _columnIndexOfChunkIndex: Int = getColumnIndexOrThrow(_stmt, "chunkIndex")
        val _columnIndexOfVectorBlob: Int = getColumnIndexOrThrow(_stmt, "vectorBlob")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfSourceChatEventIds: Int = getColumnIndexOrThrow(_stmt, "sourceChatEventIds")
        val _columnIndexOfFtsText: Int = getColumnIndexOrThrow(_stmt, "ftsText")
        val _columnIndexOfTurnId: Int = getColumnIndexOrThrow(_stmt, "turnId")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<KnowledgeChunk> = mutableListOf()
        while (_stmt.step()) {
          val _item: KnowledgeChunk
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          val _tmpSourceDocumentId: String
          _tmpSourceDocumentId = _stmt.getText(_columnIndexOfSourceDocumentId)
          val _tmpChunkIndex: Int
          _tmpChunkIndex = _stmt.getLong(_columnIndexOfChunkIndex).toInt()
          val _tmpVectorBlob: ByteArray?
          if (_stmt.isNull(_columnIndexOfVectorBlob)) {
            _tmpVectorBlob = null
          } else {
            _tmpVectorBlob = _stmt.getBlob(_columnIndexOfVectorBlob)
          }
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpSourceChatEventIds: String?
          if (_stmt.isNull(_columnIndexOfSourceChatEventIds)) {
            _tmpSourceChatEventIds = null
          } else {
            _tmpSourceChatEventIds = _stmt.getText(_columnIndexOfSourceChatEventIds)
          }
          val _tmpFtsText: String?
          if (_stmt.isNull(_columnIndexOfFtsText)) {
            _tmpFtsText = null
          } else {
            _tmpFtsText = _stmt.getText(_columnIndexOfFtsText)
          }
          val _tmpTurnId: String?
          if (_stmt.isNull(_columnIndexOfTurnId)) {
            _tmpTurnId = null
          } else {
            _tmpTurnId = _stmt.getText(_columnIndexOfTurnId)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item =
              KnowledgeChunk(_tmpId,_tmpContent,_tmpSourceDocumentId,_tmpChunkIndex,_tmpVectorBlob,_tmpType,_tmpStatus,_tmpSourceChatEventIds,_tmpFtsText,_tmpTurnId,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts active chunks in the table without looking at document sensitivity.
   */
  public override suspend fun getActiveCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM knowledge_chunks WHERE status = 'active'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // `COUNT(*)` yields exactly one row even when the table is empty, so the value read here
        // is 0 in that case. The else branch also gives 0 if no row comes back.
        if (_stmt.step()) {
          val _tmp: Int
          // Index 0 is used directly because the query selects a single column.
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
   * Groups the active chunks by document. For example, a document with 4 active chunks of which
   * one has no vector gives chunkCount 4 and missingVectorCount 1. A document that has no active
   * chunks produces no row.
   */
  public override suspend fun countAllByDocument(): List<DocChunkStats> {
    val _sql: String =
        "SELECT sourceDocumentId AS docId, COUNT(*) AS chunkCount, SUM(CASE WHEN vectorBlob IS NULL THEN 1 ELSE 0 END) AS missingVectorCount FROM knowledge_chunks WHERE status = 'active' GROUP BY sourceDocumentId"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Fixed indexes 0, 1 and 2 match the order of the SELECT list. The aliases name the result
        // columns but are not looked up here.
        val _columnIndexOfDocId: Int = 0
        val _columnIndexOfChunkCount: Int = 1
        val _columnIndexOfMissingVectorCount: Int = 2
        val _result: MutableList<DocChunkStats> = mutableListOf()
        while (_stmt.step()) {
          val _item: DocChunkStats
          val _tmpDocId: String
          _tmpDocId = _stmt.getText(_columnIndexOfDocId)
          val _tmpChunkCount: Int
          _tmpChunkCount = _stmt.getLong(_columnIndexOfChunkCount).toInt()
          val _tmpMissingVectorCount: Int
          // Each group holds at least one row, so the SUM of 0s and 1s is a whole number no larger
          // than `chunkCount`.
          _tmpMissingVectorCount = _stmt.getLong(_columnIndexOfMissingVectorCount).toInt()
          _item = DocChunkStats(_tmpDocId,_tmpChunkCount,_tmpMissingVectorCount)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Matches only active chunks at index 0 whose content equals `firstChunk` exactly, returning one
   * document id per matching row. The list is empty when nothing matches.
   */
  public override suspend fun findDocumentsByFirstChunk(firstChunk: String): List<String> {
    val _sql: String =
        "SELECT sourceDocumentId FROM knowledge_chunks WHERE status = 'active' AND chunkIndex = 0 AND content = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, firstChunk)
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          // Index 0 is the single selected column, `sourceDocumentId`.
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
   * Returns only the text of a document's active chunks, ordered by `chunkIndex`. There is no
   * join, so document sensitivity is not checked.
   */
  public override suspend
      fun getActiveChunkContentsByDocument(docId: String): List<String> {
    val _sql: String =
        "SELECT content FROM knowledge_chunks WHERE sourceDocumentId = ? AND status = 'active' ORDER BY chunkIndex ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, docId)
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
   * Overwrites the vector of a single chunk, whatever its status.
   */
  public override suspend fun updateVector(id: Long, vector: ByteArray) {
    val _sql: String = "UPDATE knowledge_chunks SET vectorBlob = ? WHERE id = ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The blob fills position 1 and the id fills position 2, matching the order of the
        // placeholders in the UPDATE.
        _stmt.bindBlob(_argIndex, vector)
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        // A single `step()` executes the UPDATE. If no row has this id, nothing changes and no
        // error is raised.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every chunk of the document, whatever its status, in one statement inside a
   * transaction. It does not touch the document row.
   */
  public override suspend fun deleteByDocument(docId: String) {
    val _sql: String = "DELETE FROM knowledge_chunks WHERE sourceDocumentId = ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, docId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * `turnId = ?` never matches a row whose `turnId` is NULL, so chunks stored without a turn
   * survive every call.
   */
  public override suspend fun deleteByTurnId(turnId: String) {
    val _sql: String = "DELETE FROM knowledge_chunks WHERE turnId = ?"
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
     * Returns no converter classes; every field is bound directly as a Long, text or blob.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
