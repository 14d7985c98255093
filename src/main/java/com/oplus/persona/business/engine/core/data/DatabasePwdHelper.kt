/*
 * Supplies the key for this app's SQLCipher databases and converts a database file between
 * encrypted and plain form to match the key a caller asks for. The key is 32 random bytes in
 * Base64, kept in an encrypted preferences store and cached in memory after the first read;
 * getDatabasePassword is the entry point for it. updateDatabase reads the last recorded state from
 * MMKV, probes the file with isDatabaseEncrypted, copies rows into a new file through
 * migrateDatabase when the states differ, and writes the new state back. Finally,
 * checkDatabaseOpens deletes a file that will not open with the target key. The shared singleton
 * loads the SQLCipher native libraries when it is built, before any of these opens run.
 */
package com.oplus.persona.business.engine.core.data

import android.content.ContentValues
import android.content.Context
import android.util.Base64
import com.oplus.persona.business.clean.data.repository.MmkvRepository
import com.oplus.persona.common.context.AppContextHolder
import com.oplus.persona.common.log.PsnLog
import com.oplus.sdp.shortdata.SdpEncryptedSharedPreferences
import com.oplus.sdp.utils.DataProtectionLevel
import com.oplus.sdp.utils.DataSecurityLevel
import java.io.File
import java.security.SecureRandom

/**
 * 数据库密码管理器
 * 统一管理所有数据库使密码生成
 */
class DatabasePwdHelper private constructor() {
    
    /**
     * Holds the lazily built singleton and the storage names; only getInstance creates the object,
     * since the constructor is private.
     */
    companion object {
        private const val TAG = "DatabasePwdHelper"
        /**
         * Name of the encrypted preferences store that keeps the key; deletePsnPrefsFile removes a
         * file of exactly this name from the app's shared_prefs folder.
         */
        private const val SQL_CIPHER_PSN_PREF_NAME = "psn_sql_cipher.xml"
        private const val KEY_PSN_SQL_CIPHER = "key_pwd"
        /**
         * MMKV store and key under which updateDatabase records whether the database file was last
         * left encrypted or plain; a missing entry reads as -1 through the default passed to
         * MmkvRepository.get.
         */
        private const val MMKV_ID_ENCRYPTED_DATABASES = "databases"
        private const val MMKV_KEY_MEMORY_IMPRESS_MIMPRESS_MIGRATED_TO_ENCRYPTED = "memory_impress_migrated_to_encrypted"
        /**
         * Values written to that MMKV key; a stored value other than these two or -1 matches none
         * of the migration branches and falls through to the no-op case.
         */
        private const val DATABASE_VERSION_ENCRYPT = 1
        private const val DATABASE_VERSION_UNENCRYPT = 0

        /**
         * Volatile so a thread that skips the lock in getInstance sees a fully built object.
         */
        @Volatile
        private var instance: DatabasePwdHelper? = null

        /**
         * Double-checked locking: the unlocked read serves the common case, and the second null
         * check inside the lock stops two racing threads from each building an instance and each
         * running the init block that loads the native libraries.
         */
        @JvmStatic
        fun getInstance(): DatabasePwdHelper {
            return instance ?: synchronized(DatabasePwdHelper::class.java) {
                instance ?: DatabasePwdHelper().also { instance = it }
            }
        }
    }
    
    // 缓存密码，避免每次调用都读取SharedPreferences
    @Volatile
    private var cachedPassword: String? = null
    
    /**
     * 获取注册数据库使用密码
     */
    @Synchronized
    fun getDatabasePassword(needGenPwd: Boolean = false): String {
        // With needGenPwd = true the enabled check is skipped, so the stored key is looked up or
        // created whatever isEncryptionEnabled says; the migration code relies on this to read an
        // encrypted file. As isEncryptionEnabled returns true, this early return is not taken.
        if (!needGenPwd) {
            if (!isEncryptionEnabled()) {
                // 未启用加密时返回空字符串
                return ""
            }
        }
        
        // 使用缓存，避免重复读取SharedPreferences
        val cached = cachedPassword
        // An empty cache counts as missing, so the "" stored after a failure below does not stick:
        // the next call tries the store again.
        if (!cached.isNullOrEmpty()) {
            return cached
        }
        // Runs under the method's lock, so two threads on a cold cache cannot each generate and
        // save a different key.
        try {
            val pwd = loadOrGeneratePassword()
            cachedPassword = pwd
            return pwd
        } catch (e: Exception) {
            PsnLog.warn(TAG, "getDatabasePwd error: $e", e)
        }
        // Reached only when loading or creating the key threw; callers then get "" and open
        // databases without a key.
        PsnLog.debug(TAG, "Using default empty password due to error")
        cachedPassword = ""
        return ""
    }
    /**
     * 检查是否启用加密
     * 加密为必选，始终返回 true
     */
    fun isEncryptionEnabled(): Boolean {
        // updateDatabase also uses this value to choose the state it records after deleting the
        // database, finding no file, or catching an error.
        return true // 加密为必选功能，始终返回 true
    }
    
    /**
     * 从 Shared Preferences 加载或生成密码（启用加密时使用）
     */
    private fun loadOrGeneratePassword(): String {
        // Reads the stored key. A null value means none was saved yet, and any exception from the
        // store is treated as a damaged file, which is deleted before a fresh key is made. In both
        // cases a new key replaces the old one, so a file encrypted with the lost key will not
        // open with what is returned.
        try {
            val pwd = SdpEncryptedSharedPreferences(
                AppContextHolder.instance.getAppContext(),
                SQL_CIPHER_PSN_PREF_NAME
            )
                .getString(KEY_PSN_SQL_CIPHER, null)
            if(pwd != null){
                return pwd
            }
        }catch (e: Exception){
            PsnLog.error(TAG, "loadOrGeneratePassword: failed to getString from PSN SharedPreferences : $e")
            deletePsnPrefsFile()
        }
        // The new key is returned even if savePasswordToPsnStorage fails, since that method logs
        // and swallows its errors; a later load that finds no stored key then generates another
        // one.
        val newKeyPwd = generatePassword()
        savePasswordToPsnStorage(newKeyPwd)
        return newKeyPwd
    }
    
    /**
     * 删除 PSN SharedPreferences 文件
     */
    private fun deletePsnPrefsFile() {
        try {
            // Builds <dataDir>/shared_prefs/<SQL_CIPHER_PSN_PREF_NAME> by hand. Deletion is
            // skipped when the file is absent, and a delete that returns false is not logged.
            val prefsDir = java.io.File(
                AppContextHolder.instance.getAppContext().applicationInfo.dataDir,
                "shared_prefs"
            )
            val sqlCipherPrefsFile = java.io.File(prefsDir, SQL_CIPHER_PSN_PREF_NAME)
            if (sqlCipherPrefsFile.exists()) {
                if (sqlCipherPrefsFile.delete()) {
                    PsnLog.debug(TAG, "loadOrGeneratePassword: deleted PSN SharedPreferences file")
                }
            }
        } catch (e: Exception) {
            PsnLog.error(TAG, "loadOrGeneratePassword: failed to delete PSN SharedPreferences file", e)
        }
    }
    
    /**
     * 生成随机密码
     */
    private fun generatePassword(): String {
        // 32 random bytes encode to 44 Base64 characters (11 groups of 4, the last padded with one
        // '='); NO_WRAP keeps the key on one line with no newline inside it.
        val secureRandom = SecureRandom()
        val bytes = ByteArray(32)
        secureRandom.nextBytes(bytes)
        return Base64.encodeToString(bytes, Base64.NO_WRAP)
    }
    /**
     * 保存密码到 PSN Shared Preferences
     */
    private fun savePasswordToPsnStorage(password: String) {
        try {
            SdpEncryptedSharedPreferences(
                AppContextHolder.instance.getAppContext(),
                SQL_CIPHER_PSN_PREF_NAME
            ).edit().apply {
                putString(
                    KEY_PSN_SQL_CIPHER, password,
                    DataSecurityLevel.SECURITY_LEVEL_S3,
                    DataProtectionLevel.PROTECTION_LEVEL_CP
                )
                apply()
            }
        }catch (e: Exception){
            // Errors are only logged, so the caller cannot tell whether the key reached storage.
            PsnLog.error(TAG, "savePasswordToPsnStorage: failed to savePasswordToPsnStorage from PSN SharedPreferences : $e")
        }
    }
    
    // ========== 数据库版本迁移功能 ==========
    init {
        // 确保 SQLCipher 库已加载
        try {
            // Runs each time an instance is built, which getInstance limits to once. A failure is
            // logged and construction still completes, so the helper exists even if the native
            // libraries did not load.
            net.sqlcipher.database.SQLiteDatabase.loadLibs(AppContextHolder.instance.getAppContext())
        } catch (e: Exception) {
            PsnLog.error(TAG, "Failed to load SQLCipher libraries: $e")
        }
    }

    /**
     * 检查数据库是否已加密
     * @param dbName 数据库名称
     * @param pwd 数据库密码（null 表示未加密）
     * @return true 表示已加密，false 表示未加密，null 表示数据库不存在或无法判断
     */
    private fun isDatabaseEncrypted(context: Context, dbName: String, pwd: String?): Boolean? {
        // Returns null for a missing file, false when it opens with an empty key, true when it
        // opens with pwd, and null when neither works.
        val dbFile = context.getDatabasePath(dbName)
        if (!dbFile.exists()) {
            return null
        }

        var db: net.sqlcipher.database.SQLiteDatabase? = null

        try {       
            // 先尝试用空密码（未加密方式）打开
            try {
                // Read-only open with "" comes first, and success means the file is plain. The
                // inner finally closes and clears db, so the outer finally only closes the handle
                // from the second attempt.
                db = net.sqlcipher.database.SQLiteDatabase.openDatabase(
                    dbFile.path, "", null,
                    net.sqlcipher.database.SQLiteDatabase.OPEN_READONLY
                )
                PsnLog.debug(TAG, "Database is actually unencrypted")
                return false
            } catch (e: Exception) {
                PsnLog.debug(TAG, "Failed to open with empty password, trying with password")
            }finally {
                db?.close()
                db = null
            }

            // 尝试用提供的密码打开
            try {
                // When pwd is null this repeats the empty-key open, so a file that failed above
                // fails again here and the result is null.
                db = net.sqlcipher.database.SQLiteDatabase.openDatabase(
                    dbFile.path, pwd ?: "", null,
                    net.sqlcipher.database.SQLiteDatabase.OPEN_READONLY
                )
                PsnLog.debug(TAG, "Database is actually encrypted")
                return true
            } catch (e: Exception) {
                PsnLog.warn(TAG, "Failed to open database with password: $e")
                // null here means the file exists but opened with neither key; updateDatabase then
                // handles it like a missing file and leaves it to checkDatabaseOpens.
                return null
            }
        } catch (e: Exception) {
            PsnLog.error(TAG, "Error detecting encryption status: $e", e)
            return null
        } finally {
            db?.let {
                try {
                    it.close()
                } catch (e: Exception) {
                    PsnLog.warn(TAG, "Error closing database: $e")
                }
            }
        }
    }

    /**
     * 迁移数据库（加密 ↔ 非加密）
     * @param dbName 数据库名称
     * @param oldPwd 旧密码（null 表示未加密）
     * @param newPwd 新密码（null 表示使用未加密模式）
     * @param tableNames 需要迁移的表名列表
     * @param createTables 创建表的回调函数
     * @return 迁移是否成功
     */
    private fun migrateDatabase(
        context: Context,
        dbName: String,
        oldPwd: String?,
        newPwd: String?,
        tableNames: List<String>,
        createTables: (net.sqlcipher.database.SQLiteDatabase) -> Unit
    ): Boolean {
        // Copies into "<db path>.tmp" and then moves that file onto the source path, so the source
        // itself is only read, never written.
        val sourceDbFile = context.getDatabasePath(dbName)
        val sourceDbPath = sourceDbFile.path
        val targetDbPath = "$sourceDbPath.tmp"
        val targetDbFile = java.io.File(targetDbPath)

        var sourceDb: net.sqlcipher.database.SQLiteDatabase? = null
        var targetDb: net.sqlcipher.database.SQLiteDatabase? = null

        try {
            if (!sourceDbFile.exists()) {
                PsnLog.debug(TAG, "Old database does not exist, migration not needed")
                // A missing source counts as success, so the caller goes on to record the new
                // state.
                return true
            }

            // 1. 打开旧数据库（使用旧密码）
            sourceDb = net.sqlcipher.database.SQLiteDatabase.openDatabase(
                sourceDbPath, oldPwd ?: "", null,
                net.sqlcipher.database.SQLiteDatabase.OPEN_READONLY
            )

            // 2. 创建新数据库（使用新密码）
            val newDbFlags = net.sqlcipher.database.SQLiteDatabase.CREATE_IF_NECESSARY or
                    net.sqlcipher.database.SQLiteDatabase.OPEN_READWRITE
            // The target is opened with newPwd or "", which decides whether the copy is encrypted.
            // createTables must build every table in tableNames, because rows are inserted into
            // tables of the same name.
            targetDb = net.sqlcipher.database.SQLiteDatabase.openDatabase(
                targetDbPath, newPwd ?: "", null, newDbFlags
            )

            // 3. 创建表结构
            createTables(targetDb)

            // 4. 开始事务
            targetDb.beginTransaction()
            // Counts rows over all tables, for the final log only.
            var totalRowsImported = 0

            // All inserts share one transaction. Any table error is rethrown, and endTransaction
            // then runs without setTransactionSuccessful, so the target is rolled back as a whole.
            try {
                // 5. 复制每个表的数据
                for (tableName in tableNames) {
                    // A table missing from the source makes this COUNT query throw, which fails
                    // the whole migration rather than skipping the table.
                    try {
                        // 检查旧表是否存在并有数据
                        val tableExistsCursor = sourceDb.rawQuery(
                            "SELECT COUNT(*) FROM $tableName", null
                        )
                        val rowCount = if (tableExistsCursor.moveToFirst()) {
                            tableExistsCursor.getInt(0)
                        } else {
                            0
                        }
                        tableExistsCursor.close()

                        // Empty tables are skipped; their structure in the target comes only from
                        // createTables.
                        if (rowCount > 0) {
                            // 获取列名
                            val pragmaCursor = sourceDb.rawQuery(
                                "SELECT * FROM $tableName LIMIT 0", null
                            )
                            // A LIMIT 0 query returns no rows but still exposes the column names
                            // in the same order as SELECT *, so index i below matches
                            // columnNames[i].
                            val columnNames = pragmaCursor.columnNames
                            pragmaCursor.close()

                            // 复制数据
                            val cursor = sourceDb.rawQuery("SELECT * FROM $tableName", null)
                            var rowsCopied = 0

                            try {
                                while (cursor.moveToNext()) {
                                    val values = ContentValues().apply {
                                        for (i in 0 until columnNames.size) {
                                            // Each value is copied with its stored SQLite type:
                                            // integer as Long, real as Double, text, blob or null.
                                            // For example, a row (7, NULL, 'x') in columns a, b, c
                                            // becomes put(a, 7L), putNull(b) and put(c, "x").
                                            when (cursor.getType(i)) {
                                                android.database.Cursor.FIELD_TYPE_NULL ->
                                                    putNull(columnNames[i])

                                                android.database.Cursor.FIELD_TYPE_INTEGER ->
                                                    put(columnNames[i], cursor.getLong(i))

                                                android.database.Cursor.FIELD_TYPE_FLOAT ->
                                                    put(columnNames[i], cursor.getDouble(i))

                                                android.database.Cursor.FIELD_TYPE_STRING ->
                                                    put(columnNames[i], cursor.getString(i))

                                                android.database.Cursor.FIELD_TYPE_BLOB ->
                                                    put(columnNames[i], cursor.getBlob(i))
                                            }
                                        }
                                    }

                                    // Inserts by column name, so the target table may order its
                                    // columns differently but must have a column for every source
                                    // column.
                                    targetDb.insert(tableName, null, values)
                                    rowsCopied++
                                    totalRowsImported++
                                }

                                PsnLog.debug(TAG, "Copied $rowsCopied rows from table $tableName")
                            } finally {
                                cursor.close()
                            }
                        }
                    } catch (e: Exception) {
                        PsnLog.error(TAG, "Error copying table $tableName: $e", e)
                        throw e
                    }
                }

                // 6. 提交所有更改
                targetDb.setTransactionSuccessful()
                PsnLog.info(TAG, "Successfully copied $totalRowsImported total rows from all tables")
            } finally {
                targetDb.endTransaction()
            }

            // 7. 关闭数据库
            sourceDb?.close()
            // Handles are cleared after closing so the outer finally does not close them again.
            sourceDb = null
            targetDb?.close()
            targetDb = null

            // 8. 删除旧数据库及其关联文件（.db-shm, .db-wal等）
            deleteDatabaseFiles(sourceDbPath)

            // 9. 重命名新数据库
            val renameSuccess = targetDbFile.renameTo(sourceDbFile)
            // The source and its -shm, -wal and -journal files were deleted just before this
            // rename, so on a false result the data is left only in the .tmp file.
            if (renameSuccess) {
                PsnLog.info(TAG, "Successfully migrated database from ${if (oldPwd == null) "unencrypted" else "encrypted"} to ${if (newPwd == null) "unencrypted" else "encrypted"}")
                return true
            } else {
                PsnLog.error(TAG, "Failed to rename temporary database file")
                return false
            }
        } catch (e: Exception) {
            // On any exception both the .tmp files and the source database files are deleted and
            // false is returned. The caller keeps the state it recorded before the call, and
            // checkDatabaseOpens then finds no file.
            PsnLog.error(TAG, "Error migrating database: $e", e)
            try {
                sourceDb?.close()
                targetDb?.close()
            } catch (dbError: Exception) {
                PsnLog.warn(TAG, "Error closing db during migration failure: $dbError")
            }
            // 删除临时的.tmp数据库文件及其关联文件（失败回滚时清理临时文件）
            deleteDatabaseFiles(targetDbPath)
            // 删除旧数据库及其关联文件（.db-shm, .db-wal等）
            deleteDatabaseFiles(sourceDbPath)
            return false
        } finally {
            // 确保数据库被关闭
            sourceDb?.let {
                try {
                    it.close()
                } catch (e: Exception) {
                    PsnLog.warn(TAG, "Error closing old database: $e")
                }
            }
            targetDb?.let {
                try {
                    it.close()
                } catch (e: Exception) {
                    PsnLog.warn(TAG, "Error closing new database: $e")
                }
            }
        }
    }


    /**
     * 检查数据库能否打开，打开失败则删除
     * @param dbName 数据库名称
     * @param pwd 数据库密码
     */
    private fun checkDatabaseOpens(context: Context, dbName: String, pwd: String?) {
        // Final check after updateDatabase: a file that will not open read-only with pwd, or with
        // "" when pwd is null, is deleted with its side files; a missing file is left alone.
        val dbFile = context.getDatabasePath(dbName)
        if (!dbFile.exists()) {
            return
        }

        var db: net.sqlcipher.database.SQLiteDatabase? = null
        try {
            db = net.sqlcipher.database.SQLiteDatabase.openDatabase(
                dbFile.path, pwd ?: "", null,
                net.sqlcipher.database.SQLiteDatabase.OPEN_READONLY
            )
            PsnLog.debug(TAG, "Database opened successfully after update")
        } catch (e: Exception) {
            PsnLog.error(TAG, "Failed to open database after update, deleting: $e", e)
            // The result of deleteDatabase is ignored, and the caller sees no error either way.
            deleteDatabase(context, dbName)
        } finally {
            db?.let {
                try {
                    it.close()
                } catch (e: Exception) {
                    PsnLog.warn(TAG, "Error closing database: $e")
                }
            }
        }
    }

    /**
     * 执行数据库迁移
     * @param context 上下文
     * @param databaseName 数据库名称
     * @param targetPwd 目标密码（null或空白表示未加密）
     * @param tables 需要迁移的表名列表
     * @param createTables 创建表的回调函数
     */
    fun updateDatabase(
        context: Context,
        databaseName: String,
        targetPwd: String?,
        tables: List<String>,
        createTables: (net.sqlcipher.database.SQLiteDatabase) -> Unit
    ) {
        // Every exception, from any step, ends in the catch below, which rewrites the recorded
        // state from isEncryptionEnabled.
        try {
            // 1. 检查 MMKV 中记录的状态
            val recordedStatus = MmkvRepository.get(
                MMKV_ID_ENCRYPTED_DATABASES,
                MMKV_KEY_MEMORY_IMPRESS_MIMPRESS_MIGRATED_TO_ENCRYPTED,
                -1
            )
            //若recordedStatus == -1, 说明数据库版本过旧
            if (recordedStatus == -1) {
                // -1 is the default for an absent MMKV entry, so a database file present before
                // any state was recorded is deleted instead of probed.
                PsnLog.info(TAG, "Database is too old, delete it")
                // 删除旧数据库
                deleteDatabase(context, databaseName)
                //写入新状态并返回
                val nowEnable = isEncryptionEnabled()
                // The state is written before checkDatabaseOpens, which here finds no file to open
                // when the deletion above succeeded.
                MmkvRepository.put(MMKV_ID_ENCRYPTED_DATABASES,
                    MMKV_KEY_MEMORY_IMPRESS_MIMPRESS_MIGRATED_TO_ENCRYPTED,
                    if(nowEnable) DATABASE_VERSION_ENCRYPT else DATABASE_VERSION_UNENCRYPT
                    )
                checkDatabaseOpens(context, databaseName, targetPwd)
                return
            }

            // The stored key is used for probing only if the record says encrypted; with a plain
            // record tempPwd is null, so both probe opens use the empty key.
            val tempPwd = if (recordedStatus ==  DATABASE_VERSION_ENCRYPT)
                getDatabasePassword(needGenPwd = true) else null

            // 2. 检查实际数据库状态
            val actuallyEncrypted = isDatabaseEncrypted(context, databaseName, tempPwd)

            // null covers both an absent file and one that opened with neither key; in the second
            // case checkDatabaseOpens below deletes it if targetPwd cannot open it either.
            if (actuallyEncrypted == null) {
                // 数据库不存在，直接更新 MMKV 状态并返回
                PsnLog.debug(TAG, "Database does not exist, no migration needed")
                //写入新状态并返回
                val nowEnable = isEncryptionEnabled()
                MmkvRepository.put(MMKV_ID_ENCRYPTED_DATABASES,
                    MMKV_KEY_MEMORY_IMPRESS_MIMPRESS_MIGRATED_TO_ENCRYPTED,
                    if(nowEnable) DATABASE_VERSION_ENCRYPT else DATABASE_VERSION_UNENCRYPT
                    )
                checkDatabaseOpens(context, databaseName,  targetPwd)
                return
            }

            // 3. 判断是否需要迁移
            val shouldBeEncrypted = !targetPwd.isNullOrBlank()

            // Branches are tried in order, so the two mismatch cases take precedence over the
            // plain migrations. Example: record 1, file opens with "", targetPwd non-blank takes
            // the first branch, which records 0 and then migrates plain to encrypted. Record 1,
            // file encrypted, targetPwd non-blank matches nothing and falls to else.
            when {
                // 状态不一致：记录为加密但实际未加密
                recordedStatus == DATABASE_VERSION_ENCRYPT && !actuallyEncrypted -> {
                    PsnLog.warn(
                        TAG,
                        "Encryption status mismatch: marked as encrypted but actually unencrypted, correcting status"
                    )
                    // 更新 MMKV 状态以匹配实际情况
                    MmkvRepository.put(
                        MMKV_ID_ENCRYPTED_DATABASES,
                        MMKV_KEY_MEMORY_IMPRESS_MIMPRESS_MIGRATED_TO_ENCRYPTED,
                        DATABASE_VERSION_UNENCRYPT
                    )
                    // 检查目标状态是否需要迁移
                    if (shouldBeEncrypted) {
                        PsnLog.info(TAG, "Migrating unencrypted database to encrypted database")
                        val migrationSuccess = migrateDatabase(
                            context = context,
                            dbName = databaseName,
                            oldPwd = null,
                            newPwd = targetPwd,
                            tableNames = tables,
                            createTables = createTables
                        )
                        // On failure the corrected value written above stays recorded.
                        if (migrationSuccess) {
                            MmkvRepository.put(
                                MMKV_ID_ENCRYPTED_DATABASES,
                                MMKV_KEY_MEMORY_IMPRESS_MIMPRESS_MIGRATED_TO_ENCRYPTED,
                                DATABASE_VERSION_ENCRYPT
                            )
                            PsnLog.info(TAG, "Successfully migrated to encrypted database")
                        } else {
                            PsnLog.error(TAG, "Failed to migrate to encrypted database")
                        }
                    }
                }
                // 状态不一致：记录为未加密但实际已加密
                recordedStatus == DATABASE_VERSION_UNENCRYPT && actuallyEncrypted -> {
                    PsnLog.warn(
                        TAG,
                        "Encryption status mismatch: marked as unencrypted but actually encrypted, correcting status"
                    )
                    // 更新 MMKV 状态以匹配实际情况
                    MmkvRepository.put(
                        MMKV_ID_ENCRYPTED_DATABASES,
                        MMKV_KEY_MEMORY_IMPRESS_MIMPRESS_MIGRATED_TO_ENCRYPTED,
                        DATABASE_VERSION_ENCRYPT
                    )
                    // 检查目标状态是否需要迁移
                    if (!shouldBeEncrypted) {
                        PsnLog.info(TAG, "Migrating encrypted database to unencrypted database")
                        // needGenPwd = true makes getDatabasePassword return the stored key
                        // whatever isEncryptionEnabled says.
                        val migrationSuccess = migrateDatabase(
                            context = context,
                            dbName = databaseName,
                            oldPwd = getDatabasePassword(needGenPwd = true),
                            newPwd = null,
                            tableNames = tables,
                            createTables = createTables
                        )
                        if (migrationSuccess) {
                            MmkvRepository.put(
                                MMKV_ID_ENCRYPTED_DATABASES,
                                MMKV_KEY_MEMORY_IMPRESS_MIMPRESS_MIGRATED_TO_ENCRYPTED,
                                DATABASE_VERSION_UNENCRYPT
                            )
                            PsnLog.info(TAG, "Successfully migrated to unencrypted database")
                        } else {
                            PsnLog.error(TAG, "Failed to migrate to unencrypted database")
                        }
                    }
                }
                // 未加密 -> 加密
                recordedStatus == DATABASE_VERSION_UNENCRYPT && shouldBeEncrypted -> {
                    PsnLog.info(TAG, "Migrating unencrypted database to encrypted database")
                    // Reached when the record says plain and the probe did not report the file as
                    // encrypted, since the branch above takes that case.
                    val migrationSuccess = migrateDatabase(
                        context = context,
                        dbName = databaseName,
                        oldPwd = null,
                        newPwd = targetPwd,
                        tableNames = tables,
                        createTables = createTables
                    )
                    if (migrationSuccess) {
                        MmkvRepository.put(
                            MMKV_ID_ENCRYPTED_DATABASES,
                            MMKV_KEY_MEMORY_IMPRESS_MIMPRESS_MIGRATED_TO_ENCRYPTED,
                            DATABASE_VERSION_ENCRYPT
                        )
                        PsnLog.info(TAG, "Successfully migrated to encrypted database")
                    } else {
                        PsnLog.error(TAG, "Failed to migrate to encrypted database")
                    }
                }
                // 加密 -> 未加密
                recordedStatus == DATABASE_VERSION_ENCRYPT && !shouldBeEncrypted -> {
                    PsnLog.info(TAG, "Migrating encrypted database to unencrypted database")
                    // The same copy in reverse: the source opens with the stored key and the .tmp
                    // target is created with an empty key.
                    val migrationSuccess = migrateDatabase(
                        context = context,
                        dbName = databaseName,
                        oldPwd = getDatabasePassword(needGenPwd = true),
                        newPwd = null,
                        tableNames = tables,
                        createTables = createTables
                    )
                    if (migrationSuccess) {
                        MmkvRepository.put(
                            MMKV_ID_ENCRYPTED_DATABASES,
                            MMKV_KEY_MEMORY_IMPRESS_MIMPRESS_MIGRATED_TO_ENCRYPTED,
                            DATABASE_VERSION_UNENCRYPT
                        )
                        PsnLog.info(TAG, "Successfully migrated to unencrypted database")
                    } else {
                        PsnLog.error(TAG, "Failed to migrate to unencrypted database")
                    }
                }
                // 无需迁移
                else -> {
                    // 无需迁移
                }
            }
            // Runs after every branch, including a failed migration, as the last step that removes
            // a file the caller's key cannot open.
            checkDatabaseOpens(context, databaseName, targetPwd)
        } catch (e: Exception) {
            // The recorded state is reset to match the setting, not the file, so the next call
            // probes starting from that value.
            PsnLog.error(TAG, "Error updating database: $e", e)
            // 发生错误时，确保 MMKV 状态与配置一致
            MmkvRepository.put(
                MMKV_ID_ENCRYPTED_DATABASES,
                MMKV_KEY_MEMORY_IMPRESS_MIMPRESS_MIGRATED_TO_ENCRYPTED,
                if (isEncryptionEnabled()) DATABASE_VERSION_ENCRYPT else DATABASE_VERSION_UNENCRYPT
            )
        }
    }

    /**
     * 删除数据库文件及其关联文件
     * @param dbPath 数据库文件路径
     * @return 成功删除的文件数量
     */
    private fun deleteDatabaseFiles(dbPath: String): Int {
        // Covers the database file itself ("") and the SQLite side files named by appending these
        // suffixes to its path.
        val suffixes = arrayOf("", "-shm", "-wal", "-journal")
        var deletedCount = 0
        
        for (suffix in suffixes) {
            val file = File("$dbPath$suffix")
            // Only files that existed and were removed are counted: with just the main file and
            // its -wal present, the result is 2.
            if (file.exists() && file.delete()) {
                deletedCount++
                PsnLog.debug(TAG, "Deleted database file: $dbPath$suffix")
            }
        }
        
        return deletedCount
    }

    /**
     * 删除数据库
     * @param context 上下文
     * @param dbName 数据库名称
     */
    private fun deleteDatabase(context: Context, dbName: String): Boolean {
        // Returns true for a missing file and after any deletion attempt, even when nothing could
        // be removed; false comes only from an exception.
        try {
            // 检查是否已存在数据库
            val databasePath = context.getDatabasePath(dbName)
            val dbFile = File(databasePath.path)
            
            if (!dbFile.exists()) {
                PsnLog.debug(TAG, "Database file not exists, mark as migrated")
                return true
            }
            
            val deletedCount = deleteDatabaseFiles(databasePath.path)
            
            // 删除完成后视为成功（无论删除了多少文件）
            if (deletedCount > 0) {
                PsnLog.info(TAG, "Deleted $deletedCount database file(s)")
            } else {
                PsnLog.warn(TAG, "No database files were deleted")
            }
            return true 
            
        } catch (e: Exception) {
            // 捕获所有异常
            PsnLog.error(TAG, "Error checking/deleting database: $e", e)
            return false 
        }
    }
}
