/*
 * Defines the concrete Room database behind AppDatabase. It declares ten SQLite tables with their
 * indices, checks an existing file against that exact shape when it is opened, and gives out one
 * lazily built DAO per entity group. Room calls createOpenDelegate and drives the returned
 * delegate through the open sequence: createAllTables on a new file, onPreMigrate before
 * migrations and onPostMigrate after them, onValidateSchema to compare shapes, then onOpen to
 * start change tracking. The same table list appears in createAllTables, dropAllTables,
 * onValidateSchema and createInvalidationTracker, so a schema change has to touch all of them
 * together. Every DAO is constructed with this database instance.
 */
package com.zaltetor.huibrain2.data

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

/**
 * These suppressions only silence compiler warnings about unchecked casts and deprecated or
 * removal-marked APIs used below. They do not change runtime behavior.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class AppDatabase_Impl : AppDatabase() {
  /**
   * The DAO is built on the first messageDao() call and then reused. Kotlin's default lazy mode is
   * synchronized, so two threads asking at the same moment still get one shared instance.
   */
  private val _messageDao: Lazy<MessageDao> = lazy {
    MessageDao_Impl(this)
  }

  /**
   * Uses the same lazy, single-instance pattern as the message DAO. The implementation receives
   * this database as its only argument.
   */
  private val _chatEventDao: Lazy<ChatEventDao> = lazy {
    ChatEventDao_Impl(this)
  }

  /**
   * Created only on demand, so opening the database does not pay for DAOs that are never used.
   */
  private val _toolTraceDao: Lazy<ToolTraceDao> = lazy {
    ToolTraceDao_Impl(this)
  }

  /**
   * The lazy holder is a val and is never replaced, so the document DAO stays the same object for
   * the life of this database.
   */
  private val _knowledgeDocumentDao: Lazy<KnowledgeDocumentDao> = lazy {
    KnowledgeDocumentDao_Impl(this)
  }

  /**
   * Follows the same on-first-use construction as the other DAO holders in this class.
   */
  private val _knowledgeChunkDao: Lazy<KnowledgeChunkDao> = lazy {
    KnowledgeChunkDao_Impl(this)
  }

  /**
   * A single lazy holder backs the feed task DAO, and the feed_tasks and feed_pages tables appear
   * in its converter entry below only through that DAO.
   */
  private val _feedTaskDao: Lazy<FeedTaskDao> = lazy {
    FeedTaskDao_Impl(this)
  }

  /**
   * Built once per database instance, like every other DAO field here.
   */
  private val _profileFactDao: Lazy<ProfileFactDao> = lazy {
    ProfileFactDao_Impl(this)
  }

  /**
   * Lazily created and then cached for every later memoryFeedbackDao() call.
   */
  private val _memoryFeedbackDao: Lazy<MemoryFeedbackDao> = lazy {
    MemoryFeedbackDao_Impl(this)
  }

  /**
   * This is the last lazy DAO holder. Its accessor sits at the end of the class.
   */
  private val _memoryExtractionCursorDao: Lazy<MemoryExtractionCursorDao> = lazy {
    MemoryExtractionCursorDao_Impl(this)
  }

  /**
   * Passes schema version 10 and two hash strings to the delegate. The first string is also the
   * value that createAllTables writes into room_master_table. When Room opens a file, it compares
   * the stored value with these strings, so a schema edit that leaves them unchanged makes an old
   * file look current.
   */
  protected override
      fun createOpenDelegate(): RoomOpenDelegate = object : RoomOpenDelegate(10,
      "6ed10141c20492ebdcc43f945255821c", "b92a120f1dccdb130c3b58d55b5e7d51") {
    // Runs on a fresh database file. Every statement uses IF NOT EXISTS, so running it over tables
    // that already exist does not fail. Each index statement follows its table's statement,
    // because SQLite cannot index a table that does not exist yet.
    public override fun createAllTables(connection: SQLiteConnection) {
      // AUTOINCREMENT makes SQLite hand out ids that are never reused, even after rows are
      // deleted. attachmentNames, displayText and resentAt are the only nullable columns in this
      // table.
      connection.execSQL("CREATE TABLE IF NOT EXISTS `messages` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `content` TEXT NOT NULL, `isUser` INTEGER NOT NULL, `status` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `turnId` TEXT NOT NULL, `attachmentNames` TEXT, `displayText` TEXT, `resentAt` INTEGER)")
      // The index is not unique, so any number of messages may share one turnId. It speeds lookups
      // by turn but adds no constraint.
      connection.execSQL("CREATE INDEX IF NOT EXISTS `index_messages_turnId` ON `messages` (`turnId`)")
      // vectorBlob and ftsText are ordinary nullable columns on this table. No full-text virtual
      // table is created anywhere in this method. excludedFromExtraction is stored as an INTEGER
      // flag.
      connection.execSQL("CREATE TABLE IF NOT EXISTS `chat_events` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `turnId` TEXT NOT NULL, `role` TEXT NOT NULL, `content` TEXT NOT NULL, `status` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `excludedFromExtraction` INTEGER NOT NULL, `digest` TEXT, `vectorBlob` BLOB, `ftsText` TEXT)")
      connection.execSQL("CREATE INDEX IF NOT EXISTS `index_chat_events_turnId` ON `chat_events` (`turnId`)")
      // In this composite index, role comes first. SQLite can use it for filters on role alone or
      // on role plus a timestamp range or order, but not for timestamp alone.
      connection.execSQL("CREATE INDEX IF NOT EXISTS `index_chat_events_role_timestamp` ON `chat_events` (`role`, `timestamp`)")
      // Every column of tool_traces is NOT NULL, so an insert must supply all of them, including
      // argumentsJson and resultSummary.
      connection.execSQL("CREATE TABLE IF NOT EXISTS `tool_traces` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `turnId` TEXT NOT NULL, `roundIndex` INTEGER NOT NULL, `toolName` TEXT NOT NULL, `argumentsJson` TEXT NOT NULL, `resultSummary` TEXT NOT NULL, `resultStatus` TEXT NOT NULL, `startedAt` INTEGER NOT NULL, `durationMs` INTEGER NOT NULL)")
      connection.execSQL("CREATE INDEX IF NOT EXISTS `index_tool_traces_turnId` ON `tool_traces` (`turnId`)")
      // This index is keyed by tool name, then start time. For example, fetching one tool's traces
      // in time order can read the index in sequence.
      connection.execSQL("CREATE INDEX IF NOT EXISTS `index_tool_traces_toolName_startedAt` ON `tool_traces` (`toolName`, `startedAt`)")
      // docId is a text primary key with no AUTOINCREMENT, so the caller chooses the id and a
      // second insert with the same docId hits the key constraint. catalogRetryCount is the only
      // column here with a DEFAULT. That default must match the "0" expected in onValidateSchema.
      connection.execSQL("CREATE TABLE IF NOT EXISTS `knowledge_documents` (`docId` TEXT NOT NULL, `title` TEXT NOT NULL, `tags` TEXT NOT NULL, `type` TEXT NOT NULL, `summary` TEXT NOT NULL, `sensitivity` TEXT NOT NULL, `pinned` INTEGER NOT NULL, `catalogPending` INTEGER NOT NULL, `catalogRetryCount` INTEGER NOT NULL DEFAULT 0, `turnId` TEXT, `missingPages` TEXT, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`docId`))")
      // Both catalogPending and pinned are INTEGER flags. Indexing them lets queries that pick
      // pending or pinned documents avoid a full scan.
      connection.execSQL("CREATE INDEX IF NOT EXISTS `index_knowledge_documents_catalogPending` ON `knowledge_documents` (`catalogPending`)")
      connection.execSQL("CREATE INDEX IF NOT EXISTS `index_knowledge_documents_pinned` ON `knowledge_documents` (`pinned`)")
      // turnId is nullable in this table, so documents without a turn are stored with NULL and
      // still appear in this index.
      connection.execSQL("CREATE INDEX IF NOT EXISTS `index_knowledge_documents_turnId` ON `knowledge_documents` (`turnId`)")
      // sourceDocumentId links a chunk to a document only by value. There is no FOREIGN KEY
      // clause, so SQLite neither checks that the document exists nor removes chunks when a
      // document row is deleted.
      connection.execSQL("CREATE TABLE IF NOT EXISTS `knowledge_chunks` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `content` TEXT NOT NULL, `sourceDocumentId` TEXT NOT NULL, `chunkIndex` INTEGER NOT NULL, `vectorBlob` BLOB, `type` TEXT NOT NULL, `status` TEXT NOT NULL, `sourceChatEventIds` TEXT, `ftsText` TEXT, `turnId` TEXT, `createdAt` INTEGER NOT NULL)")
      // This index supports fetching all chunks of one document. Ordering them still depends on
      // chunkIndex in the query.
      connection.execSQL("CREATE INDEX IF NOT EXISTS `index_knowledge_chunks_sourceDocumentId` ON `knowledge_chunks` (`sourceDocumentId`)")
      connection.execSQL("CREATE INDEX IF NOT EXISTS `index_knowledge_chunks_status` ON `knowledge_chunks` (`status`)")
      connection.execSQL("CREATE INDEX IF NOT EXISTS `index_knowledge_chunks_turnId` ON `knowledge_chunks` (`turnId`)")
      // totalPages defaults to 0 and status to 'RUNNING', so an insert that omits them gets those
      // values. The quoted 'RUNNING' is the exact text that onValidateSchema expects back as the
      // default.
      connection.execSQL("CREATE TABLE IF NOT EXISTS `feed_tasks` (`taskId` TEXT NOT NULL, `kind` TEXT NOT NULL, `enableThinking` INTEGER NOT NULL, `totalPages` INTEGER NOT NULL DEFAULT 0, `status` TEXT NOT NULL DEFAULT 'RUNNING', `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`taskId`))")
      // The composite primary key (taskId, pageIndex) allows one row per page of a task. Writing
      // page 3 of task A twice therefore conflicts instead of adding a duplicate. failed defaults
      // to 0, and text may be NULL.
      connection.execSQL("CREATE TABLE IF NOT EXISTS `feed_pages` (`taskId` TEXT NOT NULL, `pageIndex` INTEGER NOT NULL, `text` TEXT, `failed` INTEGER NOT NULL DEFAULT 0, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`taskId`, `pageIndex`))")
      connection.execSQL("CREATE INDEX IF NOT EXISTS `index_feed_pages_taskId` ON `feed_pages` (`taskId`)")
      // id is a caller-chosen text key. supersedesFactId refers to another fact only by value,
      // with no foreign key. confidence is the only REAL column across all ten tables.
      connection.execSQL("CREATE TABLE IF NOT EXISTS `profile_facts` (`id` TEXT NOT NULL, `subject` TEXT NOT NULL, `predicate` TEXT NOT NULL, `valueJson` TEXT NOT NULL, `status` TEXT NOT NULL, `confidence` REAL NOT NULL, `salience` INTEGER NOT NULL, `sensitivity` TEXT NOT NULL, `sourceEventIds` TEXT NOT NULL, `retentionPolicy` TEXT NOT NULL, `expiresAt` INTEGER, `supersedesFactId` TEXT, `turnId` TEXT, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
      // profile_facts gets four separate single-column indices rather than any composite one.
      // Queries filtering on two of these columns can use at most one index per table scan in
      // SQLite.
      connection.execSQL("CREATE INDEX IF NOT EXISTS `index_profile_facts_predicate` ON `profile_facts` (`predicate`)")
      connection.execSQL("CREATE INDEX IF NOT EXISTS `index_profile_facts_status` ON `profile_facts` (`status`)")
      connection.execSQL("CREATE INDEX IF NOT EXISTS `index_profile_facts_salience` ON `profile_facts` (`salience`)")
      connection.execSQL("CREATE INDEX IF NOT EXISTS `index_profile_facts_turnId` ON `profile_facts` (`turnId`)")
      // factId names a profile fact only by value, and sourceEventId is a nullable INTEGER that is
      // not tied to any table by a constraint.
      connection.execSQL("CREATE TABLE IF NOT EXISTS `memory_feedback` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `factId` TEXT NOT NULL, `action` TEXT NOT NULL, `sourceEventId` INTEGER, `detailJson` TEXT, `turnId` TEXT, `createdAt` INTEGER NOT NULL)")
      connection.execSQL("CREATE INDEX IF NOT EXISTS `index_memory_feedback_factId` ON `memory_feedback` (`factId`)")
      connection.execSQL("CREATE INDEX IF NOT EXISTS `index_memory_feedback_action` ON `memory_feedback` (`action`)")
      connection.execSQL("CREATE INDEX IF NOT EXISTS `index_memory_feedback_turnId` ON `memory_feedback` (`turnId`)")
      // memory_extractions has a text primary key and no secondary indices. lastSuccessCursor and
      // consecutiveFailures are NOT NULL, so every row carries both.
      connection.execSQL("CREATE TABLE IF NOT EXISTS `memory_extractions` (`id` TEXT NOT NULL, `lastSuccessCursor` INTEGER NOT NULL, `lastSuccessAt` INTEGER, `consecutiveFailures` INTEGER NOT NULL, `lastFailureReason` TEXT, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
      // room_master_table is outside the entity set. It is created here but not listed in
      // dropAllTables or in the invalidation tracker.
      connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
      // INSERT OR REPLACE with the fixed id keeps this table at a single row. Running
      // createAllTables again overwrites the stored hash instead of adding a second row.
      connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '6ed10141c20492ebdcc43f945255821c')")
    }

    // Drops only the ten entity tables. SQLite removes each table's indices along with it. None of
    // these tables declares foreign keys, so the drop order has no effect.
    public override fun dropAllTables(connection: SQLiteConnection) {
      connection.execSQL("DROP TABLE IF EXISTS `messages`")
      connection.execSQL("DROP TABLE IF EXISTS `chat_events`")
      connection.execSQL("DROP TABLE IF EXISTS `tool_traces`")
      connection.execSQL("DROP TABLE IF EXISTS `knowledge_documents`")
      connection.execSQL("DROP TABLE IF EXISTS `knowledge_chunks`")
      connection.execSQL("DROP TABLE IF EXISTS `feed_tasks`")
      connection.execSQL("DROP TABLE IF EXISTS `feed_pages`")
      connection.execSQL("DROP TABLE IF EXISTS `profile_facts`")
      connection.execSQL("DROP TABLE IF EXISTS `memory_feedback`")
      connection.execSQL("DROP TABLE IF EXISTS `memory_extractions`")
    }

    // Room calls this after createAllTables on a new file. No extra rows or settings are created
    // here.
    public override fun onCreate(connection: SQLiteConnection) {
    }

    // Runs on every open, not only the first. It prepares the invalidation tracker on this
    // connection so that writes to the tracked tables can notify observers.
    public override fun onOpen(connection: SQLiteConnection) {
      internalInitInvalidationTracker(connection)
    }

    // Runs before any migration step. It clears full-text sync triggers that Room may have
    // installed, so migrations can alter tables without those triggers firing.
    public override fun onPreMigrate(connection: SQLiteConnection) {
      dropFtsSyncTriggers(connection)
    }

    // Called after migrations finish. No follow-up work is done here.
    public override fun onPostMigrate(connection: SQLiteConnection) {
    }

    // For each of the ten tables, this builds the expected TableInfo from fixed column and index
    // lists, reads the actual table from the connection, and compares the two. It returns at the
    // first mismatch, so later tables are not checked in that call. The result is valid only when
    // all ten tables match. Room reports an invalid result as a failure whose message is the text
    // built here.
    public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
      // Columns are keyed by name. The comparison therefore pairs columns by name, not by their
      // position in the CREATE statement.
      val _columnsMessages: MutableMap<String, TableInfo.Column> = mutableMapOf()
      // The Column arguments are name, declared type, not-null flag, primary key position, default
      // value and origin. Position 1 marks the first primary key column, and 0 marks a column that
      // is not in the key.
      _columnsMessages.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
      _columnsMessages.put("content", TableInfo.Column("content", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
      _columnsMessages.put("isUser", TableInfo.Column("isUser", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
      _columnsMessages.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
      _columnsMessages.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
      _columnsMessages.put("turnId", TableInfo.Column("turnId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
      // The false not-null flag must match the nullable declaration in createAllTables. Adding NOT
      // NULL there without changing this entry fails validation.
      _columnsMessages.put("attachmentNames", TableInfo.Column("attachmentNames", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
      _columnsMessages.put("displayText", TableInfo.Column("displayText", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
      _columnsMessages.put("resentAt", TableInfo.Column("resentAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
      // An empty set means the live table must declare no foreign keys at all. Adding one in SQL
      // only, without adding it here, makes the comparison fail.
      val _foreignKeysMessages: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
      val _indicesMessages: MutableSet<TableInfo.Index> = mutableSetOf()
      // The arguments are index name, unique flag, indexed columns and their sort orders. The name
      // must match the CREATE INDEX name exactly.
      _indicesMessages.add(TableInfo.Index("index_messages_turnId", false, listOf("turnId"), listOf("ASC")))
      val _infoMessages: TableInfo = TableInfo("messages", _columnsMessages, _foreignKeysMessages,
          _indicesMessages)
      // TableInfo.read asks SQLite for the table's actual columns, foreign keys and indices on
      // this connection. A missing table yields an empty description, which never equals the
      // expected one.
      val _existingMessages: TableInfo = TableInfo.read(connection, "messages")
      // TableInfo equality covers the table name, columns, foreign keys and indices. Any single
      // difference, such as a changed type from TEXT to INTEGER, takes this branch.
      if (!_infoMessages.equals(_existingMessages)) {
        // The message names the table and its entity class, then prints the expected and found
        // descriptions. trimMargin strips everything up to each leading | character.
        return RoomOpenDelegate.ValidationResult(false, """
            |messages(com.zaltetor.huibrain2.data.Message).
            | Expected:
            |""".trimMargin() + _infoMessages + """

            | Found:
            |""".trimMargin() + _existingMessages)
      }
      // chat_events is checked the same way. It has ten columns, including the nullable BLOB
      // column vectorBlob.
      val _columnsChatEvents: MutableMap<String, TableInfo.Column> = mutableMapOf()
      _columnsChatEvents.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
      _columnsChatEvents.put("turnId", TableInfo.Column("turnId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
      _columnsChatEvents.put("role", TableInfo.Column("role", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
      _columnsChatEvents.put("content", TableInfo.Column("content", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
      _columnsChatEvents.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
      _columnsChatEvents.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
      _columnsChatEvents.put("excludedFromExtraction", TableInfo.Column("excludedFromExtraction", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
      _columnsChatEvents.put("digest", TableInfo.Column("digest", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
      _columnsChatEvents.put("vectorBlob", TableInfo.Column("vectorBlob", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
      _columnsChatEvents.put("ftsText", TableInfo.Column("ftsText", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
      val _foreignKeysChatEvents: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
      val _indicesChatEvents: MutableSet<TableInfo.Index> = mutableSetOf()
      // The single-column turnId index must be present with ascending order, as created in
      // createAllTables.
      _indicesChatEvents.add(TableInfo.Index("index_chat_events_turnId", false, listOf("turnId"),
          listOf("ASC")))
      // Both the column order (role, timestamp) and one sort order per column are compared.
      // Swapping the columns in the CREATE INDEX would fail validation.
      _indicesChatEvents.add(TableInfo.Index("index_chat_events_role_timestamp", false,
          listOf("role", "timestamp"), listOf("ASC", "ASC")))
      val _infoChatEvents: TableInfo = TableInfo("chat_events", _columnsChatEvents,
          _foreignKeysChatEvents, _indicesChatEvents)
      val _existingChatEvents: TableInfo = TableInfo.read(connection, "chat_events")
      if (!_infoChatEvents.equals(_existingChatEvents)) {
        return RoomOpenDelegate.ValidationResult(false, """
            |chat_events(com.zaltetor.huibrain2.data.ChatEvent).
            | Expected:
            |""".trimMargin() + _infoChatEvents + """

            | Found:
            |""".trimMargin() + _existingChatEvents)
      }
      // All nine tool_traces columns are expected to be not-null. Only id takes part in the
      // primary key, at position 1.
      val _columnsToolTraces: MutableMap<String, TableInfo.Column> = mutableMapOf()
      _columnsToolTraces.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
      _columnsToolTraces.put("turnId", TableInfo.Column("turnId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
      _columnsToolTraces.put("roundIndex", TableInfo.Column("roundIndex", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
      _columnsToolTraces.put("toolName", TableInfo.Column("toolName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
      _columnsToolTraces.put("argumentsJson", TableInfo.Column("argumentsJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
      _columnsToolTraces.put("resultSummary", TableInfo.Column("resultSummary", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
      _columnsToolTraces.put("resultStatus", TableInfo.Column("resultStatus", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
      _columnsToolTraces.put("startedAt", TableInfo.Column("startedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
      _columnsToolTraces.put("durationMs", TableInfo.Column("durationMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
      val _foreignKeysToolTraces: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
      val _indicesToolTraces: MutableSet<TableInfo.Index> = mutableSetOf()
      _indicesToolTraces.add(TableInfo.Index("index_tool_traces_turnId", false, listOf("turnId"),
          listOf("ASC")))
      // The sort-order list must have one entry per indexed column, here two ASC values for
      // toolName and startedAt.
      _indicesToolTraces.add(TableInfo.Index("index_tool_traces_toolName_startedAt", false,
          listOf("toolName", "startedAt"), listOf("ASC", "ASC")))
      val _infoToolTraces: TableInfo = TableInfo("tool_traces", _columnsToolTraces,
          _foreignKeysToolTraces, _indicesToolTraces)
      val _existingToolTraces: TableInfo = TableInfo.read(connection, "tool_traces")
      if (!_infoToolTraces.equals(_existingToolTraces)) {
        return RoomOpenDelegate.ValidationResult(false, """
            |tool_traces(com.zaltetor.huibrain2.data.ToolTrace).
            | Expected:
            |""".trimMargin() + _infoToolTraces + """

            | Found:
            |""".trimMargin() + _existingToolTraces)
      }
      // knowledge_documents is keyed by the text docId at primary key position 1, unlike the
      // integer ids of the tables checked before it.
      val _columnsKnowledgeDocuments: MutableMap<String, TableInfo.Column> = mutableMapOf()
      _columnsKnowledgeDocuments.put("docId", TableInfo.Column("docId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
      _columnsKnowledgeDocuments.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
      _columnsKnowledgeDocuments.put("tags", TableInfo.Column("tags", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
      _columnsKnowledgeDocuments.put("type", TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
      _columnsKnowledgeDocuments.put("summary", TableInfo.Column("summary", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
      _columnsKnowledgeDocuments.put("sensitivity", TableInfo.Column("sensitivity", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
      _columnsKnowledgeDocuments.put("pinned", TableInfo.Column("pinned", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
      _columnsKnowledgeDocuments.put("catalogPending", TableInfo.Column("catalogPending", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
      // Only this column in the table expects a default value, "0". The default reported by the
      // file is part of the comparison, so the DEFAULT 0 in createAllTables, and in any migration
      // that adds this column, has to produce the same default.
      _columnsKnowledgeDocuments.put("catalogRetryCount", TableInfo.Column("catalogRetryCount", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
      _columnsKnowledgeDocuments.put("turnId", TableInfo.Column("turnId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
      _columnsKnowledgeDocuments.put("missingPages", TableInfo.Column("missingPages", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
      _columnsKnowledgeDocuments.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
      _columnsKnowledgeDocuments.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
      val _foreignKeysKnowledgeDocuments: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
      val _indicesKnowledgeDocuments: MutableSet<TableInfo.Index> = mutableSetOf()
      // The three expected indices here match the three CREATE INDEX statements for this table,
      // each on one column in ascending order.
      _indicesKnowledgeDocuments.add(TableInfo.Index("index_knowledge_documents_catalogPending", false, listOf("catalogPending"), listOf("ASC")))
      _indicesKnowledgeDocuments.add(TableInfo.Index("index_knowledge_documents_pinned", false,
          listOf("pinned"), listOf("ASC")))
      _indicesKnowledgeDocuments.add(TableInfo.Index("index_knowledge_documents_turnId", false,
          listOf("turnId"), listOf("ASC")))
      val _infoKnowledgeDocuments: TableInfo = TableInfo("knowledge_documents",
          _columnsKnowledgeDocuments, _foreignKeysKnowledgeDocuments, _indicesKnowledgeDocuments)
      val _existingKnowledgeDocuments: TableInfo = TableInfo.read(connection, "knowledge_documents")
      if (!_infoKnowledgeDocuments.equals(_existingKnowledgeDocuments)) {
        return RoomOpenDelegate.ValidationResult(false, """
            |knowledge_documents(com.zaltetor.huibrain2.data.KnowledgeDocument).
            | Expected:
            |""".trimMargin() + _infoKnowledgeDocuments + """

            | Found:
            |""".trimMargin() + _existingKnowledgeDocuments)
      }
      // knowledge_chunks is expected with eleven columns. type and status are not-null, while
      // vectorBlob, sourceChatEventIds, ftsText and turnId are nullable.
      val _columnsKnowledgeChunks: MutableMap<String, TableInfo.Column> = mutableMapOf()
      _columnsKnowledgeChunks.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
      _columnsKnowledgeChunks.put("content", TableInfo.Column("content", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
      _columnsKnowledgeChunks.put("sourceDocumentId", TableInfo.Column("sourceDocumentId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
      _columnsKnowledgeChunks.put("chunkIndex", TableInfo.Column("chunkIndex", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
      _columnsKnowledgeChunks.put("vectorBlob", TableInfo.Column("vectorBlob", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
      _columnsKnowledgeChunks.put("type", TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
      _columnsKnowledgeChunks.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
      _columnsKnowledgeChunks.put("sourceChatEventIds", TableInfo.Column("sourceChatEventIds", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
      _columnsKnowledgeChunks.put("ftsText", TableInfo.Column("ftsText", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
      _columnsKnowledgeChunks.put("turnId", TableInfo.Column("turnId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
      _columnsKnowledgeChunks.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
      val _foreignKeysKnowledgeChunks: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
      val _indicesKnowledgeChunks: MutableSet<TableInfo.Index> = mutableSetOf()
      // These three index entries mirror the indices on sourceDocumentId, status and turnId, in
      // that order.
      _indicesKnowledgeChunks.add(TableInfo.Index("index_knowledge_chunks_sourceDocumentId", false,
          listOf("sourceDocumentId"), listOf("ASC")))
      _indicesKnowledgeChunks.add(TableInfo.Index("index_knowledge_chunks_status", false,
          listOf("status"), listOf("ASC")))
      _indicesKnowledgeChunks.add(TableInfo.Index("index_knowledge_chunks_turnId", false,
          listOf("turnId"), listOf("ASC")))
      val _infoKnowledgeChunks: TableInfo = TableInfo("knowledge_chunks", _columnsKnowledgeChunks,
          _foreignKeysKnowledgeChunks, _indicesKnowledgeChunks)
      val _existingKnowledgeChunks: TableInfo = TableInfo.read(connection, "knowledge_chunks")
      if (!_infoKnowledgeChunks.equals(_existingKnowledgeChunks)) {
        return RoomOpenDelegate.ValidationResult(false, """
            |knowledge_chunks(com.zaltetor.huibrain2.data.KnowledgeChunk).
            | Expected:
            |""".trimMargin() + _infoKnowledgeChunks + """

            | Found:
            |""".trimMargin() + _existingKnowledgeChunks)
      }
      // feed_tasks is keyed by the caller-supplied text taskId.
      val _columnsFeedTasks: MutableMap<String, TableInfo.Column> = mutableMapOf()
      _columnsFeedTasks.put("taskId", TableInfo.Column("taskId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
      _columnsFeedTasks.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
      _columnsFeedTasks.put("enableThinking", TableInfo.Column("enableThinking", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
      // The expected default is the bare text "0". SQLite reports DEFAULT 0 in that form, so this
      // entry matches a table created by createAllTables.
      _columnsFeedTasks.put("totalPages", TableInfo.Column("totalPages", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
      // The expected default keeps its single quotes, "'RUNNING'", because SQLite reports a string
      // default with its quotes. Writing it without quotes here would never match.
      _columnsFeedTasks.put("status", TableInfo.Column("status", "TEXT", true, 0, "'RUNNING'", TableInfo.CREATED_FROM_ENTITY))
      _columnsFeedTasks.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
      _columnsFeedTasks.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
      val _foreignKeysFeedTasks: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
      // An empty index set means feed_tasks must carry no secondary indices. Adding an index only
      // in SQL would fail validation.
      val _indicesFeedTasks: MutableSet<TableInfo.Index> = mutableSetOf()
      val _infoFeedTasks: TableInfo = TableInfo("feed_tasks", _columnsFeedTasks,
          _foreignKeysFeedTasks, _indicesFeedTasks)
      val _existingFeedTasks: TableInfo = TableInfo.read(connection, "feed_tasks")
      if (!_infoFeedTasks.equals(_existingFeedTasks)) {
        return RoomOpenDelegate.ValidationResult(false, """
            |feed_tasks(com.zaltetor.huibrain2.data.FeedTask).
            | Expected:
            |""".trimMargin() + _infoFeedTasks + """

            | Found:
            |""".trimMargin() + _existingFeedTasks)
      }
      // feed_pages is the only table with a two-column primary key.
      val _columnsFeedPages: MutableMap<String, TableInfo.Column> = mutableMapOf()
      // Primary key positions 1 and 2 record the key order (taskId, pageIndex). Swapping them in
      // the CREATE statement would change the reported positions and fail this check.
      _columnsFeedPages.put("taskId", TableInfo.Column("taskId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
      _columnsFeedPages.put("pageIndex", TableInfo.Column("pageIndex", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
      _columnsFeedPages.put("text", TableInfo.Column("text", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
      // failed expects the default "0" and is not-null. text, by contrast, is nullable with no
      // default.
      _columnsFeedPages.put("failed", TableInfo.Column("failed", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
      _columnsFeedPages.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
      val _foreignKeysFeedPages: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
      val _indicesFeedPages: MutableSet<TableInfo.Index> = mutableSetOf()
      _indicesFeedPages.add(TableInfo.Index("index_feed_pages_taskId", false, listOf("taskId"),
          listOf("ASC")))
      val _infoFeedPages: TableInfo = TableInfo("feed_pages", _columnsFeedPages,
          _foreignKeysFeedPages, _indicesFeedPages)
      val _existingFeedPages: TableInfo = TableInfo.read(connection, "feed_pages")
      if (!_infoFeedPages.equals(_existingFeedPages)) {
        return RoomOpenDelegate.ValidationResult(false, """
            |feed_pages(com.zaltetor.huibrain2.data.FeedPage).
            | Expected:
            |""".trimMargin() + _infoFeedPages + """

            | Found:
            |""".trimMargin() + _existingFeedPages)
      }
      // profile_facts is expected with fifteen columns. Only expiresAt, supersedesFactId and
      // turnId may be NULL.
      val _columnsProfileFacts: MutableMap<String, TableInfo.Column> = mutableMapOf()
      _columnsProfileFacts.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
      _columnsProfileFacts.put("subject", TableInfo.Column("subject", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
      _columnsProfileFacts.put("predicate", TableInfo.Column("predicate", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
      _columnsProfileFacts.put("valueJson", TableInfo.Column("valueJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
      _columnsProfileFacts.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
      // REAL is the declared type SQLite reports for confidence, and it must match exactly in the
      // comparison.
      _columnsProfileFacts.put("confidence", TableInfo.Column("confidence", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
      _columnsProfileFacts.put("salience", TableInfo.Column("salience", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
      _columnsProfileFacts.put("sensitivity", TableInfo.Column("sensitivity", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
      _columnsProfileFacts.put("sourceEventIds", TableInfo.Column("sourceEventIds", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
      _columnsProfileFacts.put("retentionPolicy", TableInfo.Column("retentionPolicy", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
      _columnsProfileFacts.put("expiresAt", TableInfo.Column("expiresAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
      _columnsProfileFacts.put("supersedesFactId", TableInfo.Column("supersedesFactId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
      _columnsProfileFacts.put("turnId", TableInfo.Column("turnId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
      _columnsProfileFacts.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
      _columnsProfileFacts.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
      val _foreignKeysProfileFacts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
      val _indicesProfileFacts: MutableSet<TableInfo.Index> = mutableSetOf()
      // Four single-column indices are expected, matching the four CREATE INDEX statements for
      // profile_facts.
      _indicesProfileFacts.add(TableInfo.Index("index_profile_facts_predicate", false,
          listOf("predicate"), listOf("ASC")))
      _indicesProfileFacts.add(TableInfo.Index("index_profile_facts_status", false, listOf("status"),
          listOf("ASC")))
      _indicesProfileFacts.add(TableInfo.Index("index_profile_facts_salience", false,
          listOf("salience"), listOf("ASC")))
      _indicesProfileFacts.add(TableInfo.Index("index_profile_facts_turnId", false, listOf("turnId"),
          listOf("ASC")))
      val _infoProfileFacts: TableInfo = TableInfo("profile_facts", _columnsProfileFacts,
          _foreignKeysProfileFacts, _indicesProfileFacts)
      val _existingProfileFacts: TableInfo = TableInfo.read(connection, "profile_facts")
      if (!_infoProfileFacts.equals(_existingProfileFacts)) {
        return RoomOpenDelegate.ValidationResult(false, """
            |profile_facts(com.zaltetor.huibrain2.data.ProfileFact).
            | Expected:
            |""".trimMargin() + _infoProfileFacts + """

            | Found:
            |""".trimMargin() + _existingProfileFacts)
      }
      // memory_feedback has an integer autoincrement id at primary key position 1. sourceEventId
      // is its only nullable INTEGER column.
      val _columnsMemoryFeedback: MutableMap<String, TableInfo.Column> = mutableMapOf()
      _columnsMemoryFeedback.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
      _columnsMemoryFeedback.put("factId", TableInfo.Column("factId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
      _columnsMemoryFeedback.put("action", TableInfo.Column("action", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
      _columnsMemoryFeedback.put("sourceEventId", TableInfo.Column("sourceEventId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
      _columnsMemoryFeedback.put("detailJson", TableInfo.Column("detailJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
      _columnsMemoryFeedback.put("turnId", TableInfo.Column("turnId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
      _columnsMemoryFeedback.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
      val _foreignKeysMemoryFeedback: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
      val _indicesMemoryFeedback: MutableSet<TableInfo.Index> = mutableSetOf()
      // The expected indices on factId, action and turnId all use ascending order, as in
      // createAllTables.
      _indicesMemoryFeedback.add(TableInfo.Index("index_memory_feedback_factId", false,
          listOf("factId"), listOf("ASC")))
      _indicesMemoryFeedback.add(TableInfo.Index("index_memory_feedback_action", false,
          listOf("action"), listOf("ASC")))
      _indicesMemoryFeedback.add(TableInfo.Index("index_memory_feedback_turnId", false,
          listOf("turnId"), listOf("ASC")))
      val _infoMemoryFeedback: TableInfo = TableInfo("memory_feedback", _columnsMemoryFeedback,
          _foreignKeysMemoryFeedback, _indicesMemoryFeedback)
      val _existingMemoryFeedback: TableInfo = TableInfo.read(connection, "memory_feedback")
      if (!_infoMemoryFeedback.equals(_existingMemoryFeedback)) {
        return RoomOpenDelegate.ValidationResult(false, """
            |memory_feedback(com.zaltetor.huibrain2.data.MemoryFeedback).
            | Expected:
            |""".trimMargin() + _infoMemoryFeedback + """

            | Found:
            |""".trimMargin() + _existingMemoryFeedback)
      }
      // memory_extractions has a text id and six columns. lastSuccessAt and lastFailureReason are
      // its nullable ones.
      val _columnsMemoryExtractions: MutableMap<String, TableInfo.Column> = mutableMapOf()
      _columnsMemoryExtractions.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
      _columnsMemoryExtractions.put("lastSuccessCursor", TableInfo.Column("lastSuccessCursor", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
      _columnsMemoryExtractions.put("lastSuccessAt", TableInfo.Column("lastSuccessAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
      _columnsMemoryExtractions.put("consecutiveFailures", TableInfo.Column("consecutiveFailures", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
      _columnsMemoryExtractions.put("lastFailureReason", TableInfo.Column("lastFailureReason", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
      _columnsMemoryExtractions.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
      val _foreignKeysMemoryExtractions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
      // No indices are expected for memory_extractions, matching its CREATE statement, which has
      // none.
      val _indicesMemoryExtractions: MutableSet<TableInfo.Index> = mutableSetOf()
      val _infoMemoryExtractions: TableInfo = TableInfo("memory_extractions",
          _columnsMemoryExtractions, _foreignKeysMemoryExtractions, _indicesMemoryExtractions)
      val _existingMemoryExtractions: TableInfo = TableInfo.read(connection, "memory_extractions")
      if (!_infoMemoryExtractions.equals(_existingMemoryExtractions)) {
        return RoomOpenDelegate.ValidationResult(false, """
            |memory_extractions(com.zaltetor.huibrain2.data.MemoryExtractionCursor).
            | Expected:
            |""".trimMargin() + _infoMemoryExtractions + """

            | Found:
            |""".trimMargin() + _existingMemoryExtractions)
      }
      // Reaching this line means all ten tables matched. No message is needed when the result is
      // valid.
      return RoomOpenDelegate.ValidationResult(true, null)
    }
  }

  /**
   * The shadow table map and view map are empty, because this schema declares no full-text tables
   * and no views. Observers can only be notified about the ten tables named here, so a new table
   * must be added to this list to be tracked.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "messages", "chat_events",
        "tool_traces", "knowledge_documents", "knowledge_chunks", "feed_tasks", "feed_pages",
        "profile_facts", "memory_feedback", "memory_extractions")
  }

  /**
   * Maps each DAO interface to the converter classes its implementation reports needing. Room
   * checks this map against the converters supplied when the database is built.
   */
  protected override
      fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // The key is the DAO interface, while the value comes from the matching _Impl class. Each pair
    // must name the same DAO.
    _typeConvertersMap.put(MessageDao::class, MessageDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ChatEventDao::class, ChatEventDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ToolTraceDao::class, ToolTraceDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(KnowledgeDocumentDao::class,
        KnowledgeDocumentDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(KnowledgeChunkDao::class,
        KnowledgeChunkDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(FeedTaskDao::class, FeedTaskDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ProfileFactDao::class, ProfileFactDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(MemoryFeedbackDao::class, MemoryFeedbackDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(MemoryExtractionCursorDao::class,
        MemoryExtractionCursorDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Returns an empty set, so this database declares no auto-migration specs.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns an empty list, so no automatic migrations take part in an upgrade from an older schema
   * version.
   */
  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Forces the lazy holder, so the first call constructs the DAO and every later call returns that
   * same instance.
   */
  public override fun messageDao(): MessageDao = _messageDao.value

  /**
   * Returns the cached ChatEventDao and creates it on the first request.
   */
  public override fun chatEventDao(): ChatEventDao = _chatEventDao.value

  /**
   * The lazy tool trace DAO is shared by all callers of this database.
   */
  public override fun toolTraceDao(): ToolTraceDao = _toolTraceDao.value

  /**
   * Reading .value here is the only place the lazy document DAO gets created.
   */
  public override fun knowledgeDocumentDao(): KnowledgeDocumentDao = _knowledgeDocumentDao.value

  /**
   * Returns the single chunk DAO instance held by this database.
   */
  public override fun knowledgeChunkDao(): KnowledgeChunkDao = _knowledgeChunkDao.value

  /**
   * The feed task DAO is created on the first call and reused afterwards.
   */
  public override fun feedTaskDao(): FeedTaskDao = _feedTaskDao.value

  /**
   * Returns the profile fact DAO, built once per database instance.
   */
  public override fun profileFactDao(): ProfileFactDao = _profileFactDao.value

  /**
   * Gives callers the one memory feedback DAO held by this database.
   */
  public override fun memoryFeedbackDao(): MemoryFeedbackDao = _memoryFeedbackDao.value

  /**
   * This is the last DAO accessor. Like the others, it returns the lazily built instance, which
   * stays tied to this database for as long as the database exists.
   */
  public override
      fun memoryExtractionCursorDao(): MemoryExtractionCursorDao = _memoryExtractionCursorDao.value
}
