/*
 * Gives Room the concrete MemoryDatabase: the schema at version 6, table creation and dropping,
 * schema validation, change tracking and the DAO. Room calls createOpenDelegate when it opens the
 * file. The delegate's createAllTables builds a new file, and onValidateSchema checks an existing
 * one table by table against expected TableInfo values. onOpen turns on foreign keys for each
 * connection. The invalidation tracker and clearAllTables name the same three tables, and
 * memoryDao hands out one lazily built MemoryDao_Impl bound to this database.
 */
package com.oplus.persona.business.engine.impress.data.database

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class MemoryDatabase_Impl : MemoryDatabase() {
  /**
   * Built on the first memoryDao call and reused afterwards. Kotlin's default lazy mode is
   * synchronized, so callers that race still get the same object.
   */
  private val _memoryDao: Lazy<MemoryDao> = lazy {
    MemoryDao_Impl(this)
  }


  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The version here is the same 6 as in @Database. The first string is the one createAllTables
    // stores in room_master_table, so a file created here carries it.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(6,
        "05b44d6f514403e7fe0f9204111cbb48", "3ec1d0cdf73e607877fc92a72a218d75") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // user_behavior is created first; memories and memory_tags both declare foreign keys to
        // its account_id.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `user_behavior` (`account_id` TEXT NOT NULL, `last_memory_access` INTEGER NOT NULL, `last_memory_update` INTEGER NOT NULL, `last_exposure_time` INTEGER NOT NULL, `behavior_poll_id` TEXT NOT NULL, `behavior_poll_time` INTEGER NOT NULL, `behavior_create_tips_template` TEXT NOT NULL, `behavior_modify_request_id` TEXT NOT NULL, `behavior_modify_memory_request` TEXT NOT NULL, `impress_config` TEXT NOT NULL, `code` INTEGER NOT NULL, `task_type` TEXT NOT NULL, PRIMARY KEY(`account_id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `memories` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `memory_id` INTEGER NOT NULL, `account_id` TEXT NOT NULL, `content` TEXT NOT NULL, `primary_category` TEXT NOT NULL, `second_category` TEXT NOT NULL, `second_categoryEmoji` TEXT NOT NULL, `updateTime` INTEGER NOT NULL, `status` TEXT NOT NULL, FOREIGN KEY(`account_id`) REFERENCES `user_behavior`(`account_id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `memory_tags` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `account_id` TEXT NOT NULL, `tag_content` TEXT NOT NULL, `emoji` TEXT NOT NULL, `memories` TEXT NOT NULL, FOREIGN KEY(`account_id`) REFERENCES `user_behavior`(`account_id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // room_master_table is not an entity. It is created with the other tables but is not named
        // in dropAllTables or the invalidation tracker.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE on the fixed id 42 keeps a single row; creating the tables again
        // overwrites the stored value instead of adding another row.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '05b44d6f514403e7fe0f9204111cbb48')")
      }

      // Drops only the three entity tables, leaving room_master_table in place; createAllTables
      // then rewrites its single row.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `user_behavior`")
        connection.execSQL("DROP TABLE IF EXISTS `memories`")
        connection.execSQL("DROP TABLE IF EXISTS `memory_tags`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        connection.execSQL("PRAGMA foreign_keys = ON")
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Builds an expected TableInfo for each table, reads the actual one from the connection with
      // read, and compares them with equals. The tables are checked in the order user_behavior,
      // memories, memory_tags. The first mismatch returns a failed result whose message shows both
      // the expected and the found table; later tables are not checked.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsUserBehavior: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The Column arguments are name, type affinity, notNull, primary-key position and default
        // value; position 1 makes account_id the sole primary key, and 0 marks a column outside
        // the key.
        _columnsUserBehavior.put("account_id", TableInfo.Column("account_id", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUserBehavior.put("last_memory_access", TableInfo.Column("last_memory_access",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserBehavior.put("last_memory_update", TableInfo.Column("last_memory_update",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserBehavior.put("last_exposure_time", TableInfo.Column("last_exposure_time",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserBehavior.put("behavior_poll_id", TableInfo.Column("behavior_poll_id", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserBehavior.put("behavior_poll_time", TableInfo.Column("behavior_poll_time",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserBehavior.put("behavior_create_tips_template",
            TableInfo.Column("behavior_create_tips_template", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUserBehavior.put("behavior_modify_request_id",
            TableInfo.Column("behavior_modify_request_id", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUserBehavior.put("behavior_modify_memory_request",
            TableInfo.Column("behavior_modify_memory_request", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUserBehavior.put("impress_config", TableInfo.Column("impress_config", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUserBehavior.put("code", TableInfo.Column("code", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsUserBehavior.put("task_type", TableInfo.Column("task_type", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // Both sets are empty because user_behavior declares no foreign keys or indices of its
        // own.
        val _foreignKeysUserBehavior: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesUserBehavior: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoUserBehavior: TableInfo = TableInfo("user_behavior", _columnsUserBehavior,
            _foreignKeysUserBehavior, _indicesUserBehavior)
        val _existingUserBehavior: TableInfo = read(connection, "user_behavior")
        // Any difference in columns, types, nullability, key position or foreign keys fails
        // validation here. The rest of this method is then skipped.
        if (!_infoUserBehavior.equals(_existingUserBehavior)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |user_behavior(com.oplus.persona.business.engine.impress.data.database.UserBehaviorEntity).
              | Expected:
              |""".trimMargin() + _infoUserBehavior + """
              |
              | Found:
              |""".trimMargin() + _existingUserBehavior)
        }
        val _columnsMemories: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // id is the only primary-key column of memories; memory_id is an ordinary NOT NULL integer
        // with position 0.
        _columnsMemories.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMemories.put("memory_id", TableInfo.Column("memory_id", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMemories.put("account_id", TableInfo.Column("account_id", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMemories.put("content", TableInfo.Column("content", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMemories.put("primary_category", TableInfo.Column("primary_category", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMemories.put("second_category", TableInfo.Column("second_category", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMemories.put("second_categoryEmoji", TableInfo.Column("second_categoryEmoji",
            "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMemories.put("updateTime", TableInfo.Column("updateTime", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMemories.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMemories: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // The ForeignKey arguments are the referenced table, the on-delete action, the on-update
        // action, the local columns and the referenced columns. These match the CASCADE and NO
        // ACTION clauses in the memories CREATE TABLE statement.
        _foreignKeysMemories.add(TableInfo.ForeignKey("user_behavior", "CASCADE", "NO ACTION",
            listOf("account_id"), listOf("account_id")))
        val _indicesMemories: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoMemories: TableInfo = TableInfo("memories", _columnsMemories, _foreignKeysMemories,
            _indicesMemories)
        val _existingMemories: TableInfo = read(connection, "memories")
        if (!_infoMemories.equals(_existingMemories)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |memories(com.oplus.persona.business.engine.impress.data.database.MemoryEntity).
              | Expected:
              |""".trimMargin() + _infoMemories + """
              |
              | Found:
              |""".trimMargin() + _existingMemories)
        }
        val _columnsMemoryTags: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMemoryTags.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryTags.put("account_id", TableInfo.Column("account_id", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryTags.put("tag_content", TableInfo.Column("tag_content", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryTags.put("emoji", TableInfo.Column("emoji", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsMemoryTags.put("memories", TableInfo.Column("memories", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMemoryTags: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // This is the same rule as for memories, so memory_tags rows also follow their
        // user_behavior row on delete.
        _foreignKeysMemoryTags.add(TableInfo.ForeignKey("user_behavior", "CASCADE", "NO ACTION",
            listOf("account_id"), listOf("account_id")))
        val _indicesMemoryTags: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoMemoryTags: TableInfo = TableInfo("memory_tags", _columnsMemoryTags,
            _foreignKeysMemoryTags, _indicesMemoryTags)
        val _existingMemoryTags: TableInfo = read(connection, "memory_tags")
        if (!_infoMemoryTags.equals(_existingMemoryTags)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |memory_tags(com.oplus.persona.business.engine.impress.data.database.MemoryTagEntity).
              | Expected:
              |""".trimMargin() + _infoMemoryTags + """
              |
              | Found:
              |""".trimMargin() + _existingMemoryTags)
        }
        // All three tables matched, so no message is given.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * Both maps are empty because the schema has no shadow tables or views. Only writes to the three
   * named tables are tracked.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "user_behavior", "memories",
        "memory_tags")
  }

  public override fun clearAllTables() {
    // The true argument marks the schema as having foreign keys. memories and memory_tags
    // reference user_behavior, so clearing the parent table affects the child tables.
    super.performClear(true, "user_behavior", "memories", "memory_tags")
  }

  public override
      fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    // No AutoMigrationSpec classes are required, which fits the empty list that
    // createAutoMigrations returns.
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    // The list is empty, so Room has no automatic migrations; any version change falls through to
    // the destructive fallback set in MemoryDatabase.
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Reading value triggers the lazy block on the first call only.
   */
  public override fun memoryDao(): MemoryDao = _memoryDao.value

  public override
      fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Registers, under MemoryDao, the converter classes that MemoryDao_Impl.getRequiredConverters
    // returns; this is the only DAO listed.
    _typeConvertersMap.put(MemoryDao::class, MemoryDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }
}
