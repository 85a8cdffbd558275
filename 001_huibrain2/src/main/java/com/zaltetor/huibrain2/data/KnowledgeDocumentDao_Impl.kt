/*
 * Implements KnowledgeDocumentDao on a Room database for the knowledge_documents table, storing
 * each KnowledgeDocument as thirteen columns of text and integers. Inserts and whole-row updates
 * go through two adapters built once in init, and those adapters bind the entity's properties in a
 * fixed column order. Every other method prepares its own SQL statement on a connection handed
 * over by performSuspending. It binds arguments by 1-based position, steps the statement, and
 * closes it in a finally block. Reads map each row back into the KnowledgeDocument constructor in
 * the same column order, while writes run as single statements on a writable connection inside a
 * transaction.
 */
package com.zaltetor.huibrain2.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * Holds the database and the two entity adapters, so the fields must be set in init before any
 * method runs.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION")
class KnowledgeDocumentDao_Impl(
  __db: RoomDatabase,
) : KnowledgeDocumentDao {
  /**
   * Source of every connection: each method passes it to performSuspending, which lends a
   * connection only for the length of the lambda.
   */
  private val __db: RoomDatabase

  /**
   * Builds and binds the whole-row INSERT used by insert; its placeholder order must stay in step
   * with the bind calls below.
   */
  private val __insertAdapterOfKnowledgeDocument: EntityInsertAdapter<KnowledgeDocument>

  /**
   * Builds and binds the whole-row UPDATE used by update, which finds its target row by the
   * entity's docId.
   */
  private val __updateAdapterOfKnowledgeDocument: EntityDeleteOrUpdateAdapter<KnowledgeDocument>
  /**
   * Both adapters are anonymous objects that capture nothing but their SQL and bind logic, so one
   * instance of each is reused for every call.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfKnowledgeDocument = object : EntityInsertAdapter<KnowledgeDocument>() {
      // OR REPLACE means that when a new row conflicts with an existing one on a unique or primary
      // key, SQLite deletes the old row and writes the new one instead of failing.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `knowledge_documents` (`docId`,`title`,`tags`,`type`,`summary`,`sensitivity`,`pinned`,`catalogPending`,`catalogRetryCount`,`turnId`,`missingPages`,`createdAt`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Positions 1 to 13 follow the column list in createQuery exactly; reordering either side
      // without the other would write values into the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: KnowledgeDocument) {
        statement.bindText(1, entity.docId)
        statement.bindText(2, entity.title)
        statement.bindText(3, entity.tags)
        statement.bindText(4, entity.type)
        statement.bindText(5, entity.summary)
        statement.bindText(6, entity.sensitivity)
        // Booleans are stored as integers, so pinned = true is written as 1 and false as 0; the
        // read methods turn any nonzero value back into true.
        val _tmp: Int = if (entity.pinned) 1 else 0
        statement.bindLong(7, _tmp.toLong())
        val _tmp_1: Int = if (entity.catalogPending) 1 else 0
        statement.bindLong(8, _tmp_1.toLong())
        // The Int retry count is widened to Long because the statement only binds 64-bit integers.
        statement.bindLong(9, entity.catalogRetryCount.toLong())
        // A null turnId is bound as SQL NULL rather than as text, so deleteByTurnId and the isNull
        // checks on read can tell it apart from any string.
        val _tmpTurnId: String? = entity.turnId
        if (_tmpTurnId == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpTurnId)
        }
        // missingPages follows the same rule: Kotlin null becomes SQL NULL, and any string,
        // including an empty one, is stored as text.
        val _tmpMissingPages: String? = entity.missingPages
        if (_tmpMissingPages == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpMissingPages)
        }
        // Both timestamps are stored unchanged as Long values; the read queries sort on them as
        // plain numbers.
        statement.bindLong(12, entity.createdAt)
        statement.bindLong(13, entity.updatedAt)
      }
    }
    this.__updateAdapterOfKnowledgeDocument = object : EntityDeleteOrUpdateAdapter<KnowledgeDocument>() {
      // Fourteen placeholders: thirteen for SET and a fourteenth for the WHERE docId match. OR
      // ABORT makes a constraint violation cancel this statement. If no row has the docId, nothing
      // changes and no error is raised.
      protected override fun createQuery(): String = "UPDATE OR ABORT `knowledge_documents` SET `docId` = ?,`title` = ?,`tags` = ?,`type` = ?,`summary` = ?,`sensitivity` = ?,`pinned` = ?,`catalogPending` = ?,`catalogRetryCount` = ?,`turnId` = ?,`missingPages` = ?,`createdAt` = ?,`updatedAt` = ? WHERE `docId` = ?"

      // Positions 1 to 13 repeat the insert binding; only the extra WHERE argument at 14 differs.
      protected override fun bind(statement: SQLiteStatement, entity: KnowledgeDocument) {
        statement.bindText(1, entity.docId)
        statement.bindText(2, entity.title)
        statement.bindText(3, entity.tags)
        statement.bindText(4, entity.type)
        statement.bindText(5, entity.summary)
        statement.bindText(6, entity.sensitivity)
        val _tmp: Int = if (entity.pinned) 1 else 0
        statement.bindLong(7, _tmp.toLong())
        val _tmp_1: Int = if (entity.catalogPending) 1 else 0
        statement.bindLong(8, _tmp_1.toLong())
        statement.bindLong(9, entity.catalogRetryCount.toLong())
        val _tmpTurnId: String? = entity.turnId
        if (_tmpTurnId == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpTurnId)
        }
        val _tmpMissingPages: String? = entity.missingPages
        if (_tmpMissingPages == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpMissingPages)
        }
        statement.bindLong(12, entity.createdAt)
        statement.bindLong(13, entity.updatedAt)
        // The WHERE argument is the same entity.docId bound at position 1, so the row is matched
        // and rewritten under its own id, and update can never change a document's id.
        statement.bindText(14, entity.docId)
      }
    }
  }

  /**
   * Passing false and true asks performSuspending for a writable connection inside a transaction,
   * so a failing insert leaves the table unchanged.
   */
  public override suspend fun insert(document: KnowledgeDocument): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfKnowledgeDocument.insert(_connection, document)
  }

  /**
   * Returns nothing, so a caller cannot tell whether a row matched; handle's affected-row result
   * is dropped.
   */
  public override suspend fun update(document: KnowledgeDocument): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfKnowledgeDocument.handle(_connection, document)
  }

  /**
   * Lists every document whose sensitivity is not the text 'secret', pinned ones first and then
   * the newest updatedAt. For example, a pinned row updated at 5 comes before an unpinned row
   * updated at 9.
   */
  public override suspend fun getAllForCatalog(): List<KnowledgeDocument> {
    val _sql: String = "SELECT * FROM knowledge_documents WHERE sensitivity != 'secret' ORDER BY pinned DESC, updatedAt DESC"
    // true, false requests a read-only connection with no transaction, which is enough for a
    // single SELECT.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are looked up by name once, before the loop, and reused for every row;
        // a missing column throws here before any row is read.
        val _columnIndexOfDocId: Int = getColumnIndexOrThrow(_stmt, "docId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfSummary: Int = getColumnIndexOrThrow(_stmt, "summary")
        val _columnIndexOfSensitivity: Int = getColumnIndexOrThrow(_stmt, "sensitivity")
        val _columnIndexOfPinned: Int = getColumnIndexOrThrow(_stmt, "pinned")
        val _columnIndexOfCatalogPending: Int = getColumnIndexOrThrow(_stmt, "catalogPending")
        val _columnIndexOfCatalogRetryCount: Int = getColumnIndexOrThrow(_stmt, "catalogRetryCount")
        val _columnIndexOfTurnId: Int = getColumnIndexOrThrow(_stmt, "turnId")
        val _columnIndexOfMissingPages: Int = getColumnIndexOrThrow(_stmt, "missingPages")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        // An empty result leaves this list empty, so callers get an empty list rather than null.
        val _result: MutableList<KnowledgeDocument> = mutableListOf()
        // step moves to the next row and returns false once rows run out, which ends the loop.
        while (_stmt.step()) {
          val _item: KnowledgeDocument
          val _tmpDocId: String
          _tmpDocId = _stmt.getText(_columnIndexOfDocId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpTags: String
          _tmpTags = _stmt.getText(_columnIndexOfTags)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpSummary: String
          _tmpSummary = _stmt.getText(_columnIndexOfSummary)
          val _tmpSensitivity: String
          _tmpSensitivity = _stmt.getText(_columnIndexOfSensitivity)
          val _tmp: Int
          // Read as Long, narrowed to Int, then compared with 0, so 1 gives true and 0 gives
          // false.
          _tmp = _stmt.getLong(_columnIndexOfPinned).toInt()
          val _tmpPinned: Boolean
          _tmpPinned = _tmp != 0
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfCatalogPending).toInt()
          val _tmpCatalogPending: Boolean
          _tmpCatalogPending = _tmp_1 != 0
          val _tmpCatalogRetryCount: Int
          // The retry count is read as Long and narrowed to Int to match the entity's field type.
          _tmpCatalogRetryCount = _stmt.getLong(_columnIndexOfCatalogRetryCount).toInt()
          val _tmpTurnId: String?
          if (_stmt.isNull(_columnIndexOfTurnId)) {
            _tmpTurnId = null
          } else {
            _tmpTurnId = _stmt.getText(_columnIndexOfTurnId)
          }
          val _tmpMissingPages: String?
          if (_stmt.isNull(_columnIndexOfMissingPages)) {
            _tmpMissingPages = null
          } else {
            _tmpMissingPages = _stmt.getText(_columnIndexOfMissingPages)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          // The arguments are positional and must match the order of KnowledgeDocument's
          // constructor parameters.
          _item = KnowledgeDocument(_tmpDocId,_tmpTitle,_tmpTags,_tmpType,_tmpSummary,_tmpSensitivity,_tmpPinned,_tmpCatalogPending,_tmpCatalogRetryCount,_tmpTurnId,_tmpMissingPages,_tmpCreatedAt,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the prepared statement even when a column lookup or row
        // mapping throws.
        _stmt.close()
      }
    }
  }

  /**
   * Same row mapping and order as getAllForCatalog but with no sensitivity filter, so rows marked
   * 'secret' are included.
   */
  public override suspend fun getAllForManagement(): List<KnowledgeDocument> {
    val _sql: String = "SELECT * FROM knowledge_documents ORDER BY pinned DESC, updatedAt DESC"
    // A read-only connection with no transaction, as in the other queries.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfDocId: Int = getColumnIndexOrThrow(_stmt, "docId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfSummary: Int = getColumnIndexOrThrow(_stmt, "summary")
        val _columnIndexOfSensitivity: Int = getColumnIndexOrThrow(_stmt, "sensitivity")
        val _columnIndexOfPinned: Int = getColumnIndexOrThrow(_stmt, "pinned")
        val _columnIndexOfCatalogPending: Int = getColumnIndexOrThrow(_stmt, "catalogPending")
        val _columnIndexOfCatalogRetryCount: Int = getColumnIndexOrThrow(_stmt, "catalogRetryCount")
        val _columnIndexOfTurnId: Int = getColumnIndexOrThrow(_stmt, "turnId")
        val _columnIndexOfMissingPages: Int = getColumnIndexOrThrow(_stmt, "missingPages")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<KnowledgeDocument> = mutableListOf()
        while (_stmt.step()) {
          val _item: KnowledgeDocument
          val _tmpDocId: String
          _tmpDocId = _stmt.getText(_columnIndexOfDocId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpTags: String
          _tmpTags = _stmt.getText(_columnIndexOfTags)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpSummary: String
          _tmpSummary = _stmt.getText(_columnIndexOfSummary)
          val _tmpSensitivity: String
          _tmpSensitivity = _stmt.getText(_columnIndexOfSensitivity)
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfPinned).toInt()
          val _tmpPinned: Boolean
          _tmpPinned = _tmp != 0
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfCatalogPending).toInt()
          val _tmpCatalogPending: Boolean
          _tmpCatalogPending = _tmp_1 != 0
          val _tmpCatalogRetryCount: Int
          _tmpCatalogRetryCount = _stmt.getLong(_columnIndexOfCatalogRetryCount).toInt()
          val _tmpTurnId: String?
          if (_stmt.isNull(_columnIndexOfTurnId)) {
            _tmpTurnId = null
          } else {
            _tmpTurnId = _stmt.getText(_columnIndexOfTurnId)
          }
          val _tmpMissingPages: String?
          if (_stmt.isNull(_columnIndexOfMissingPages)) {
            _tmpMissingPages = null
          } else {
            _tmpMissingPages = _stmt.getText(_columnIndexOfMissingPages)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          // Built from the same thirteen values, in constructor order, as in the other read
          // methods.
          _item = KnowledgeDocument(_tmpDocId,_tmpTitle,_tmpTags,_tmpType,_tmpSummary,_tmpSensitivity,_tmpPinned,_tmpCatalogPending,_tmpCatalogRetryCount,_tmpTurnId,_tmpMissingPages,_tmpCreatedAt,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        // The statement is released whether or not the loop completes.
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one document by docId and returns null when no row matches.
   */
  public override suspend fun getById(docId: String): KnowledgeDocument? {
    val _sql: String = "SELECT * FROM knowledge_documents WHERE docId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The single placeholder is at index 1, since SQLite argument positions start at 1.
        _stmt.bindText(_argIndex, docId)
        val _columnIndexOfDocId: Int = getColumnIndexOrThrow(_stmt, "docId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfSummary: Int = getColumnIndexOrThrow(_stmt, "summary")
        val _columnIndexOfSensitivity: Int = getColumnIndexOrThrow(_stmt, "sensitivity")
        val _columnIndexOfPinned: Int = getColumnIndexOrThrow(_stmt, "pinned")
        val _columnIndexOfCatalogPending: Int = getColumnIndexOrThrow(_stmt, "catalogPending")
        val _columnIndexOfCatalogRetryCount: Int = getColumnIndexOrThrow(_stmt, "catalogRetryCount")
        val _columnIndexOfTurnId: Int = getColumnIndexOrThrow(_stmt, "turnId")
        val _columnIndexOfMissingPages: Int = getColumnIndexOrThrow(_stmt, "missingPages")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: KnowledgeDocument?
        if (_stmt.step()) {
          val _tmpDocId: String
          _tmpDocId = _stmt.getText(_columnIndexOfDocId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpTags: String
          _tmpTags = _stmt.getText(_columnIndexOfTags)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpSummary: String
          _tmpSummary = _stmt.getText(_columnIndexOfSummary)
          val _tmpSensitivity: String
          _tmpSensitivity = _stmt.getText(_columnIndexOfSensitivity)
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfPinned).toInt()
          val _tmpPinned: Boolean
          _tmpPinned = _tmp != 0
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfCatalogPending).toInt()
          val _tmpCatalogPending: Boolean
          _tmpCatalogPending = _tmp_1 != 0
          val _tmpCatalogRetryCount: Int
          _tmpCatalogRetryCount = _stmt.getLong(_columnIndexOfCatalogRetryCount).toInt()
          val _tmpTurnId: String?
          if (_stmt.isNull(_columnIndexOfTurnId)) {
            _tmpTurnId = null
          } else {
            _tmpTurnId = _stmt.getText(_columnIndexOfTurnId)
          }
          val _tmpMissingPages: String?
          if (_stmt.isNull(_columnIndexOfMissingPages)) {
            _tmpMissingPages = null
          } else {
            _tmpMissingPages = _stmt.getText(_columnIndexOfMissingPages)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result = KnowledgeDocument(_tmpDocId,_tmpTitle,_tmpTags,_tmpType,_tmpSummary,_tmpSensitivity,_tmpPinned,_tmpCatalogPending,_tmpCatalogRetryCount,_tmpTurnId,_tmpMissingPages,_tmpCreatedAt,_tmpUpdatedAt)
        } else {
          // A missing docId gives null rather than an exception.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists documents whose catalogPending flag is 1, oldest createdAt first. Sensitivity is not
   * filtered, so 'secret' rows appear here too.
   */
  public override suspend fun getPendingCatalog(): List<KnowledgeDocument> {
    // catalogPending is compared with 1, the value the adapters write for true; markCatalogDone
    // sets it to 0, which removes the row from this list.
    val _sql: String = "SELECT * FROM knowledge_documents WHERE catalogPending = 1 ORDER BY createdAt ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfDocId: Int = getColumnIndexOrThrow(_stmt, "docId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfSummary: Int = getColumnIndexOrThrow(_stmt, "summary")
        val _columnIndexOfSensitivity: Int = getColumnIndexOrThrow(_stmt, "sensitivity")
        val _columnIndexOfPinned: Int = getColumnIndexOrThrow(_stmt, "pinned")
        val _columnIndexOfCatalogPending: Int = getColumnIndexOrThrow(_stmt, "catalogPending")
        val _columnIndexOfCatalogRetryCount: Int = getColumnIndexOrThrow(_stmt, "catalogRetryCount")
        val _columnIndexOfTurnId: Int = getColumnIndexOrThrow(_stmt, "turnId")
        val _columnIndexOfMissingPages: Int = getColumnIndexOrThrow(_stmt, "missingPages")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<KnowledgeDocument> = mutableListOf()
        while (_stmt.step()) {
          val _item: KnowledgeDocument
          val _tmpDocId: String
          _tmpDocId = _stmt.getText(_columnIndexOfDocId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpTags: String
          _tmpTags = _stmt.getText(_columnIndexOfTags)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpSummary: String
          _tmpSummary = _stmt.getText(_columnIndexOfSummary)
          val _tmpSensitivity: String
          _tmpSensitivity = _stmt.getText(_columnIndexOfSensitivity)
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfPinned).toInt()
          val _tmpPinned: Boolean
          _tmpPinned = _tmp != 0
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfCatalogPending).toInt()
          val _tmpCatalogPending: Boolean
          _tmpCatalogPending = _tmp_1 != 0
          val _tmpCatalogRetryCount: Int
          _tmpCatalogRetryCount = _stmt.getLong(_columnIndexOfCatalogRetryCount).toInt()
          val _tmpTurnId: String?
          if (_stmt.isNull(_columnIndexOfTurnId)) {
            _tmpTurnId = null
          } else {
            _tmpTurnId = _stmt.getText(_columnIndexOfTurnId)
          }
          val _tmpMissingPages: String?
          if (_stmt.isNull(_columnIndexOfMissingPages)) {
            _tmpMissingPages = null
          } else {
            _tmpMissingPages = _stmt.getText(_columnIndexOfMissingPages)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = KnowledgeDocument(_tmpDocId,_tmpTitle,_tmpTags,_tmpType,_tmpSummary,_tmpSensitivity,_tmpPinned,_tmpCatalogPending,_tmpCatalogRetryCount,_tmpTurnId,_tmpMissingPages,_tmpCreatedAt,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        // The statement is closed even if mapping throws.
        _stmt.close()
      }
    }
  }

  /**
   * Lists pinned documents. The query has no ORDER BY, so SQLite sets the order and callers should
   * not rely on it.
   */
  public override suspend fun getPinned(): List<KnowledgeDocument> {
    // Matches rows stored with pinned = 1, which is how the adapters and setPinned write true.
    val _sql: String = "SELECT * FROM knowledge_documents WHERE pinned = 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfDocId: Int = getColumnIndexOrThrow(_stmt, "docId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfSummary: Int = getColumnIndexOrThrow(_stmt, "summary")
        val _columnIndexOfSensitivity: Int = getColumnIndexOrThrow(_stmt, "sensitivity")
        val _columnIndexOfPinned: Int = getColumnIndexOrThrow(_stmt, "pinned")
        val _columnIndexOfCatalogPending: Int = getColumnIndexOrThrow(_stmt, "catalogPending")
        val _columnIndexOfCatalogRetryCount: Int = getColumnIndexOrThrow(_stmt, "catalogRetryCount")
        val _columnIndexOfTurnId: Int = getColumnIndexOrThrow(_stmt, "turnId")
        val _columnIndexOfMissingPages: Int = getColumnIndexOrThrow(_stmt, "missingPages")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<KnowledgeDocument> = mutableListOf()
        while (_stmt.step()) {
          val _item: KnowledgeDocument
          val _tmpDocId: String
          _tmpDocId = _stmt.getText(_columnIndexOfDocId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpTags: String
          _tmpTags = _stmt.getText(_columnIndexOfTags)
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpSummary: String
          _tmpSummary = _stmt.getText(_columnIndexOfSummary)
          val _tmpSensitivity: String
          _tmpSensitivity = _stmt.getText(_columnIndexOfSensitivity)
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfPinned).toInt()
          val _tmpPinned: Boolean
          _tmpPinned = _tmp != 0
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfCatalogPending).toInt()
          val _tmpCatalogPending: Boolean
          _tmpCatalogPending = _tmp_1 != 0
          val _tmpCatalogRetryCount: Int
          _tmpCatalogRetryCount = _stmt.getLong(_columnIndexOfCatalogRetryCount).toInt()
          val _tmpTurnId: String?
          if (_stmt.isNull(_columnIndexOfTurnId)) {
            _tmpTurnId = null
          } else {
            _tmpTurnId = _stmt.getText(_columnIndexOfTurnId)
          }
          val _tmpMissingPages: String?
          if (_stmt.isNull(_columnIndexOfMissingPages)) {
            _tmpMissingPages = null
          } else {
            _tmpMissingPages = _stmt.getText(_columnIndexOfMissingPages)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = KnowledgeDocument(_tmpDocId,_tmpTitle,_tmpTags,_tmpType,_tmpSummary,_tmpSensitivity,_tmpPinned,_tmpCatalogPending,_tmpCatalogRetryCount,_tmpTurnId,_tmpMissingPages,_tmpCreatedAt,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts every row in the table, whatever its sensitivity or flags.
   */
  public override suspend fun getCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM knowledge_documents"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) always yields exactly one row, so the else branch that returns 0 only guards
        // against an empty result.
        if (_stmt.step()) {
          val _tmp: Int
          // The count is the first and only column, so it is read at index 0 with no name lookup.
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
   * Changes only the pinned flag and updatedAt. Refreshing updatedAt moves the document to the top
   * of its pinned group in the lists sorted by updatedAt DESC.
   */
  public override suspend fun setPinned(
    docId: String,
    pinned: Boolean,
    now: Long,
  ) {
    val _sql: String = "UPDATE knowledge_documents SET pinned = ?, updatedAt = ? WHERE docId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // true is bound as 1 and false as 0, the same encoding as the adapters, so getPinned sees
        // the change.
        val _tmp: Int = if (pinned) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, now)
        _argIndex = 3
        _stmt.bindText(_argIndex, docId)
        // A single step runs the UPDATE; an unknown docId changes no row and is not reported.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes the row with this docId; an id that matches nothing is a silent no-op.
   */
  public override suspend fun deleteByDocId(docId: String) {
    val _sql: String = "DELETE FROM knowledge_documents WHERE docId = ?"
    return performSuspending(__db, false, true) { _connection ->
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
   * Removes every row whose turnId equals the argument, possibly several. Rows with a NULL turnId
   * are never matched, because SQL comparison with NULL is never true.
   */
  public override suspend fun deleteByTurnId(turnId: String) {
    val _sql: String = "DELETE FROM knowledge_documents WHERE turnId = ?"
    return performSuspending(__db, false, true) { _connection ->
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
   * Writes the catalog results (title, tags, type and summary), clears catalogPending to 0 and
   * sets updatedAt to now. catalogRetryCount is left at whatever value it had.
   */
  public override suspend fun markCatalogDone(
    docId: String,
    title: String,
    tags: String,
    type: String,
    summary: String,
    now: Long,
  ) {
    val _sql: String = "UPDATE knowledge_documents SET title = ?, tags = ?, type = ?, summary = ?, catalogPending = 0, updatedAt = ? WHERE docId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Arguments are bound in the order they appear in the SQL, with docId last for the WHERE
        // clause.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, title)
        _argIndex = 2
        _stmt.bindText(_argIndex, tags)
        _argIndex = 3
        _stmt.bindText(_argIndex, type)
        _argIndex = 4
        _stmt.bindText(_argIndex, summary)
        _argIndex = 5
        _stmt.bindLong(_argIndex, now)
        _argIndex = 6
        _stmt.bindText(_argIndex, docId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Adds one to the stored count inside SQLite, for example 2 becomes 3, with no read-modify-write
   * in Kotlin. updatedAt is not touched, so the sorted lists do not reorder.
   */
  public override suspend fun incrementCatalogRetry(docId: String) {
    val _sql: String = "UPDATE knowledge_documents SET catalogRetryCount = catalogRetryCount + 1 WHERE docId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // An unknown docId matches no row, so nothing is incremented.
        _stmt.bindText(_argIndex, docId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Rewrites only summary and updatedAt. catalogPending is not changed here, so the row keeps
   * appearing in getPendingCatalog until something else clears the flag.
   */
  public override suspend fun markCatalogGivenUp(
    docId: String,
    summary: String,
    now: Long,
  ) {
    val _sql: String = "UPDATE knowledge_documents SET summary = ?, updatedAt = ? WHERE docId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, summary)
        _argIndex = 2
        _stmt.bindLong(_argIndex, now)
        _argIndex = 3
        _stmt.bindText(_argIndex, docId)
        // Like the other writes, this statement runs inside the transaction that performSuspending
        // opened for it.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reports which type converter classes this DAO needs. The list is empty because every column
   * maps directly to text or integer values.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
