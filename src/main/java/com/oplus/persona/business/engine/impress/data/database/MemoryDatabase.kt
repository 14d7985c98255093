/*
 * Opens one shared, encrypted Room database of three tables: user behaviour, memories and memory
 * tags. getInstance gets a password from DatabasePwdHelper. Before Room opens the file, it passes
 * that password, the table names and createTables to updateDatabase. It then opens the same file
 * through an SQLCipher SupportFactory, using the password's UTF-8 bytes. The instance field is the
 * only shared state and is guarded by double-checked locking; destroyInstance closes and clears
 * it, so the next getInstance call builds a new one and runs updateDatabase again.
 */
package com.oplus.persona.business.engine.impress.data.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import com.oplus.persona.business.engine.core.data.DatabasePwdHelper
import net.sqlcipher.database.SQLiteDatabase
import net.sqlcipher.database.SupportFactory

/**
 * Version 6 must match the version passed to RoomOpenDelegate in MemoryDatabase_Impl. No
 * migrations are registered, so a file at another version is dropped and rebuilt empty by
 * fallbackToDestructiveMigration.
 */
@Database(entities = [UserBehaviorEntity::class, MemoryEntity::class,
    MemoryTagEntity::class], version = 6)
abstract class MemoryDatabase : RoomDatabase() {
    abstract fun memoryDao(): MemoryDao

    companion object {
        /**
         * 双重检查加锁的单例实例
         */
        @Volatile
        private var instance: MemoryDatabase? = null
        /**
         * updateDatabase and Room.databaseBuilder both receive this name, so the pre-open step and
         * Room work on the same file.
         */
        private const val  DATABASE_NAME = "memory_impress.db"

        /**
         * The first null check runs without the lock for the common case, and the second runs
         * inside synchronized(this) so two threads that miss together still build only one
         * database. The application context is used so the cached instance holds no shorter-lived
         * context.
         */
        fun getInstance(context: Context): MemoryDatabase {
            return instance ?: synchronized(this) {
                instance ?: run {
                    // These names must match the three tables that createTables creates, because
                    // updateDatabase receives both the list and the callback.
                    val tables = listOf("user_behavior", "memories", "memory_tags")
                    val pwdHelper = DatabasePwdHelper.getInstance()
                    val password = pwdHelper.getDatabasePassword()
                    val passphrase = password.toByteArray(Charsets.UTF_8)
                    // This runs before Room opens the file, so whatever updateDatabase does with
                    // this password and createTables is finished before SupportFactory uses the
                    // same password.
                    pwdHelper.updateDatabase(context, DATABASE_NAME, password, tables, Companion::createTables)
                    // The passphrase bytes come from the same string given to updateDatabase; if
                    // the two differed, the file prepared above and the one Room opens would not
                    // share a key.
                    val factory = SupportFactory(passphrase)
                    Room.databaseBuilder(
                        context.applicationContext,
                        MemoryDatabase::class.java,
                        DATABASE_NAME
                    )
                        .openHelperFactory(factory)
                        .addCallback(object : Callback() {
                            // Only delegates to super, so it adds no work when Room creates the
                            // file.
                            override fun onCreate(db: SupportSQLiteDatabase) {
                                super.onCreate(db)
                            }
                        })
                        .fallbackToDestructiveMigration()
                        .build()
                        .also { instance = it } // 懒加载初始化缓存实例
                }
            }
        }

        /**
         * Takes SQLCipher's SQLiteDatabase rather than Room's connection type, because it is
         * passed as a callback to updateDatabase. Every statement uses IF NOT EXISTS, so running
         * it against a file that already has these tables changes nothing.
         */
        fun createTables(db: SQLiteDatabase) {
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS user_behavior (
                    account_id TEXT PRIMARY KEY NOT NULL,
                    last_memory_access INTEGER NOT NULL,
                    last_memory_update INTEGER NOT NULL,
                    last_exposure_time INTEGER NOT NULL,
                    behavior_poll_id TEXT NOT NULL,
                    behavior_poll_time INTEGER NOT NULL,
                    behavior_create_tips_template TEXT NOT NULL,
                    behavior_modify_request_id TEXT NOT NULL,
                    behavior_modify_memory_request TEXT NOT NULL,
                    impress_config TEXT NOT NULL,
                    code INTEGER NOT NULL,
                    task_type TEXT NOT NULL
                )
                """.trimIndent()
            )
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS memories (
                    id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                    memory_id INTEGER NOT NULL,
                    account_id TEXT NOT NULL,
                    content TEXT NOT NULL,
                    primary_category TEXT NOT NULL,
                    second_category TEXT NOT NULL,
                    second_categoryEmoji TEXT NOT NULL,
                    updateTime INTEGER NOT NULL,
                    status TEXT NOT NULL,
                    FOREIGN KEY(account_id) REFERENCES user_behavior(account_id) ON DELETE CASCADE
                )
                """.trimIndent()
            )
            // Like memories, this table is keyed to user_behavior.account_id and cascades on
            // delete. The memories column here is plain TEXT, with no key to the memories table.
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS memory_tags (
                    id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                    account_id TEXT NOT NULL,
                    tag_content TEXT NOT NULL,
                    emoji TEXT NOT NULL,
                    memories TEXT NOT NULL,
                    FOREIGN KEY(account_id) REFERENCES user_behavior(account_id) ON DELETE CASCADE
                )
                """.trimIndent()
            )
        }

        // 销毁单例实例
        fun destroyInstance() {
            // Closes the database before dropping the reference, so the file is released and the
            // next getInstance call reopens it from scratch.
            instance?.close()
            instance = null
        }
    }
}
