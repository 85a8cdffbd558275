/*
 * Maps ProfileFact objects to rows of the profile_facts table and back, implementing each
 * ProfileFactDao operation with SQL bound by hand over one RoomDatabase. Whole-object writes go
 * through two adapters built once in init: an insert-or-replace and an update keyed on id.
 * Narrower changes go through single UPDATE or DELETE statements. Each write runs through
 * performSuspending in a write transaction, and each read runs as read-only work that prepares a
 * SELECT, binds arguments by 1-based index, looks up column indexes by name and builds one
 * ProfileFact per stepped row. All four recall queries drop rows whose sensitivity is 'secret',
 * while the management, lookup, expiry and dedup reads return such rows too.
 */
package com.zaltetor.huibrain2.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * Holds no mutable state of its own beyond the two adapters, so every call depends only on its
 * arguments and the table contents; the annotation silences unchecked-cast and shadowing warnings,
 * the second because each method reuses local names such as _argIndex, _tmp and _result.
 */
@Suppress("UNCHECKED_CAST", "NAME_SHADOWING")
class ProfileFactDao_Impl(
  __db: RoomDatabase,
) : ProfileFactDao {
  /**
   * The single database handed to every performSuspending call; all reads and writes here go
   * through its connections and its transaction handling.
   */
  private val __db: RoomDatabase

  /**
   * Built once and reused by insert; its SQL text and binding order are fixed at construction.
   */
  private val __insertAdapterOfProfileFact: EntityInsertAdapter<ProfileFact>

  /**
   * Built once and reused by update; unlike the insert adapter it only changes a row that already
   * exists.
   */
  private val __updateAdapterOfProfileFact: EntityDeleteOrUpdateAdapter<ProfileFact>

  /**
   * Both adapters capture nothing from the call site, so they can be created here before any
   * method runs; the methods assume these fields are set, which the init block guarantees before
   * the constructor returns.
   */
  init {
    this.__db = __db
    // INSERT OR REPLACE means a new row that clashes with an existing row on a unique or primary
    // key replaces it instead of failing, so calling insert twice with the same fact leaves one
    // row holding the latest values.
    this.__insertAdapterOfProfileFact = object : EntityInsertAdapter<ProfileFact>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `profile_facts` (`id`,`subject`,`predicate`,`valueJson`,`status`,`confidence`,`salience`,`sensitivity`,`sourceEventIds`,`retentionPolicy`,`expiresAt`,`supersedesFactId`,`turnId`,`createdAt`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Binds the fifteen columns in the exact order of the column list in createQuery;
      // placeholder indexes are 1-based, so column k of the list receives index k, and reordering
      // either side without the other would store values in the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: ProfileFact) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.subject)
        statement.bindText(3, entity.predicate)
        statement.bindText(4, entity.valueJson)
        statement.bindText(5, entity.status)
        // Float widens to Double without loss, and reading it back with getDouble().toFloat()
        // returns the same Float, so confidence survives a round trip unchanged.
        statement.bindDouble(6, entity.confidence.toDouble())
        // Salience is stored as an integer through the Long binding; the read paths narrow it back
        // with toInt().
        statement.bindLong(7, entity.salience.toLong())
        statement.bindText(8, entity.sensitivity)
        statement.bindText(9, entity.sourceEventIds)
        statement.bindText(10, entity.retentionPolicy)
        // The three nullable properties cannot go through bindLong or bindText with a null, so
        // each one is checked and bound with bindNull when absent; this keeps SQL NULL distinct
        // from any real value, which getExpired relies on when it tests expiresAt IS NOT NULL.
        val _tmpExpiresAt: Long? = entity.expiresAt
        if (_tmpExpiresAt == null) {
          statement.bindNull(11)
        } else {
          statement.bindLong(11, _tmpExpiresAt)
        }
        val _tmpSupersedesFactId: String? = entity.supersedesFactId
        if (_tmpSupersedesFactId == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpSupersedesFactId)
        }
        val _tmpTurnId: String? = entity.turnId
        if (_tmpTurnId == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpTurnId)
        }
        // createdAt and updatedAt are non-null Longs and are bound directly; the ordering and
        // range queries below compare these stored numbers.
        statement.bindLong(14, entity.createdAt)
        statement.bindLong(15, entity.updatedAt)
      }
    }
    // UPDATE OR ABORT stops the statement and raises an error if a constraint is violated; an
    // entity whose id matches no row changes nothing and raises nothing.
    this.__updateAdapterOfProfileFact = object : EntityDeleteOrUpdateAdapter<ProfileFact>() {
      // Sixteen placeholders: fifteen for the SET list and a final one for the WHERE clause that
      // picks the row by id.
      protected override fun createQuery(): String = "UPDATE OR ABORT `profile_facts` SET `id` = ?,`subject` = ?,`predicate` = ?,`valueJson` = ?,`status` = ?,`confidence` = ?,`salience` = ?,`sensitivity` = ?,`sourceEventIds` = ?,`retentionPolicy` = ?,`expiresAt` = ?,`supersedesFactId` = ?,`turnId` = ?,`createdAt` = ?,`updatedAt` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ProfileFact) {
        // The id is written into the SET list as well, but with the same value as the WHERE clause
        // at index 16, so an update can never move a fact to a new id; changing an id needs a
        // delete followed by an insert.
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.subject)
        statement.bindText(3, entity.predicate)
        statement.bindText(4, entity.valueJson)
        statement.bindText(5, entity.status)
        statement.bindDouble(6, entity.confidence.toDouble())
        statement.bindLong(7, entity.salience.toLong())
        statement.bindText(8, entity.sensitivity)
        statement.bindText(9, entity.sourceEventIds)
        statement.bindText(10, entity.retentionPolicy)
        val _tmpExpiresAt: Long? = entity.expiresAt
        if (_tmpExpiresAt == null) {
          statement.bindNull(11)
        } else {
          statement.bindLong(11, _tmpExpiresAt)
        }
        val _tmpSupersedesFactId: String? = entity.supersedesFactId
        if (_tmpSupersedesFactId == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpSupersedesFactId)
        }
        val _tmpTurnId: String? = entity.turnId
        if (_tmpTurnId == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpTurnId)
        }
        statement.bindLong(14, entity.createdAt)
        statement.bindLong(15, entity.updatedAt)
        // Binds the WHERE id; it must come last because it is the sixteenth placeholder in the
        // query text.
        statement.bindText(16, entity.id)
      }
    }
  }

  /**
   * Runs the insert adapter in a write transaction (read-only false, transaction true); because of
   * OR REPLACE an existing fact with the same key is overwritten.
   */
  public override suspend fun insert(fact: ProfileFact): Unit = performSuspending(__db, false, true)
      { _connection ->
    __insertAdapterOfProfileFact.insert(_connection, fact)
  }

  /**
   * Runs the update adapter in a write transaction; the affected-row count that handle reports is
   * discarded, so callers cannot tell from here whether a row matched.
   */
  public override suspend fun update(fact: ProfileFact): Unit = performSuspending(__db, false, true)
      { _connection ->
    __updateAdapterOfProfileFact.handle(_connection, fact)
  }

  /**
   * Returns non-secret facts whose predicate is one of the given strings, ordered by salience then
   * confidence, both highest first. USER_STATED facts always qualify, and IMPLIED_ACTIVE facts
   * only when includeImplied is true; every other status is excluded.
   */
  public override suspend fun recallByPredicates(predicates: List<String>, includeImplied: Boolean): List<ProfileFact> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM profile_facts WHERE predicate IN (")
    val _inputSize: Int = predicates.size
    // Appends one comma-separated placeholder per predicate, so two predicates give "IN (?,?)";
    // with an empty list nothing is appended, SQLite accepts the empty "IN ()", and no row
    // matches.
    appendPlaceholders(_stringBuilder, _inputSize)
    // The trailing placeholder lets includeImplied switch the IMPLIED_ACTIVE branch on or off
    // inside SQL, so one statement serves both cases.
    _stringBuilder.append(") AND sensitivity != 'secret' AND (status = 'USER_STATED' OR (")
    _stringBuilder.append("?")
    // Rows tied on both salience and confidence come back in no stated order.
    _stringBuilder.append(" AND status = 'IMPLIED_ACTIVE')) ORDER BY salience DESC, confidence DESC")
    val _sql: String = _stringBuilder.toString()
    // Read-only and outside a transaction; the query string is built before this block so the
    // placeholder count is fixed before the statement is prepared.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Predicates fill indexes 1 through n in list order; with ["name","city"] they take 1 and
        // 2.
        var _argIndex: Int = 1
        for (_item: String in predicates) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // The flag always follows the predicates, at n + 1; with two predicates it lands at index
        // 3, and with none it lands at 1.
        _argIndex = 1 + _inputSize
        // SQLite has no boolean type, so the flag goes in as 1 or 0; with 0 the inner "? AND
        // status = 'IMPLIED_ACTIVE'" is false and only USER_STATED rows remain.
        val _tmp: Int = if (includeImplied) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        // Indexes are resolved by column name once per query rather than per row;
        // getColumnIndexOrThrow throws if the SELECT * result lacks any of these columns, so a
        // renamed column fails here before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSubject: Int = getColumnIndexOrThrow(_stmt, "subject")
        val _columnIndexOfPredicate: Int = getColumnIndexOrThrow(_stmt, "predicate")
        val _columnIndexOfValueJson: Int = getColumnIndexOrThrow(_stmt, "valueJson")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfConfidence: Int = getColumnIndexOrThrow(_stmt, "confidence")
        val _columnIndexOfSalience: Int = getColumnIndexOrThrow(_stmt, "salience")
        val _columnIndexOfSensitivity: Int = getColumnIndexOrThrow(_stmt, "sensitivity")
        val _columnIndexOfSourceEventIds: Int = getColumnIndexOrThrow(_stmt, "sourceEventIds")
        val _columnIndexOfRetentionPolicy: Int = getColumnIndexOrThrow(_stmt, "retentionPolicy")
        val _columnIndexOfExpiresAt: Int = getColumnIndexOrThrow(_stmt, "expiresAt")
        val _columnIndexOfSupersedesFactId: Int = getColumnIndexOrThrow(_stmt, "supersedesFactId")
        val _columnIndexOfTurnId: Int = getColumnIndexOrThrow(_stmt, "turnId")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        // An empty list, never null, is returned when no row matches.
        val _result: MutableList<ProfileFact> = mutableListOf()
        // Each step advances to the next row and returns false once the result is exhausted, so
        // the loop reads every matching row exactly once in the ORDER BY order.
        while (_stmt.step()) {
          val _item_1: ProfileFact
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSubject: String
          _tmpSubject = _stmt.getText(_columnIndexOfSubject)
          val _tmpPredicate: String
          _tmpPredicate = _stmt.getText(_columnIndexOfPredicate)
          val _tmpValueJson: String
          _tmpValueJson = _stmt.getText(_columnIndexOfValueJson)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpConfidence: Float
          // Narrows the stored double to Float; values written through bind come back exactly,
          // while a double written by some other path could lose precision.
          _tmpConfidence = _stmt.getDouble(_columnIndexOfConfidence).toFloat()
          val _tmpSalience: Int
          // Narrows to Int; a stored value outside the Int range would keep only its low 32 bits,
          // while values written through this class always fit because they started as Int.
          _tmpSalience = _stmt.getLong(_columnIndexOfSalience).toInt()
          val _tmpSensitivity: String
          _tmpSensitivity = _stmt.getText(_columnIndexOfSensitivity)
          val _tmpSourceEventIds: String
          _tmpSourceEventIds = _stmt.getText(_columnIndexOfSourceEventIds)
          val _tmpRetentionPolicy: String
          _tmpRetentionPolicy = _stmt.getText(_columnIndexOfRetentionPolicy)
          // The nullable columns are checked with isNull before reading, while the non-null ones
          // are read directly because their ProfileFact properties are declared non-null.
          val _tmpExpiresAt: Long?
          if (_stmt.isNull(_columnIndexOfExpiresAt)) {
            _tmpExpiresAt = null
          } else {
            _tmpExpiresAt = _stmt.getLong(_columnIndexOfExpiresAt)
          }
          val _tmpSupersedesFactId: String?
          if (_stmt.isNull(_columnIndexOfSupersedesFactId)) {
            _tmpSupersedesFactId = null
          } else {
            _tmpSupersedesFactId = _stmt.getText(_columnIndexOfSupersedesFactId)
          }
          val _tmpTurnId: String?
          if (_stmt.isNull(_columnIndexOfTurnId)) {
            _tmpTurnId = null
          } else {
            _tmpTurnId = _stmt.getText(_columnIndexOfTurnId)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          // Arguments are passed by position, so their order has to match the ProfileFact
          // constructor exactly; two swapped String fields would compile and silently mix up
          // values.
          _item_1 = ProfileFact(_tmpId,_tmpSubject,_tmpPredicate,_tmpValueJson,_tmpStatus,_tmpConfidence,_tmpSalience,_tmpSensitivity,_tmpSourceEventIds,_tmpRetentionPolicy,_tmpExpiresAt,_tmpSupersedesFactId,_tmpTurnId,_tmpCreatedAt,_tmpUpdatedAt)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same status and sensitivity rules as recallByPredicates but across all predicates, cut to at
   * most limit rows after sorting, so the rows returned are the highest ranked ones.
   */
  public override suspend fun recallAll(includeImplied: Boolean, limit: Int): List<ProfileFact> {
    // The flag is the first placeholder and the limit the second; LIMIT is applied after ORDER BY,
    // so limit 5 yields the five facts with the highest salience, ties broken by confidence.
    val _sql: String = "SELECT * FROM profile_facts WHERE sensitivity != 'secret' AND (status = 'USER_STATED' OR (? AND status = 'IMPLIED_ACTIVE')) ORDER BY salience DESC, confidence DESC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The flag is 1 or 0, as in recallByPredicates; 0 disables the IMPLIED_ACTIVE branch.
        val _tmp: Int = if (includeImplied) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _argIndex = 2
        // SQLite treats a limit of 0 as returning no rows and a negative limit as no upper bound.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSubject: Int = getColumnIndexOrThrow(_stmt, "subject")
        val _columnIndexOfPredicate: Int = getColumnIndexOrThrow(_stmt, "predicate")
        val _columnIndexOfValueJson: Int = getColumnIndexOrThrow(_stmt, "valueJson")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfConfidence: Int = getColumnIndexOrThrow(_stmt, "confidence")
        val _columnIndexOfSalience: Int = getColumnIndexOrThrow(_stmt, "salience")
        val _columnIndexOfSensitivity: Int = getColumnIndexOrThrow(_stmt, "sensitivity")
        val _columnIndexOfSourceEventIds: Int = getColumnIndexOrThrow(_stmt, "sourceEventIds")
        val _columnIndexOfRetentionPolicy: Int = getColumnIndexOrThrow(_stmt, "retentionPolicy")
        val _columnIndexOfExpiresAt: Int = getColumnIndexOrThrow(_stmt, "expiresAt")
        val _columnIndexOfSupersedesFactId: Int = getColumnIndexOrThrow(_stmt, "supersedesFactId")
        val _columnIndexOfTurnId: Int = getColumnIndexOrThrow(_stmt, "turnId")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<ProfileFact> = mutableListOf()
        while (_stmt.step()) {
          val _item: ProfileFact
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSubject: String
          _tmpSubject = _stmt.getText(_columnIndexOfSubject)
          val _tmpPredicate: String
          _tmpPredicate = _stmt.getText(_columnIndexOfPredicate)
          val _tmpValueJson: String
          _tmpValueJson = _stmt.getText(_columnIndexOfValueJson)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpConfidence: Float
          _tmpConfidence = _stmt.getDouble(_columnIndexOfConfidence).toFloat()
          val _tmpSalience: Int
          _tmpSalience = _stmt.getLong(_columnIndexOfSalience).toInt()
          val _tmpSensitivity: String
          _tmpSensitivity = _stmt.getText(_columnIndexOfSensitivity)
          val _tmpSourceEventIds: String
          _tmpSourceEventIds = _stmt.getText(_columnIndexOfSourceEventIds)
          val _tmpRetentionPolicy: String
          _tmpRetentionPolicy = _stmt.getText(_columnIndexOfRetentionPolicy)
          val _tmpExpiresAt: Long?
          if (_stmt.isNull(_columnIndexOfExpiresAt)) {
            _tmpExpiresAt = null
          } else {
            _tmpExpiresAt = _stmt.getLong(_columnIndexOfExpiresAt)
          }
          val _tmpSupersedesFactId: String?
          if (_stmt.isNull(_columnIndexOfSupersedesFactId)) {
            _tmpSupersedesFactId = null
          } else {
            _tmpSupersedesFactId = _stmt.getText(_columnIndexOfSupersedesFactId)
          }
          val _tmpTurnId: String?
          if (_stmt.isNull(_columnIndexOfTurnId)) {
            _tmpTurnId = null
          } else {
            _tmpTurnId = _stmt.getText(_columnIndexOfTurnId)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = ProfileFact(_tmpId,_tmpSubject,_tmpPredicate,_tmpValueJson,_tmpStatus,_tmpConfidence,_tmpSalience,_tmpSensitivity,_tmpSourceEventIds,_tmpRetentionPolicy,_tmpExpiresAt,_tmpSupersedesFactId,_tmpTurnId,_tmpCreatedAt,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every fact with no sensitivity or status filter, so secret, rejected and superseded
   * rows are all included; highest salience first, ties ordered by most recently updated.
   */
  public override suspend fun getAllForManagement(): List<ProfileFact> {
    // Sorting on updatedAt rather than confidence puts recently edited facts ahead of older ones
    // of equal salience.
    val _sql: String = "SELECT * FROM profile_facts ORDER BY salience DESC, updatedAt DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSubject: Int = getColumnIndexOrThrow(_stmt, "subject")
        val _columnIndexOfPredicate: Int = getColumnIndexOrThrow(_stmt, "predicate")
        val _columnIndexOfValueJson: Int = getColumnIndexOrThrow(_stmt, "valueJson")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfConfidence: Int = getColumnIndexOrThrow(_stmt, "confidence")
        val _columnIndexOfSalience: Int = getColumnIndexOrThrow(_stmt, "salience")
        val _columnIndexOfSensitivity: Int = getColumnIndexOrThrow(_stmt, "sensitivity")
        val _columnIndexOfSourceEventIds: Int = getColumnIndexOrThrow(_stmt, "sourceEventIds")
        val _columnIndexOfRetentionPolicy: Int = getColumnIndexOrThrow(_stmt, "retentionPolicy")
        val _columnIndexOfExpiresAt: Int = getColumnIndexOrThrow(_stmt, "expiresAt")
        val _columnIndexOfSupersedesFactId: Int = getColumnIndexOrThrow(_stmt, "supersedesFactId")
        val _columnIndexOfTurnId: Int = getColumnIndexOrThrow(_stmt, "turnId")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<ProfileFact> = mutableListOf()
        while (_stmt.step()) {
          val _item: ProfileFact
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSubject: String
          _tmpSubject = _stmt.getText(_columnIndexOfSubject)
          val _tmpPredicate: String
          _tmpPredicate = _stmt.getText(_columnIndexOfPredicate)
          val _tmpValueJson: String
          _tmpValueJson = _stmt.getText(_columnIndexOfValueJson)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpConfidence: Float
          _tmpConfidence = _stmt.getDouble(_columnIndexOfConfidence).toFloat()
          val _tmpSalience: Int
          _tmpSalience = _stmt.getLong(_columnIndexOfSalience).toInt()
          val _tmpSensitivity: String
          _tmpSensitivity = _stmt.getText(_columnIndexOfSensitivity)
          val _tmpSourceEventIds: String
          _tmpSourceEventIds = _stmt.getText(_columnIndexOfSourceEventIds)
          val _tmpRetentionPolicy: String
          _tmpRetentionPolicy = _stmt.getText(_columnIndexOfRetentionPolicy)
          val _tmpExpiresAt: Long?
          if (_stmt.isNull(_columnIndexOfExpiresAt)) {
            _tmpExpiresAt = null
          } else {
            _tmpExpiresAt = _stmt.getLong(_columnIndexOfExpiresAt)
          }
          val _tmpSupersedesFactId: String?
          if (_stmt.isNull(_columnIndexOfSupersedesFactId)) {
            _tmpSupersedesFactId = null
          } else {
            _tmpSupersedesFactId = _stmt.getText(_columnIndexOfSupersedesFactId)
          }
          val _tmpTurnId: String?
          if (_stmt.isNull(_columnIndexOfTurnId)) {
            _tmpTurnId = null
          } else {
            _tmpTurnId = _stmt.getText(_columnIndexOfTurnId)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = ProfileFact(_tmpId,_tmpSubject,_tmpPredicate,_tmpValueJson,_tmpStatus,_tmpConfidence,_tmpSalience,_tmpSensitivity,_tmpSourceEventIds,_tmpRetentionPolicy,_tmpExpiresAt,_tmpSupersedesFactId,_tmpTurnId,_tmpCreatedAt,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up a single fact by exact id and returns null when none matches.
   */
  public override suspend fun getById(id: String): ProfileFact? {
    val _sql: String = "SELECT * FROM profile_facts WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSubject: Int = getColumnIndexOrThrow(_stmt, "subject")
        val _columnIndexOfPredicate: Int = getColumnIndexOrThrow(_stmt, "predicate")
        val _columnIndexOfValueJson: Int = getColumnIndexOrThrow(_stmt, "valueJson")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfConfidence: Int = getColumnIndexOrThrow(_stmt, "confidence")
        val _columnIndexOfSalience: Int = getColumnIndexOrThrow(_stmt, "salience")
        val _columnIndexOfSensitivity: Int = getColumnIndexOrThrow(_stmt, "sensitivity")
        val _columnIndexOfSourceEventIds: Int = getColumnIndexOrThrow(_stmt, "sourceEventIds")
        val _columnIndexOfRetentionPolicy: Int = getColumnIndexOrThrow(_stmt, "retentionPolicy")
        val _columnIndexOfExpiresAt: Int = getColumnIndexOrThrow(_stmt, "expiresAt")
        val _columnIndexOfSupersedesFactId: Int = getColumnIndexOrThrow(_stmt, "supersedesFactId")
        val _columnIndexOfTurnId: Int = getColumnIndexOrThrow(_stmt, "turnId")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        // Steps at most once; if more than one row carried the id, only the first returned would
        // be read.
        val _result: ProfileFact?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSubject: String
          _tmpSubject = _stmt.getText(_columnIndexOfSubject)
          val _tmpPredicate: String
          _tmpPredicate = _stmt.getText(_columnIndexOfPredicate)
          val _tmpValueJson: String
          _tmpValueJson = _stmt.getText(_columnIndexOfValueJson)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpConfidence: Float
          _tmpConfidence = _stmt.getDouble(_columnIndexOfConfidence).toFloat()
          val _tmpSalience: Int
          _tmpSalience = _stmt.getLong(_columnIndexOfSalience).toInt()
          val _tmpSensitivity: String
          _tmpSensitivity = _stmt.getText(_columnIndexOfSensitivity)
          val _tmpSourceEventIds: String
          _tmpSourceEventIds = _stmt.getText(_columnIndexOfSourceEventIds)
          val _tmpRetentionPolicy: String
          _tmpRetentionPolicy = _stmt.getText(_columnIndexOfRetentionPolicy)
          val _tmpExpiresAt: Long?
          if (_stmt.isNull(_columnIndexOfExpiresAt)) {
            _tmpExpiresAt = null
          } else {
            _tmpExpiresAt = _stmt.getLong(_columnIndexOfExpiresAt)
          }
          val _tmpSupersedesFactId: String?
          if (_stmt.isNull(_columnIndexOfSupersedesFactId)) {
            _tmpSupersedesFactId = null
          } else {
            _tmpSupersedesFactId = _stmt.getText(_columnIndexOfSupersedesFactId)
          }
          val _tmpTurnId: String?
          if (_stmt.isNull(_columnIndexOfTurnId)) {
            _tmpTurnId = null
          } else {
            _tmpTurnId = _stmt.getText(_columnIndexOfTurnId)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result = ProfileFact(_tmpId,_tmpSubject,_tmpPredicate,_tmpValueJson,_tmpStatus,_tmpConfidence,_tmpSalience,_tmpSensitivity,_tmpSourceEventIds,_tmpRetentionPolicy,_tmpExpiresAt,_tmpSupersedesFactId,_tmpTurnId,_tmpCreatedAt,_tmpUpdatedAt)
        } else {
          // No row means an unknown id, reported as null rather than by throwing.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns facts whose retention policy is 'ttl' and whose expiry time has been reached; it only
   * reads, and removing the rows is left to the caller, for example through deleteById.
   */
  public override suspend fun getExpired(now: Long): List<ProfileFact> {
    // The comparison is inclusive, so expiresAt 1000 with now 1000 counts as expired; rows with a
    // NULL expiresAt or any policy other than the exact text 'ttl' are never returned.
    val _sql: String = "SELECT * FROM profile_facts WHERE retentionPolicy = 'ttl' AND expiresAt IS NOT NULL AND expiresAt <= ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // now must use the same time unit as the stored expiresAt values, since the two are
        // compared as plain numbers.
        _stmt.bindLong(_argIndex, now)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSubject: Int = getColumnIndexOrThrow(_stmt, "subject")
        val _columnIndexOfPredicate: Int = getColumnIndexOrThrow(_stmt, "predicate")
        val _columnIndexOfValueJson: Int = getColumnIndexOrThrow(_stmt, "valueJson")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfConfidence: Int = getColumnIndexOrThrow(_stmt, "confidence")
        val _columnIndexOfSalience: Int = getColumnIndexOrThrow(_stmt, "salience")
        val _columnIndexOfSensitivity: Int = getColumnIndexOrThrow(_stmt, "sensitivity")
        val _columnIndexOfSourceEventIds: Int = getColumnIndexOrThrow(_stmt, "sourceEventIds")
        val _columnIndexOfRetentionPolicy: Int = getColumnIndexOrThrow(_stmt, "retentionPolicy")
        val _columnIndexOfExpiresAt: Int = getColumnIndexOrThrow(_stmt, "expiresAt")
        val _columnIndexOfSupersedesFactId: Int = getColumnIndexOrThrow(_stmt, "supersedesFactId")
        val _columnIndexOfTurnId: Int = getColumnIndexOrThrow(_stmt, "turnId")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<ProfileFact> = mutableListOf()
        while (_stmt.step()) {
          val _item: ProfileFact
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSubject: String
          _tmpSubject = _stmt.getText(_columnIndexOfSubject)
          val _tmpPredicate: String
          _tmpPredicate = _stmt.getText(_columnIndexOfPredicate)
          val _tmpValueJson: String
          _tmpValueJson = _stmt.getText(_columnIndexOfValueJson)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpConfidence: Float
          _tmpConfidence = _stmt.getDouble(_columnIndexOfConfidence).toFloat()
          val _tmpSalience: Int
          _tmpSalience = _stmt.getLong(_columnIndexOfSalience).toInt()
          val _tmpSensitivity: String
          _tmpSensitivity = _stmt.getText(_columnIndexOfSensitivity)
          val _tmpSourceEventIds: String
          _tmpSourceEventIds = _stmt.getText(_columnIndexOfSourceEventIds)
          val _tmpRetentionPolicy: String
          _tmpRetentionPolicy = _stmt.getText(_columnIndexOfRetentionPolicy)
          val _tmpExpiresAt: Long?
          if (_stmt.isNull(_columnIndexOfExpiresAt)) {
            _tmpExpiresAt = null
          } else {
            _tmpExpiresAt = _stmt.getLong(_columnIndexOfExpiresAt)
          }
          val _tmpSupersedesFactId: String?
          if (_stmt.isNull(_columnIndexOfSupersedesFactId)) {
            _tmpSupersedesFactId = null
          } else {
            _tmpSupersedesFactId = _stmt.getText(_columnIndexOfSupersedesFactId)
          }
          val _tmpTurnId: String?
          if (_stmt.isNull(_columnIndexOfTurnId)) {
            _tmpTurnId = null
          } else {
            _tmpTurnId = _stmt.getText(_columnIndexOfTurnId)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = ProfileFact(_tmpId,_tmpSubject,_tmpPredicate,_tmpValueJson,_tmpStatus,_tmpConfidence,_tmpSalience,_tmpSensitivity,_tmpSourceEventIds,_tmpRetentionPolicy,_tmpExpiresAt,_tmpSupersedesFactId,_tmpTurnId,_tmpCreatedAt,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every fact with exactly this predicate, whatever its status or sensitivity, in no
   * stated order; the comparison is exact string equality.
   */
  public override suspend fun getByPredicateForDedup(predicate: String): List<ProfileFact> {
    // Without an ORDER BY, callers comparing candidates must not rely on row order.
    val _sql: String = "SELECT * FROM profile_facts WHERE predicate = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, predicate)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSubject: Int = getColumnIndexOrThrow(_stmt, "subject")
        val _columnIndexOfPredicate: Int = getColumnIndexOrThrow(_stmt, "predicate")
        val _columnIndexOfValueJson: Int = getColumnIndexOrThrow(_stmt, "valueJson")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfConfidence: Int = getColumnIndexOrThrow(_stmt, "confidence")
        val _columnIndexOfSalience: Int = getColumnIndexOrThrow(_stmt, "salience")
        val _columnIndexOfSensitivity: Int = getColumnIndexOrThrow(_stmt, "sensitivity")
        val _columnIndexOfSourceEventIds: Int = getColumnIndexOrThrow(_stmt, "sourceEventIds")
        val _columnIndexOfRetentionPolicy: Int = getColumnIndexOrThrow(_stmt, "retentionPolicy")
        val _columnIndexOfExpiresAt: Int = getColumnIndexOrThrow(_stmt, "expiresAt")
        val _columnIndexOfSupersedesFactId: Int = getColumnIndexOrThrow(_stmt, "supersedesFactId")
        val _columnIndexOfTurnId: Int = getColumnIndexOrThrow(_stmt, "turnId")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<ProfileFact> = mutableListOf()
        while (_stmt.step()) {
          val _item: ProfileFact
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSubject: String
          _tmpSubject = _stmt.getText(_columnIndexOfSubject)
          val _tmpPredicate: String
          _tmpPredicate = _stmt.getText(_columnIndexOfPredicate)
          val _tmpValueJson: String
          _tmpValueJson = _stmt.getText(_columnIndexOfValueJson)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpConfidence: Float
          _tmpConfidence = _stmt.getDouble(_columnIndexOfConfidence).toFloat()
          val _tmpSalience: Int
          _tmpSalience = _stmt.getLong(_columnIndexOfSalience).toInt()
          val _tmpSensitivity: String
          _tmpSensitivity = _stmt.getText(_columnIndexOfSensitivity)
          val _tmpSourceEventIds: String
          _tmpSourceEventIds = _stmt.getText(_columnIndexOfSourceEventIds)
          val _tmpRetentionPolicy: String
          _tmpRetentionPolicy = _stmt.getText(_columnIndexOfRetentionPolicy)
          val _tmpExpiresAt: Long?
          if (_stmt.isNull(_columnIndexOfExpiresAt)) {
            _tmpExpiresAt = null
          } else {
            _tmpExpiresAt = _stmt.getLong(_columnIndexOfExpiresAt)
          }
          val _tmpSupersedesFactId: String?
          if (_stmt.isNull(_columnIndexOfSupersedesFactId)) {
            _tmpSupersedesFactId = null
          } else {
            _tmpSupersedesFactId = _stmt.getText(_columnIndexOfSupersedesFactId)
          }
          val _tmpTurnId: String?
          if (_stmt.isNull(_columnIndexOfTurnId)) {
            _tmpTurnId = null
          } else {
            _tmpTurnId = _stmt.getText(_columnIndexOfTurnId)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = ProfileFact(_tmpId,_tmpSubject,_tmpPredicate,_tmpValueJson,_tmpStatus,_tmpConfidence,_tmpSalience,_tmpSensitivity,_tmpSourceEventIds,_tmpRetentionPolicy,_tmpExpiresAt,_tmpSupersedesFactId,_tmpTurnId,_tmpCreatedAt,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts all rows regardless of status or sensitivity.
   */
  public override suspend fun getCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM profile_facts"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) without GROUP BY always yields one row, so this branch is the normal path and
        // an empty table gives 0 from the query itself.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          // Fallback only if stepping returns no row; the result is 0 in that case as well.
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns non-secret facts created at or after sinceMillis whose status is neither REJECTED nor
   * SUPERSEDED, newest first. Unlike recallAll, it has no includeImplied switch, so IMPLIED_ACTIVE
   * facts and any other statuses pass.
   */
  public override suspend fun recallCandidatesSince(sinceMillis: Long): List<ProfileFact> {
    // The bound is inclusive: a fact created at exactly sinceMillis is included. The status test
    // is a blacklist, so a status other than the two excluded values is returned.
    val _sql: String = "SELECT * FROM profile_facts WHERE sensitivity != 'secret' AND status != 'REJECTED' AND status != 'SUPERSEDED' AND createdAt >= ? ORDER BY createdAt DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // sinceMillis is compared directly with createdAt, so it must use the same time unit as
        // stored creation times.
        _stmt.bindLong(_argIndex, sinceMillis)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSubject: Int = getColumnIndexOrThrow(_stmt, "subject")
        val _columnIndexOfPredicate: Int = getColumnIndexOrThrow(_stmt, "predicate")
        val _columnIndexOfValueJson: Int = getColumnIndexOrThrow(_stmt, "valueJson")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfConfidence: Int = getColumnIndexOrThrow(_stmt, "confidence")
        val _columnIndexOfSalience: Int = getColumnIndexOrThrow(_stmt, "salience")
        val _columnIndexOfSensitivity: Int = getColumnIndexOrThrow(_stmt, "sensitivity")
        val _columnIndexOfSourceEventIds: Int = getColumnIndexOrThrow(_stmt, "sourceEventIds")
        val _columnIndexOfRetentionPolicy: Int = getColumnIndexOrThrow(_stmt, "retentionPolicy")
        val _columnIndexOfExpiresAt: Int = getColumnIndexOrThrow(_stmt, "expiresAt")
        val _columnIndexOfSupersedesFactId: Int = getColumnIndexOrThrow(_stmt, "supersedesFactId")
        val _columnIndexOfTurnId: Int = getColumnIndexOrThrow(_stmt, "turnId")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<ProfileFact> = mutableListOf()
        while (_stmt.step()) {
          val _item: ProfileFact
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSubject: String
          _tmpSubject = _stmt.getText(_columnIndexOfSubject)
          val _tmpPredicate: String
          _tmpPredicate = _stmt.getText(_columnIndexOfPredicate)
          val _tmpValueJson: String
          _tmpValueJson = _stmt.getText(_columnIndexOfValueJson)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpConfidence: Float
          _tmpConfidence = _stmt.getDouble(_columnIndexOfConfidence).toFloat()
          val _tmpSalience: Int
          _tmpSalience = _stmt.getLong(_columnIndexOfSalience).toInt()
          val _tmpSensitivity: String
          _tmpSensitivity = _stmt.getText(_columnIndexOfSensitivity)
          val _tmpSourceEventIds: String
          _tmpSourceEventIds = _stmt.getText(_columnIndexOfSourceEventIds)
          val _tmpRetentionPolicy: String
          _tmpRetentionPolicy = _stmt.getText(_columnIndexOfRetentionPolicy)
          val _tmpExpiresAt: Long?
          if (_stmt.isNull(_columnIndexOfExpiresAt)) {
            _tmpExpiresAt = null
          } else {
            _tmpExpiresAt = _stmt.getLong(_columnIndexOfExpiresAt)
          }
          val _tmpSupersedesFactId: String?
          if (_stmt.isNull(_columnIndexOfSupersedesFactId)) {
            _tmpSupersedesFactId = null
          } else {
            _tmpSupersedesFactId = _stmt.getText(_columnIndexOfSupersedesFactId)
          }
          val _tmpTurnId: String?
          if (_stmt.isNull(_columnIndexOfTurnId)) {
            _tmpTurnId = null
          } else {
            _tmpTurnId = _stmt.getText(_columnIndexOfTurnId)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = ProfileFact(_tmpId,_tmpSubject,_tmpPredicate,_tmpValueJson,_tmpStatus,_tmpConfidence,_tmpSalience,_tmpSensitivity,_tmpSourceEventIds,_tmpRetentionPolicy,_tmpExpiresAt,_tmpSupersedesFactId,_tmpTurnId,_tmpCreatedAt,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same filter as recallCandidatesSince without the time bound, so every non-secret fact that is
   * not REJECTED or SUPERSEDED is returned, newest first.
   */
  public override suspend fun recallCandidatesAll(): List<ProfileFact> {
    // With no LIMIT the whole qualifying table is read into memory in one list.
    val _sql: String = "SELECT * FROM profile_facts WHERE sensitivity != 'secret' AND status != 'REJECTED' AND status != 'SUPERSEDED' ORDER BY createdAt DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSubject: Int = getColumnIndexOrThrow(_stmt, "subject")
        val _columnIndexOfPredicate: Int = getColumnIndexOrThrow(_stmt, "predicate")
        val _columnIndexOfValueJson: Int = getColumnIndexOrThrow(_stmt, "valueJson")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfConfidence: Int = getColumnIndexOrThrow(_stmt, "confidence")
        val _columnIndexOfSalience: Int = getColumnIndexOrThrow(_stmt, "salience")
        val _columnIndexOfSensitivity: Int = getColumnIndexOrThrow(_stmt, "sensitivity")
        val _columnIndexOfSourceEventIds: Int = getColumnIndexOrThrow(_stmt, "sourceEventIds")
        val _columnIndexOfRetentionPolicy: Int = getColumnIndexOrThrow(_stmt, "retentionPolicy")
        val _columnIndexOfExpiresAt: Int = getColumnIndexOrThrow(_stmt, "expiresAt")
        val _columnIndexOfSupersedesFactId: Int = getColumnIndexOrThrow(_stmt, "supersedesFactId")
        val _columnIndexOfTurnId: Int = getColumnIndexOrThrow(_stmt, "turnId")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<ProfileFact> = mutableListOf()
        while (_stmt.step()) {
          val _item: ProfileFact
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSubject: String
          _tmpSubject = _stmt.getText(_columnIndexOfSubject)
          val _tmpPredicate: String
          _tmpPredicate = _stmt.getText(_columnIndexOfPredicate)
          val _tmpValueJson: String
          _tmpValueJson = _stmt.getText(_columnIndexOfValueJson)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpConfidence: Float
          _tmpConfidence = _stmt.getDouble(_columnIndexOfConfidence).toFloat()
          val _tmpSalience: Int
          _tmpSalience = _stmt.getLong(_columnIndexOfSalience).toInt()
          val _tmpSensitivity: String
          _tmpSensitivity = _stmt.getText(_columnIndexOfSensitivity)
          val _tmpSourceEventIds: String
          _tmpSourceEventIds = _stmt.getText(_columnIndexOfSourceEventIds)
          val _tmpRetentionPolicy: String
          _tmpRetentionPolicy = _stmt.getText(_columnIndexOfRetentionPolicy)
          val _tmpExpiresAt: Long?
          if (_stmt.isNull(_columnIndexOfExpiresAt)) {
            _tmpExpiresAt = null
          } else {
            _tmpExpiresAt = _stmt.getLong(_columnIndexOfExpiresAt)
          }
          val _tmpSupersedesFactId: String?
          if (_stmt.isNull(_columnIndexOfSupersedesFactId)) {
            _tmpSupersedesFactId = null
          } else {
            _tmpSupersedesFactId = _stmt.getText(_columnIndexOfSupersedesFactId)
          }
          val _tmpTurnId: String?
          if (_stmt.isNull(_columnIndexOfTurnId)) {
            _tmpTurnId = null
          } else {
            _tmpTurnId = _stmt.getText(_columnIndexOfTurnId)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = ProfileFact(_tmpId,_tmpSubject,_tmpPredicate,_tmpValueJson,_tmpStatus,_tmpConfidence,_tmpSalience,_tmpSensitivity,_tmpSourceEventIds,_tmpRetentionPolicy,_tmpExpiresAt,_tmpSupersedesFactId,_tmpTurnId,_tmpCreatedAt,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Changes only salience and updatedAt for one fact, leaving every other column as it was; an
   * unknown id changes no row and raises nothing.
   */
  public override suspend fun updateSalience(
    id: String,
    salience: Int,
    now: Long,
  ): Unit {
    // updatedAt is taken from the now argument rather than from the database clock, so the caller
    // decides the timestamp recorded for the change.
    val _sql: String = "UPDATE profile_facts SET salience = ?, updatedAt = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, salience.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, now)
        _argIndex = 3
        _stmt.bindText(_argIndex, id)
        // A single step runs the UPDATE; the number of changed rows is not returned.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets the status text and updatedAt for one fact; the status string is stored as given, and the
   * recall queries only recognise the exact values they compare against, such as USER_STATED or
   * IMPLIED_ACTIVE.
   */
  public override suspend fun updateStatus(
    id: String,
    status: String,
    now: Long,
  ): Unit {
    // Marking a fact REJECTED or SUPERSEDED here removes it from both recallCandidates queries,
    // and any status other than USER_STATED or IMPLIED_ACTIVE removes it from recallAll and
    // recallByPredicates.
    val _sql: String = "UPDATE profile_facts SET status = ?, updatedAt = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, status)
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

  /**
   * Deletes at most the fact whose id matches exactly; an unknown id deletes nothing and raises
   * nothing.
   */
  public override suspend fun deleteById(id: String): Unit {
    val _sql: String = "DELETE FROM profile_facts WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        // One step runs the DELETE inside the write transaction opened by performSuspending.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every fact stored with this turnId, which may be several rows at once.
   */
  public override suspend fun deleteByTurnId(turnId: String): Unit {
    // Rows whose turnId is NULL never match, because NULL = ? is not true in SQL, so facts stored
    // without a turn survive this call.
    val _sql: String = "DELETE FROM profile_facts WHERE turnId = ?"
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
   * Rewrites a fact's value and status in place and stamps updatedAt, keeping the same id and
   * leaving supersedesFactId, salience and the other columns as they were.
   */
  public override suspend fun correctFact(
    id: String,
    newValue: String,
    status: String,
    now: Long,
  ): Unit {
    // Four placeholders bound in order: new value, status, time, then the id in the WHERE clause;
    // newValue is stored as raw text in valueJson, with no parsing or checking here.
    val _sql: String = "UPDATE profile_facts SET valueJson = ?, status = ?, updatedAt = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, newValue)
        _argIndex = 2
        _stmt.bindText(_argIndex, status)
        _argIndex = 3
        _stmt.bindLong(_argIndex, now)
        _argIndex = 4
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Exposes the converter classes this DAO needs; every column here binds directly as text,
   * integer or double.
   */
  public companion object {
    /**
     * Returns an empty list, so no converter has to be registered for this DAO.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
