/*
 * Implements FeedTaskDao on Room's statement API. Every method prepares one SQL statement on the
 * connection handed out by performSuspending, binds parameters by their 1-based position, steps it
 * and closes it in finally, so the statement is released even when a step throws. Reads pass
 * readOnly=true and run without a transaction; writes run inside a transaction. The two insert
 * adapters carry the INSERT SQL and the field-to-position binding, and readTasks turns feed_tasks
 * rows back into FeedTask objects.
 */
package com.zaltetor.huibrain2.`data`

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class FeedTaskDao_Impl(
  __db: RoomDatabase,
) : FeedTaskDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfFeedTask: EntityInsertAdapter<FeedTask>

  private val __insertAdapterOfFeedPage: EntityInsertAdapter<FeedPage>
  init {
    this.__db = __db
    this.__insertAdapterOfFeedTask = object : EntityInsertAdapter<FeedTask>() {
      // OR ABORT: inserting a taskId that already exists fails with a constraint error instead of
      // replacing the row, so a task is created only once.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `feed_tasks` (`taskId`,`kind`,`enableThinking`,`totalPages`,`status`,`createdAt`,`updatedAt`) VALUES (?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: FeedTask) {
        // Positions 1 to 7 follow the column list in createQuery; booleans go in as 1 or 0, so
        // enableThinking=true binds 1.
        statement.bindText(1, entity.taskId)
        statement.bindText(2, entity.kind)
        statement.bindLong(3, if (entity.enableThinking) 1L else 0L)
        statement.bindLong(4, entity.totalPages.toLong())
        statement.bindText(5, entity.status)
        statement.bindLong(6, entity.createdAt)
        statement.bindLong(7, entity.updatedAt)
      }
    }
    // IGNORE keeps a page row that already exists, with its recognised text.
    this.__insertAdapterOfFeedPage = object : EntityInsertAdapter<FeedPage>() {
      protected override fun createQuery(): String = "INSERT OR IGNORE INTO `feed_pages` (`taskId`,`pageIndex`,`text`,`failed`,`updatedAt`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: FeedPage) {
        statement.bindText(1, entity.taskId)
        statement.bindLong(2, entity.pageIndex.toLong())
        // An unrecognised page binds SQL NULL, which getDonePageCount's text IS NOT NULL test
        // counts as pending unless failed is 1.
        val _tmpText: String? = entity.text
        if (_tmpText == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpText)
        }
        statement.bindLong(4, if (entity.failed) 1L else 0L)
        statement.bindLong(5, entity.updatedAt)
      }
    }
  }

  public override suspend fun insertTask(task: FeedTask): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfFeedTask.insert(_connection, task)
  }

  /**
   * The whole list is inserted inside one transaction, so an error part-way rolls back all of this
   * call's new rows.
   */
  public override suspend fun insertPages(pages: List<FeedPage>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfFeedPage.insert(_connection, pages)
  }

  public override suspend fun getTask(taskId: String): FeedTask? {
    val _sql: String = "SELECT * FROM feed_tasks WHERE taskId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, taskId)
        // taskId is the primary key, so at most one row matches; an unknown id yields null.
        readTasks(_stmt).firstOrNull()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getAllTaskIds(): List<String> {
    val _sql: String = "SELECT taskId FROM feed_tasks"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          // Column 0 is the only selected column, taskId.
          _result.add(_stmt.getText(0))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getLiveTasks(): List<FeedTask> {
    val _sql: String = "SELECT * FROM feed_tasks WHERE status != 'FAILED' ORDER BY createdAt ASC"
    // Rows come oldest first by createdAt; any status other than 'FAILED', including an unexpected
    // value, keeps a task in the list.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        readTasks(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updateStatus(taskId: String, status: String, now: Long) {
    val _sql: String = "UPDATE feed_tasks SET status = ?, updatedAt = ? WHERE taskId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, status)
        _stmt.bindLong(2, now)
        _stmt.bindText(3, taskId)
        // An unknown taskId matches no row; the UPDATE still succeeds and the call returns
        // normally.
        _stmt.step()
        Unit
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updateTotalPages(taskId: String, totalPages: Int, now: Long) {
    val _sql: String = "UPDATE feed_tasks SET totalPages = ?, updatedAt = ? WHERE taskId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, totalPages.toLong())
        _stmt.bindLong(2, now)
        _stmt.bindText(3, taskId)
        _stmt.step()
        Unit
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteTask(taskId: String) {
    val _sql: String = "DELETE FROM feed_tasks WHERE taskId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, taskId)
        _stmt.step()
        Unit
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every page of the task, whether recognised, failed or pending.
   */
  public override suspend fun deletePages(taskId: String) {
    val _sql: String = "DELETE FROM feed_pages WHERE taskId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, taskId)
        _stmt.step()
        Unit
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getAllPages(taskId: String): List<FeedPage> {
    val _sql: String = "SELECT * FROM feed_pages WHERE taskId = ? ORDER BY pageIndex"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, taskId)
        // Columns are found by name, so the order of the SELECT * columns does not matter; a
        // missing column throws.
        val _columnIndexOfTaskId: Int = getColumnIndexOrThrow(_stmt, "taskId")
        val _columnIndexOfPageIndex: Int = getColumnIndexOrThrow(_stmt, "pageIndex")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfFailed: Int = getColumnIndexOrThrow(_stmt, "failed")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<FeedPage> = mutableListOf()
        while (_stmt.step()) {
          val _tmpText: String? = if (_stmt.isNull(_columnIndexOfText)) null else _stmt.getText(_columnIndexOfText)
          // failed is true for any nonzero stored value; pageIndex is read as a Long and narrowed
          // to Int.
          _result.add(FeedPage(_stmt.getText(_columnIndexOfTaskId), _stmt.getLong(_columnIndexOfPageIndex).toInt(), _tmpText, _stmt.getLong(_columnIndexOfFailed).toInt() != 0, _stmt.getLong(_columnIndexOfUpdatedAt)))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun savePage(taskId: String, pageIndex: Int, text: String?, failed: Boolean, updatedAtMs: Long) {
    // An UPDATE only: when insertPages never created the (taskId, pageIndex) row, step changes
    // nothing and no error is raised, so pages must be seeded first.
    val _sql: String = "UPDATE feed_pages SET text = ?, failed = ?, updatedAt = ? WHERE taskId = ? AND pageIndex = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Passing null text with failed=false puts the page back among the pending ones as
        // getDonePageCount counts them.
        if (text == null) {
          _stmt.bindNull(1)
        } else {
          _stmt.bindText(1, text)
        }
        _stmt.bindLong(2, if (failed) 1L else 0L)
        _stmt.bindLong(3, updatedAtMs)
        _stmt.bindText(4, taskId)
        _stmt.bindLong(5, pageIndex.toLong())
        _stmt.step()
        Unit
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getDonePageCount(taskId: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM feed_pages WHERE taskId = ? AND (text IS NOT NULL OR failed = 1)"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, taskId)
        // COUNT(*) always yields one row. Example: five pages, two with text, one failed with null
        // text and two untouched give 3.
        if (_stmt.step()) _stmt.getLong(0).toInt() else 0
      } finally {
        _stmt.close()
      }
    }
  }

  // Reads every row of a `SELECT * FROM feed_tasks` statement.
  private fun readTasks(_stmt: SQLiteStatement): List<FeedTask> {
    // Shared by getTask and getLiveTasks; the column indices are looked up once before the row
    // loop.
    val _columnIndexOfTaskId: Int = getColumnIndexOrThrow(_stmt, "taskId")
    val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
    val _columnIndexOfEnableThinking: Int = getColumnIndexOrThrow(_stmt, "enableThinking")
    val _columnIndexOfTotalPages: Int = getColumnIndexOrThrow(_stmt, "totalPages")
    val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
    val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
    val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
    val _result: MutableList<FeedTask> = mutableListOf()
    while (_stmt.step()) {
      // Int and Boolean columns come back through getLong, a Boolean being true for any nonzero
      // value.
      _result.add(FeedTask(_stmt.getText(_columnIndexOfTaskId), _stmt.getText(_columnIndexOfKind), _stmt.getLong(_columnIndexOfEnableThinking).toInt() != 0, _stmt.getLong(_columnIndexOfTotalPages).toInt(), _stmt.getText(_columnIndexOfStatus), _stmt.getLong(_columnIndexOfCreatedAt), _stmt.getLong(_columnIndexOfUpdatedAt)))
    }
    return _result
  }

  public companion object {
    /**
     * Empty because every column is a string, integer or boolean, none of which needs a
     * TypeConverter.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
