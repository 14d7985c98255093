/*
 * Builds and keeps up a search index of hotel records for one resource, run as WorkManager work.
 * doInitWork and doFullQueryWork open a DatabaseManager transaction, clear the index and re-add
 * all collected hotel records through executeFullRebuild. doOnChangeWork reads a change
 * notification for the hotel content URI and re-indexes one hotel by id, deleting its index entry
 * when the collector returns nothing. The shared state is the IndexStatusManager value for
 * mResource: 0 means built, 3 is written while doInitWork rebuilds, and 1 after a failure. Change
 * and full-query work fall back to doInitWork unless the status is 0; the cursor helpers at the
 * end map metainfo rows to DeviceHotelInfo.
 */
package com.oplus.oss.bussiness.devicehotel.work

import android.annotation.SuppressLint
import android.content.Context
import android.database.Cursor
import android.net.Uri
import androidx.work.WorkerParameters
import com.oplus.oss.bussiness.deviceflight.work.DeviceHotelInfo
import com.oplus.oss.bussiness.devicehotel.datacollector.DeviceHotelDataCollector
import com.oplus.oss.bussiness.framework.IndexStatusManager
import com.oplus.oss.bussiness.framework.datacollector.DataCollectorFactory
import com.oplus.oss.bussiness.general.work.VectorizeAbstractWork
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.config.ConfigManager
import com.oplus.oss.enginecore.base.DataRecord
import com.oplus.oss.enginecore.indexengine.IndexProgressHelper
import com.oplus.oss.enginecore.indexengine.IndexWriter
import com.oplus.oss.enginecore.storageengine.DatabaseManager
import com.oplus.oss.enginecore.storageengine.adapter.MetaInfoTableAdapter

/**
 * 酒店数据的索引任务，数据来源是 ContentProvider 的 URI 变更通知，
 * 支持全量重建索引和按酒店ID更新索引。
 */
class DeviceHotelOneTimeWorker(context: Context, workerParams: WorkerParameters) : VectorizeAbstractWork(context, workerParams) {

    /**
     * INDEX_IDENTIFICATION is both the store field used as the delete key and the only column name
     * that never gets SUFFIX_COMMON; HOTEL_URI_STR is compared to the "uri" extra by exact string
     * equality.
     */
    companion object {
        private const val TAG = "DeviceHotelOneTimeWorker"
        private const val INDEX_IDENTIFICATION = "identification"
        private const val SUFFIX_COMMON = "Com"
        private const val HOTEL_URI_STR = "content://com.oplus.sceneservice.provider.data_collect/hotel"
    }

    // ----------------- 数据收集器安全类型获取 -----------------
    /**
     * 安全地获取并类型校验 DataCollector，失败抛 IllegalStateException
     */
    private fun getDataCollectorOrFail(): DeviceHotelDataCollector {
        // The collector is looked up by mResource; any other collector type throws here, and the
        // transaction-wrapping callers catch it and return false.
        val collector = DataCollectorFactory.getDataCollector(mResource)
        if (collector !is DeviceHotelDataCollector) {
            throw IllegalStateException("Expected DeviceHotelDataCollector but got ${collector.javaClass.simpleName}")
        }
        return collector
    }

    // Abstract implementations
    override fun doInitWork(): Boolean {
        // Status 0 (built) or 3 (rebuild running) returns true without work, so an existing or
        // in-progress index is not rebuilt twice; any other value, such as 1 after a failure, goes
        // on to a full rebuild.
        val status = IndexStatusManager.getInstance().getInitStatus(mResource)
        // 0: 已初始化，3: 更新中
        if (status == 0 || status == 3) {
            DmpLog.report(TAG, "hotel data indexInitStatus is $status, init return")
            return true
        }
        val dbMgr = DatabaseManager.getInstance()
        // markTransactionSuccessful is reached only on the success path; the failure and exception
        // paths call endTransaction without it.
        dbMgr.beginTransaction(mResourceId)
        var success = false
        try {
            // 设置索引状态为更新中
            IndexStatusManager.getInstance().setStatus(mResource, 3)
            val initResult = executeFullRebuild()
            if (!initResult) {
                // 失败
                DmpLog.error(TAG, "executeFullRebuild failed")
                // This early return skips the endTransaction at the end of the method, so the
                // transaction is ended here.
                IndexStatusManager.getInstance()
                    .setStatus(mResource, 1)
                dbMgr.endTransaction(mResourceId)
                return success
            }
            DmpLog.debug(TAG, "executeFullRebuild succeeded")
            // 更新状态为已完成
            IndexStatusManager.getInstance()
                .setStatus(mResource, 0)
            dbMgr.markTransactionSuccessful(mResourceId)
            success = true
        } catch (e: Throwable) {
            // A Throwable from the clear, the collector check or the writer sets status 1, and the
            // transaction is then ended below without being marked successful.
            DmpLog.errorWithThrowable(TAG, "Illegal state of success 'false'", e)
            success = false
            IndexStatusManager.getInstance()
                .setStatus(mResource, 1)
        }
        dbMgr.endTransaction(mResourceId)
        DmpLog.debug(TAG, "doInitWork completed with success: $success")
        return success
    }

    override fun doOnChangeWork(): Boolean {
        // 先判断发生变化的 URI 是否为酒店数据
        val uri = mExtras?.getString("uri")
        // Only an exact match takes the hotel path; a URI with an extra path segment or query goes
        // to the parent handler.
        if (uri != HOTEL_URI_STR) {
            // 不是酒店数据，执行父类的onChange处理
            return super.doOnChangeWork()
        }

        val initStatus = IndexStatusManager.getInstance().getInitStatus(mResource)
        // Only status 0 applies a single-hotel change. With status 3, doInitWork returns true at
        // its first check and the change is not applied; with status 1, the full rebuild picks up
        // the current data instead.
        return if (initStatus == 0) {
            // 已经初始化过，执行doOnChange处理
            handleHotelChange()
        } else {
            DmpLog.info(TAG, "doOnChangeWork $mResource is not initialized, executing doInitWork()")
            // 没有初始化过，先执行doInit处理，init包含change
            doInitWork()
        }
    }

    override fun doFullQueryWork(): Boolean {
        val initStatus = IndexStatusManager.getInstance().getInitStatus(mResource)
        // Unlike doInitWork, this path does not write status 3 first, and the finally block ends
        // the transaction on the success, false and exception paths alike.
        return if (initStatus == 0) {
            val dbMgr = DatabaseManager.getInstance()
            dbMgr.beginTransaction(mResourceId)
            try {
                val result = executeFullRebuild()
                if (result) {
                    dbMgr.markTransactionSuccessful(mResourceId)
                } else {
                    // Status 1 makes the next change or full-query call fall back to doInitWork.
                    IndexStatusManager.getInstance().setStatus(mResource, 1)
                }
                result
            } catch (e: Throwable) {
                DmpLog.errorWithThrowable(TAG, "doFullQueryWork failed", e)
                IndexStatusManager.getInstance().setStatus(mResource, 1)
                false
            } finally {
                dbMgr.endTransaction(mResourceId)
            }
        } else {
            DmpLog.info(TAG, "doFullQueryWork $mResource is not initialized, executing doInitWork()")
            // 没有初始化过，先执行doInit处理，init包含change
            doInitWork()
        }
    }

    // ----------------- 初始化工作 -----------------
    /**
     * 执行全量重建索引。
     */
    private fun executeFullRebuild(): Boolean {
        // 执行清空索引操作
        if (!IndexWriter.clearIndex(mResourceId)) {
            // A failed clear stops the rebuild before the collector is queried, and the caller
            // then writes status 1.
            DmpLog.error(TAG, "Index clear failed")
            return false
        }

        // 获取所有酒店数据
        val updateRecords = getDataCollectorOrFail().collectAllHotelData()
        // All keys from getKeyArray are marked new, which fits the add-only write below because
        // the index was just cleared.
        updateRecords.markAllNew(updateRecords.getKeyArray())

        // 更新索引，添加数据
        val addSuccess = processAddRecords(updateRecords.getRecords())
        // processAddRecords treats a null or empty list as success, so an empty source still gives
        // a successful rebuild with an empty index.
        if (!addSuccess) {
            DmpLog.error(TAG, "Add records failed")
            return false
        }
        // 设置总数据量
        IndexProgressHelper.setKeywordTotalCount(mResource, updateRecords.size())
        // Both the keyword total above and this progress use updateRecords.size(); for example, 12
        // collected hotels set a total of 12 and report 12 done with the finished flag true.
        IndexProgressHelper.updateInitProgress(mResource, updateRecords.size(), true)
        // Status 0 is written while the caller's transaction is still open, before
        // markTransactionSuccessful.
        IndexStatusManager.getInstance().setStatus(mResource, 0)
        return true
    }

    // ----------------- 数据变更 -----------------
    /**
     * 解析变更通知中的参数，处理酒店数据变更。
     */
    private fun handleHotelChange(): Boolean {
        // Extract query parameters from extras
        val values = mExtras?.getStringArrayList("values")
        // A null or empty list returns false, and doOnChangeWork passes that result on unchanged.
        if (values.isNullOrEmpty()) {
            DmpLog.error(TAG, "No values array found in extras")
            return false
        }

        // Only the first element is read; any further entries in the list are ignored.
        val queryString = values.firstOrNull()
        if (queryString.isNullOrEmpty()) {
            DmpLog.error(TAG, "Empty query string in values array")
            return false
        }

        // Parse the query string to extract parameters
        val uri = Uri.parse("dummy://?$queryString") // Add dummy scheme for parsing
        val dataType = uri.getQueryParameter("data_type")
        // Another data type returns true, so the notification counts as handled with nothing to
        // do.
        if (dataType != "hotel") {
            DmpLog.report(TAG, "Not hotel data change, skipping")
            return true
        }

        val dataId = uri.getQueryParameter("data_id")
        val changeType = uri.getQueryParameter("change_type")
        
        DmpLog.debug(TAG, "URI change received: data_type=$dataType, data_id=$dataId, changeType=$changeType")

        // Every change type that passes this check takes the same update-or-delete path in
        // handleHotelChangeById, where change_type is used only in the failure log.
        if (dataId.isNullOrEmpty() || changeType.isNullOrEmpty()) {
            DmpLog.error(TAG, "Missing required parameters: data_id or change_type")
            return false
        }

        return handleHotelChangeById(dataId, changeType)
    }

    /**
     * 处理指定酒店ID的变更
     */
    private fun handleHotelChangeById(
        dataId: String,
        changeType: String
    ): Boolean {
        // 执行更新逻辑，需要包含在事务中
        val dbMgr = DatabaseManager.getInstance()
        // The collect, preprocess and index write for the single id all run inside this one
        // transaction on mResourceId.
        dbMgr.beginTransaction(mResourceId)
        var success = false
        try {
            // A false result from updateHotelData or an exception leaves success false and
            // skips markTransactionSuccessful.
            if (updateHotelData(dataId)) {
                dbMgr.markTransactionSuccessful(mResourceId)
                success = true
            }
        } catch (e: Throwable) {
            DmpLog.errorWithThrowable(TAG, "handleHotelChangeById failed for id: $dataId, type: $changeType", e)
            success = false
        } finally {
            // The finally block ends the transaction on every path, including after the Throwable
            // caught above.
            dbMgr.endTransaction(mResourceId)
        }
        
        return success
    }

    /**
     * 添加酒店数据
     */
    private fun addHotelData(dataId: String): Boolean {
        // Collects the records for one id, marks them new, preprocesses them and adds them through
        // a new IndexWriter; it opens no transaction itself, and an empty result counts as
        // success.
        val updateRecords = getDataCollectorOrFail().collectHotelDataById(dataId)
        // 所有的数据标记为新增
        updateRecords.markAllNew(updateRecords.getKeyArray())
        
        // 执行新增数据逻辑
        val recordInfos = updateRecords.getRecords()
        if (!recordInfos.isNullOrEmpty()) {
            preHandleDataRecords(recordInfos)
            
            // 添加索引
            val indexWriter = IndexWriter(mResourceId)
            val result = indexWriter.addRecords(recordInfos, false, false)
            
            if (result) {
                DmpLog.debug(TAG, "Successfully added hotel record for id: $dataId")
                return true  // 添加成功返回true
            } else {
                DmpLog.error(TAG, "Add hotel record failed for id: $dataId")
                return false  // 添加失败返回false
            }
        } else {
            DmpLog.report(TAG, "No data found for hotel id: $dataId")
            return true  // 即使没有数据也算操作成功
        }
    }

    /**
     * 更新酒店数据
     */
    private fun updateHotelData(dataId: String): Boolean {
        // The collection and marking steps match addHotelData, but the write below goes through
        // updateRecords instead of addRecords.
        val updateRecords = getDataCollectorOrFail().collectHotelDataById(dataId)
        // 所有的数据标记为新增
        updateRecords.markAllNew(updateRecords.getKeyArray())
        
        // 执行更新逻辑
        val recordInfos = updateRecords.getRecords()
        // Null or empty records mean the hotel no longer exists, so its index entry is deleted.
        if (!recordInfos.isNullOrEmpty()) {
            // preHandleDataRecords comes from the parent class and runs on the records before they
            // reach the writer.
            preHandleDataRecords(recordInfos)
            
            // 更新索引
            val indexWriter = IndexWriter(mResourceId)
            // A false result here makes handleHotelChangeById skip markTransactionSuccessful.
            val result = indexWriter.updateRecords(recordInfos, false, false)
            
            if (result) {
                DmpLog.debug(TAG, "Successfully updated hotel record for id: $dataId")
                return true
            } else {
                DmpLog.error(TAG, "Update hotel record failed for id: $dataId")
                return false
            }
        } else {
            DmpLog.report(TAG, "No data found for hotel id: $dataId")
            // The delete result becomes the update result, so a failed delete rolls back through
            // the caller's unmarked transaction.
            return deleteByHotelId(dataId)
        }
    }

    /**
     * 根据酒店身份标识删除数据
     */
    private fun deleteByHotelId(hotelId: String): Boolean {
        // 以 identification 为检索字段
        val indexConfig = ConfigManager.getInstance().getIndexConfig(mResourceId)
        // The store field id is looked up outside the try below, so a failure here reaches the
        // catch in handleHotelChangeById instead.
        val indexFields = shortArrayOf(indexConfig.getStoreFieldId(INDEX_IDENTIFICATION).toShort())
        // The field and value arrays pair by position: the identification field id at index 0 goes
        // with hotelId at index 0.
        val indexDatas = arrayOf<Any>(hotelId)

        return try {
            val indexWriter = IndexWriter(mResourceId)
            // 执行索引删除操作
            indexWriter.deleteByFields(indexFields, indexDatas)
        } catch (e: Throwable) {
            DmpLog.errorWithThrowable(TAG, "Illegal argument while deleting hotelId: $hotelId", e)
            false
        }
    }

    /**
     * Adds the full record list in one writer call; a Throwable from the writer becomes false, and
     * a null or empty list returns true without creating a writer.
     */
    private fun processAddRecords(infos: List<DataRecord>?): Boolean {
        if (!infos.isNullOrEmpty()) {
            val indexWriter = IndexWriter(mResourceId)
            return try {
                indexWriter.addRecords(infos, false, false)
            } catch (e: Throwable) {
                DmpLog.errorWithThrowable(TAG, "processAddRecords exception", e)
                false
            }
        }
        return true
    }

    // ----------------- 酒店MetaInfo 数据库检索 -----------------
    /**
     * 获取酒店数据的 MetaInfo Cursor，如果表不存在则返回null
     */
    private fun getMetaInfoCursorForHotel(): android.database.Cursor? {
        // Rows are filtered with valid = "1" and read through the filtered column set, so the
        // cursor holds only columns that DeviceHotelInfo can take.
        val selection = "valid=?"
        val selectionArgs = arrayOf("1")
        // 使用存储字段配置获取列名，自动处理 Com 字段
        val columns = getHotelFilteredColumns()
        return MetaInfoTableAdapter.queryTable(mResourceId, "metainfo", columns, selection, selectionArgs, null)
    }

    private fun getMetaInfoCursorForHotelById(dataId: String): android.database.Cursor? {
        // Adds a match on the unsuffixed identification column to the valid filter, bound as the
        // second argument.
        val selection = "valid=? and identification=?"
        val selectionArgs = arrayOf("1", dataId)
        // 使用存储字段配置获取列名，自动处理 Com 字段
        val columns = getHotelFilteredColumns()
        return MetaInfoTableAdapter.queryTable(mResourceId, "metainfo", columns, selection, selectionArgs, null)
    }

    /**
     * 获取存储字段配置的列名，根据索引字段判断是否设置 Com 后缀，并且进行JavaBean过滤
     * identification 字段不加 Com 后缀，其他字段自动添加
     * 最后与 DeviceHotelInfo 类的属性进行过滤，只返回在类中定义的属性字段
     */
    private fun getHotelFilteredColumns(): Array<String> {
        // Column names come from the store field configs, and DeviceHotelInfo is used only as the
        // filter.
        val indexConfig = ConfigManager.getInstance().getIndexConfig(mResourceId)
        val storeFieldConfigs = indexConfig.getStoreFieldConfigs()
        
        // 获取 DeviceHotelInfo 类中所有定义的字段名
        val infoFields = com.oplus.oss.bussiness.deviceflight.work.DeviceHotelInfo::class.java.declaredFields
        // 只获取带有@SerializedName注解的字段名
        val serializedNameFields = infoFields.mapNotNull {
            // If even one field carries @SerializedName, only the annotation values form the set,
            // and unannotated fields are left out of it.
            it.getAnnotation(com.google.gson.annotations.SerializedName::class.java)?.value
        }.toSet()
        // 如果没有带SerializedName注解的字段，则返回所有字段
        val infoFieldNames = serializedNameFields.ifEmpty {
            // 获取类中所有声明的字段名
            com.oplus.oss.bussiness.deviceflight.work.DeviceHotelInfo::class.java.declaredFields
                .map { it.name }
                .toSet()
        }
        
        // For store fields identification, hotelName and price, the mapping gives identification,
        // hotelNameCom and priceCom; the filter then keeps identification if "id" is in the set,
        // keeps hotelNameCom if "hotelName" is, and drops priceCom when "price" is absent.
        return storeFieldConfigs
            .map { config ->
                val fieldName = config.mFieldName
                if (fieldName == INDEX_IDENTIFICATION) fieldName else fieldName + SUFFIX_COMMON
            }
            .toTypedArray()
            .filter { columnName ->
                // identification 列对应 DeviceHotelInfo 的 id 字段
                if (columnName == INDEX_IDENTIFICATION) {
                    // The identification column is checked against "id" rather than its own name.
                    infoFieldNames.contains("id")
                } else {
                    infoFieldNames.contains(columnName.removeSuffix(SUFFIX_COMMON))
                }
            }
            .toTypedArray()
    }

    /**
     * 将字段名转换为数据库列名（identification 不加后缀，其他字段添加后缀）
     */
    private fun toColumnName(fieldName: String): String {
        // This is the same mapping used inside getHotelFilteredColumns: "status" becomes
        // "statusCom", and "identification" stays as it is.
        return if (fieldName == INDEX_IDENTIFICATION) fieldName else fieldName + SUFFIX_COMMON
    }

    /**
     * 从Cursor中安全获取String类型数据
     */
    private fun getStringSafely(cursor: android.database.Cursor, columnName: String): String? {
        return try {
            // getColumnIndex returns -1 for a column absent from the cursor, so a column removed
            // by the filter yields null instead of an exception.
            val index = cursor.getColumnIndex(columnName)
            if (index >= 0) cursor.getString(index) else null
        } catch (e: Throwable) {
            DmpLog.errorWithThrowable(TAG, "Missing column(String): $columnName", e)
            null
        }
    }

    /**
     * 从Cursor中安全获取Int类型数据
     */
    private fun getIntSafely(cursor: android.database.Cursor, columnName: String): Int? {
        return try {
            val index = cursor.getColumnIndex(columnName)
            // The isNull check turns a SQL NULL into Kotlin null rather than a number chosen by
            // the cursor; the Long and Double readers below do the same.
            if (index >= 0 && !cursor.isNull(index)) cursor.getInt(index) else null
        } catch (e: Throwable) {
            DmpLog.errorWithThrowable(TAG, "Missing column(Int): $columnName", e)
            null
        }
    }

    /**
     * 从Cursor中安全获取Long类型数据
     */
    private fun getLongSafely(cursor: android.database.Cursor, columnName: String): Long? {
        return try {
            val index = cursor.getColumnIndex(columnName)
            if (index >= 0 && !cursor.isNull(index)) cursor.getLong(index) else null
        } catch (e: Throwable) {
            DmpLog.errorWithThrowable(TAG, "Missing column(Long): $columnName", e)
            null
        }
    }

    /**
     * 从Cursor中安全获取Double类型数据
     */
    private fun getDoubleSafely(cursor: android.database.Cursor, columnName: String): Double? {
        return try {
            val index = cursor.getColumnIndex(columnName)
            if (index >= 0 && !cursor.isNull(index)) cursor.getDouble(index) else null
        } catch (e: Throwable) {
            DmpLog.errorWithThrowable(TAG, "Missing column(Double): $columnName", e)
            null
        }
    }

    @SuppressLint("SuspiciousIndentation")
    private fun getLocalMetaInfosSafely(): List<DeviceHotelInfo>? {
        // There are three outcomes: null when the cursor is null or anything throws, an empty list
        // when there are no rows, and otherwise one DeviceHotelInfo per row.
        return try {
            val infoCursor = getMetaInfoCursorForHotel()
            if (infoCursor == null) {
                DmpLog.report(TAG, "MetaInfo cursor is null, database or table may not exist")
                return null
            }
            
            // use is inline, so the emptyList() return from inside the lambda still closes the
            // cursor.
            infoCursor.use { cursor ->
                // 获取存储字段配置的列名，用于获取列索引
                val storeFieldConfigs = getHotelFilteredColumns()
                val infos = mutableListOf<DeviceHotelInfo>()
                // moveToFirst returns false only when the cursor has no rows, which leads to the
                // empty-list branch.
                if (cursor.moveToFirst()) {
                    do {
                        val info = readHotelInfoFromCursor(cursor, storeFieldConfigs)
                        infos.add(info)
                    } while (cursor.moveToNext())
                } else {
                    DmpLog.debug(TAG, "MetaInfo cursor is empty, no local data found")
                    return emptyList()
                }
                infos
            }
            
        } catch (e: Throwable) {
            DmpLog.errorWithThrowable(TAG, "Illegal state while getting local meta infos", e)
            null
        }
    }

    private fun readHotelInfoFromCursor(cursor: android.database.Cursor, columns: Array<String>): DeviceHotelInfo {
        // Values are read by column name, so a column dropped by getHotelFilteredColumns reads as
        // null. A missing identification becomes "", and a missing status becomes 4 through
        // convertHotelOrderStatusToInt. Column names differ from property names for room_type and
        // the three lastestArrival columns, so renaming a property does not change which column is
        // read.
        return DeviceHotelInfo(
            id = getStringSafely(cursor, INDEX_IDENTIFICATION) ?: "",
            smsId = getIntSafely(cursor, toColumnName("smsId")),
            status = convertHotelOrderStatusToInt(getStringSafely(cursor, toColumnName("status"))),
            enable = getStringSafely(cursor, toColumnName("enable")),
            timestamp = getLongSafely(cursor, toColumnName("timestamp")),
            roomType = getStringSafely(cursor, toColumnName("room_type")),
            hotelName = getStringSafely(cursor, toColumnName("hotelName")),
            checkInDate = getStringSafely(cursor, toColumnName("checkInDate")),
            checkInTime = getStringSafely(cursor, toColumnName("checkInTime")),
            checkInTimestamp = getLongSafely(cursor, toColumnName("checkInTimestamp")),
            timeOfDay = getIntSafely(cursor, toColumnName("timeOfDay")),
            checkoutDate = getStringSafely(cursor, toColumnName("checkoutDate")),
            checkoutTime = getStringSafely(cursor, toColumnName("checkoutTime")),
            checkoutTimestamp = getLongSafely(cursor, toColumnName("checkoutTimestamp")),
            reservationDate = getStringSafely(cursor, toColumnName("reservationDate")),
            reservationTime = getStringSafely(cursor, toColumnName("reservationTime")),
            reservationTimestamp = getStringSafely(cursor, toColumnName("reservationTimestamp")),
            latestArrivalDate = getStringSafely(cursor, toColumnName("lastestArrivalDate")),
            latestArrivalTime = getStringSafely(cursor, toColumnName("lastestArrivalTime")),
            latestArrivalTimestamp = getStringSafely(cursor, toColumnName("lastestArrivalTimestamp")),
            address = getStringSafely(cursor, toColumnName("address")),
            orderNumber = getStringSafely(cursor, toColumnName("orderNumber")),
            person = getStringSafely(cursor, toColumnName("person")),
            sender = getStringSafely(cursor, toColumnName("sender")),
        )
    }

    /**
     * 将酒店订单状态字符串转换为整数
     * @param status 酒店订单状态字符串
     * @return Int 状态码
     */
    private fun convertHotelOrderStatusToInt(status: String?): Int {
        // Matching is by exact string, and null, unknown text and "其他" all map to 4; for example,
        // "订单取消" maps to 1.
        return when (status) {
            "购票成功" -> 0
            "订单取消" -> 1
            "退款成功" -> 2
            "短信已删除" -> 3
            "其他" -> 4  // 其他状态
            else -> 4  // 所有其他状态都当作其他处理
        }
    }
}
