/*
 * Keeps a local index of train trips, stored as a metainfo table plus an index, in step with the
 * trips a content provider reports. The first run goes through doInitWork: it clears the index,
 * collects every trip and writes it in one transaction. Later runs read the local meta rows into
 * DeviceTrainInfo objects and fetch the provider's list. They split the two by tripId into
 * additions, removals and updates, then delete rows by their identification field and write
 * freshly collected records for each trip. The init status from IndexStatusManager decides whether
 * a run rebuilds or diffs. Each entry path opens a transaction on mResourceId and marks it
 * successful only when every step succeeded.
 */
package com.oplus.oss.bussiness.devicetrain.work

import android.content.Context
import android.database.Cursor
import android.net.Uri
import androidx.work.WorkerParameters
import com.google.gson.annotations.SerializedName
import com.oplus.oss.bussiness.deviceflight.work.DeviceTrainInfo
import com.oplus.oss.bussiness.deviceflight.work.DeviceTripDataProvider
import com.oplus.oss.bussiness.devicetrain.datacollector.DeviceTrainDataCollector
import com.oplus.oss.bussiness.framework.IndexStatusManager
import com.oplus.oss.bussiness.framework.datacollector.DataCollector
import com.oplus.oss.bussiness.framework.datacollector.DataCollectorFactory
import com.oplus.oss.bussiness.general.work.VectorizeAbstractWork
import com.oplus.oss.common.utils.ContextUtils
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.config.ConfigManager
import com.oplus.oss.enginecore.base.DataRecord
import com.oplus.oss.enginecore.indexengine.IndexProgressHelper
import com.oplus.oss.enginecore.indexengine.IndexWriter
import com.oplus.oss.enginecore.storageengine.DatabaseManager
import com.oplus.oss.enginecore.storageengine.adapter.MetaInfoTableAdapter

/**
 * 设备火车出行一次性工作类
 * 负责车次数据的全量同步和变更处理
 */
class DeviceTrainOneTimeWorker(context: Context, workerParams: WorkerParameters) :
    VectorizeAbstractWork(context, workerParams) {

    companion object {
        private const val TAG = "DeviceTrainOneTimeWorker"
        /**
         * doOnChangeWork compares the incoming uri to this exact string to choose the per-URI
         * sync; the same string is also handed to the collector when records are gathered again
         * for adds and updates.
         */
        private const val TRAIN_URI_12306_STR = "content://com.oplus.sceneservice.data.center/train"

        /**
         * The trip-id column of the metainfo table and the store field used for deletes; it is the
         * only meta column name that never gets the suffix.
         */
        private const val INDEX_IDENTIFICATION = "identification"

        /**
         * Base name of the source-code column; queries and the cursor readers append the suffix,
         * which gives "sourceCodeCom".
         */
        private const val SOURCE_CODE: String = "sourceCode"

        /**
         * Appended to every other meta column name; for example "trainNumber" becomes
         * "trainNumberCom" and "sourceCode" becomes "sourceCodeCom".
         */
        private const val SUFFIX_COMMON = "Com"
    }

    /**
     * Status 0 or 3 returns true at once, so a second call never starts another rebuild. Any other
     * status rebuilds inside a transaction, setting status 3 first and then 0 on success or 1 on
     * failure. The transaction is marked successful only after status 0 is written.
     */
    override fun doInitWork(): Boolean {
        val initStatus = IndexStatusManager.getInstance().getInitStatus(mResource)
        // 0：已初始化完成，3：正在初始化
        if (initStatus == 0 || initStatus == 3) {
            DmpLog.report(TAG, "train data indexInitStatus is $initStatus, init return")
            return true
        }
        val dm = DatabaseManager.getInstance()
        // The transaction opens before the status changes, so the rebuild's clear and writes all
        // fall within it.
        dm.beginTransaction(mResourceId)
        var isSuccess = false
        try {
            // Status 3 is written before the rebuild starts, so a doInitWork call that arrives
            // during the rebuild takes the early return above.
            IndexStatusManager.getInstance()
                .setStatus(mResource, 3)
            // executeFullRebuild already sets status 0 on success; the call below sets it again
            // and is harmless.
            val done = executeFullRebuild()
            if (!done) {
                DmpLog.error(TAG, "executeFullRebuild failed")
                // 1：初始化失败
                IndexStatusManager.getInstance()
                    .setStatus(mResource, 1)
                // Returning from inside try still runs finally, which ends the transaction without
                // the success mark.
                return false
            }
            DmpLog.debug(TAG, "executeFullRebuild succeeded")
            IndexStatusManager.getInstance()
                .setStatus(mResource, 0)
            dm.markTransactionSuccessful(mResourceId)
            isSuccess = true
        } catch (it: Throwable) {
            DmpLog.errorWithThrowable(TAG, "Illegal state of success 'false'", it)
            IndexStatusManager.getInstance()
                .setStatus(mResource, 1)
        } finally {
            dm.endTransaction(mResourceId)
        }
        DmpLog.debug(TAG, "doInitWork completed with success: $isSuccess")
        return isSuccess
    }

    override fun doOnChangeWork(): Boolean {
        // A missing extras bundle or a missing "uri" key gives null, and the call falls through to
        // the base class.
        val uri = mExtras?.getString("uri")
        if (uri != null && uri == TRAIN_URI_12306_STR) {
            return handleTrainChangeByUri(uri)
        }
        return super.doOnChangeWork()
    }


    /**
     * With status 0 it syncs the whole table against the provider in one transaction. With any
     * other status it runs doInitWork, which also returns true early when the status is 3.
     */
    override fun doFullQueryWork(): Boolean {
        DmpLog.info(TAG, "doFullQueryWork ----------------------------------------------")
        // 0：已初始化完成
        if (IndexStatusManager.getInstance()
                .getInitStatus(mResource) == 0
        ) {
            val dm = DatabaseManager.getInstance()
            dm.beginTransaction(mResourceId)
            var isSuccess = false
            try {
                // A null here (meta query failed) aborts without the success mark.
                val localList = getLocalMetaInfosSafely(null)
                if (localList == null) {
                    DmpLog.error(TAG, "getLocalMetaInfosSafely failed, ending transaction")
                    // This return still runs finally, so the transaction ends unmarked.
                    return false
                }
                // A false result, from a null provider list or any failed delete or write, leaves
                // the transaction without the success mark for this whole run.
                val syncFlag = syncWithProvider(localList)
                if (syncFlag) {
                    dm.markTransactionSuccessful(mResourceId)
                    isSuccess = true
                }
            } catch (it: Throwable) {
                DmpLog.errorWithThrowable(TAG, "change handling failed", it)
            } finally {
                dm.endTransaction(mResourceId)
            }
            return isSuccess
        } else {
            DmpLog.info(
                TAG,
                "doFullQueryWork " + mResource + " is not initialized, executing doInitWork()"
            )
            // With status 3 this returns true, so a full query made during a running init reports
            // success without doing any work.
            return doInitWork()
        }
    }

    /**
     * Only the fields listed here decide whether a common trip needs an update; a field that is
     * left out never triggers one.
     */
    private fun deviceTrainEquals(a: DeviceTrainInfo, b: DeviceTrainInfo): Boolean {
        return a.tripId == b.tripId &&
                a.sourceCode == b.sourceCode &&
                a.trainNumber == b.trainNumber &&
                a.trainDate == b.trainDate &&
                a.scheduleStatus == b.scheduleStatus &&
                a.trainStatus == b.trainStatus &&
                a.planDepartureTimestamp == b.planDepartureTimestamp &&
                a.planArrivalTimestamp == b.planArrivalTimestamp &&
                a.realDepartureTimestamp == b.realDepartureTimestamp &&
                a.realArrivalTimestamp == b.realArrivalTimestamp &&
                a.departureCountry == b.departureCountry &&
                a.departureCountryCode == b.departureCountryCode &&
                a.departureProvince == b.departureProvince &&
                a.departureCity == b.departureCity &&
                a.departureStationName == b.departureStationName &&
                a.departureStationCode == b.departureStationCode &&
                a.departureStationLongitude == b.departureStationLongitude &&
                a.departureStationLatitude == b.departureStationLatitude &&
                a.arrivalCountry == b.arrivalCountry &&
                a.arrivalCountryCode == b.arrivalCountryCode &&
                a.arrivalProvince == b.arrivalProvince &&
                a.arrivalCity == b.arrivalCity &&
                a.arrivalStationName == b.arrivalStationName &&
                a.arrivalStationCode == b.arrivalStationCode &&
                a.arrivalStationLongitude == b.arrivalStationLongitude &&
                a.arrivalStationLatitude == b.arrivalStationLatitude &&
                a.checkPoint == b.checkPoint &&
                a.seatNumber == b.seatNumber &&
                a.startCheckTimestamp == b.startCheckTimestamp &&
                a.stopCheckTimestamp == b.stopCheckTimestamp &&
                a.orderTimestamp == b.orderTimestamp &&
                a.hours == b.hours &&
                a.miles == b.miles
    }

    /**
     * Sorts trips into sets by tripId. The local ids come from a separate id-only query, while
     * localList only supplies the objects for removals and comparisons. For example, provider
     * {A,B} and local {B,C} give add A, remove C, and compare B. With duplicate tripIds, find
     * picks the first match.
     */
    private fun diffDeviceTrains(
        sourceCode: Int?,
        localList: List<DeviceTrainInfo>?,
        providerList: List<DeviceTrainInfo>
    ): TrainDiff {
        // Duplicate provider tripIds collapse into one id, so each trip is added or compared once.
        val providerIds = providerList.map { it.tripId }.toSet()
        // A failed id query (null) counts as no local rows, so every provider trip ends up in
        // toAdd.
        val localIds = getLocalTripIdsSafely(sourceCode).orEmpty()
        val toAdd = mutableListOf<DeviceTrainInfo>()
        val toRemove = mutableListOf<DeviceTrainInfo>()
        val toUpdate = mutableListOf<DeviceTrainInfo>()

        (providerIds - localIds).forEach { id -> providerList.find { it.tripId == id }?.let { toAdd.add(it) } }

        (localIds - providerIds).forEach { id ->
            if (!localList.isNullOrEmpty()) localList.find { it.tripId == id }?.let { toRemove.add(it) }
        }

        // Both the removal loop and this block need localList; when localList is null or empty,
        // nothing is removed or updated, even if the id query found local rows.
        val commonIds = providerIds intersect localIds
        if (!localList.isNullOrEmpty()) {
            commonIds.forEach { id ->
                val providerInfo = providerList.find { it.tripId == id }
                val localInfo = localList.find { it.tripId == id }
                DmpLog.debug(
                    TAG,
                    "providerInfo=$providerInfo" + "," + "localInfo=$localInfo"
                )
                // The provider's version is queued, so an update writes the provider's current
                // data.
                if (providerInfo != null &&
                    localInfo != null &&
                    !deviceTrainEquals(localInfo, providerInfo)
                ) {
                    toUpdate.add(providerInfo)
                }
            }
        }
        DmpLog.debug(TAG, "Diff result: add=${toAdd.size}, remove=${toRemove.size}, update=${toUpdate.size}")

        return TrainDiff(toAdd, toRemove, toUpdate)
    }

    /**
     * Runs deletions first, then adds, then updates. Every stage runs even after an earlier
     * failure, and the result is true only if all of them succeeded.
     */
    private fun executeDiffOperations(diff: TrainDiff): Boolean {
        var result = true
        // The collector is fetched before any delete, so a wrong collector type throws before the
        // index is touched.
        val dc = getDataCollectorOrFail()
        // delete
        for (info in diff.toRemove) {
            // A failed delete is logged and recorded, and the loop goes on with the remaining
            // trips.
            if (!deleteByTripId(info.tripId)) {
                result = false
                DmpLog.report(TAG, "Delete failed: tripId=${info.tripId}")
            }
        }
        // The processBatches call is placed left of && so it runs even when result is already
        // false.
        result = processBatches(
            worker = this@DeviceTrainOneTimeWorker,
            collector = dc,
            uri = TRAIN_URI_12306_STR,
            list = diff.toAdd,
            label = "Add",
            write = { iw, records -> iw.addRecords(records, false, false) }) && result

        result = processBatches(
            worker = this@DeviceTrainOneTimeWorker,
            collector = dc,
            uri = TRAIN_URI_12306_STR,
            list = diff.toUpdate,
            label = "Update",
            write = { iw, records -> iw.updateRecords(records, false, false) }) && result

        return result
    }


    /**
     * toRemove holds local versions, while toAdd and toUpdate hold provider versions; the write
     * paths read only tripId from them.
     */
    internal data class TrainDiff(
        val toAdd: List<DeviceTrainInfo>,
        val toRemove: List<DeviceTrainInfo>,
        val toUpdate: List<DeviceTrainInfo>
    )

    /** 获取数据采集器，若类型不匹配则抛出异常 */
    private fun getDataCollectorOrFail(): DeviceTrainDataCollector {
        /**
         * The factory is keyed by mResource; the safe cast turns a mismatch into an
         * IllegalStateException from error().
         */
        val base: DataCollector = DataCollectorFactory.getDataCollector(mResource)
        return (base as? DeviceTrainDataCollector)
            ?: error("Expected DeviceTrainDataCollector but got ${base.javaClass.simpleName}")
    }

    /** 删除指定 tripId 的索引；tripId 空白则跳过并视为成功 */
    private fun deleteByTripId(tripId: String): Boolean {
        if (tripId.isBlank()) {
            DmpLog.report(TAG, "tripId为空，跳过删除操作")
            return true
        }
        // Resolves the store-field id of the identification field from this resource's index
        // config; the delete matches rows whose identification value equals tripId.
        val fieldIds = shortArrayOf(
            ConfigManager.getInstance().getIndexConfig(mResourceId).getStoreFieldId(INDEX_IDENTIFICATION).toShort()
        )
        val values = arrayOf<Any>(tripId)
        return try {
            // An exception becomes false, so one bad delete does not stop the loop in
            // executeDiffOperations.
            IndexWriter(mResourceId).deleteByFields(fieldIds, values)
        } catch (e: Throwable) {
            DmpLog.errorWithThrowable(TAG, "Illegal argument while deleting tripId: $tripId", e)
            false
        }
    }

    /**
     * 统一批处理（新增 / 更新）
     * @param label 日志前缀（Add / Update）
     * @param write IndexWriter 写入函数
     */
    private fun processBatches(
        worker: DeviceTrainOneTimeWorker,
        collector: DeviceTrainDataCollector,
        uri: String,
        list: List<DeviceTrainInfo>,
        label: String,
        write: (IndexWriter, List<DataRecord>) -> Boolean
    ): Boolean {
        // Every trip in the list is processed even after another one fails, and the result is true
        // only if all of them were written.
        var result = true
        if (list.isEmpty()) return result
        list.forEach { info ->
            val success = try {
                // Records are collected again by tripId instead of being built from the
                // DeviceTrainInfo, so the index always gets the collector's full record set for
                // that trip.
                val ds = collector.collectTrainDataByTripId(uri, info.tripId)
                // Every key of the collected set is marked new; this happens on the Update path
                // too.
                ds.markAllNew(ds.keyArray)

                val records = ds.records
                // Empty data counts as a failure here, unlike processAddRecords, so a trip the
                // collector cannot return makes the whole run fail.
                if (records.isNullOrEmpty()) {
                    DmpLog.report(TAG, "$label skipped (empty data): tripId=${info.tripId}")
                    false
                } else {
                    // The base class's preHandleDataRecords prepares the records before the write.
                    worker.preHandleDataRecords(records)
                    // Each trip gets its own IndexWriter on the same resource id.
                    val iw = IndexWriter(worker.mResourceId)
                    val ok = write(iw, records)
                    if (!ok) DmpLog.report(TAG, "$label failed at db layer: tripId=${info.tripId}")
                    ok
                }
            } catch (t: Throwable) {
                DmpLog.errorWithThrowable(TAG, "$label error: tripId=${info.tripId}", t)
                false
            }
            if (!success) result = false
        }
        return result
    }

    /**
     * Clears the index first. If collection throws after that, the exception goes up to
     * doInitWork's catch with the index already cleared inside the open transaction.
     */
    private fun executeFullRebuild(): Boolean {
        // 1. 重建索引
        val clearIndex = IndexWriter.clearIndex(mResourceId)
        if (!clearIndex) {
            DmpLog.error(TAG, "Index clear failed")
            return false
        }

        // 2. 采集全部数据
        val collector = getDataCollectorOrFail()
        val dataSet = collector.collectAllTrainData()
        dataSet.markAllNew(dataSet.keyArray)

        // 3. 写入索引（仅在有数据时）
        if (!processAddRecords(dataSet.records)) {
            DmpLog.error(TAG, "Add records failed")
            return false
        }

        // 4. 更新进度
        val ph = IndexProgressHelper
        // Progress uses dataSet.size(), which is also called when there are no records; the true
        // flag is passed to updateInitProgress.
        ph.setKeywordTotalCount(mResource, dataSet.size())
        ph.updateInitProgress(mResource, dataSet.size(), true)

        IndexStatusManager.getInstance()
            .setStatus(mResource, 0)

        return true
    }

    /** 本地无数据时先全量重建，再读取本地 Meta 信息 */
    private fun fetchOrRebuildLocalMeta(sourceCode: Int?): List<DeviceTrainInfo>? {
        if (!getLocalMetaInfosSafely(null).isNullOrEmpty()) {
            return getLocalMetaInfosSafely(sourceCode)
        }
        if (executeFullRebuild()) {
            return getLocalMetaInfosSafely(sourceCode)
        }
        DmpLog.error(TAG, "executeFullRebuild failed")
        return null
    }

    /** 写入新增记录；无记录时视为成功 */
    private fun processAddRecords(records: List<DataRecord>?): Boolean {
        if (!records.isNullOrEmpty()) {
            val iw = IndexWriter(mResourceId)
            return try {
                // An exception is logged and turned into false, and executeFullRebuild then
                // reports failure.
                iw.addRecords(records, false, false)
            } catch (it: Throwable) {
                DmpLog.errorWithThrowable(TAG, "processAddRecords exception", it)
                false
            }
        }
        return true
    }

    /**
     * 处理通过URI通知的车次数据变更
     * 先读取本地数据，再计算差异并执行
     */
    private fun handleTrainChangeByUri(uri: String): Boolean {
         // Only status 0 syncs by URI; any other status goes to doInitWork, which returns true
         // early while an init is running.
         if (IndexStatusManager.getInstance()
                .getInitStatus(mResource) == 0
        ) {
            return syncTrainData(uri)
        }
        DmpLog.info(
            TAG,
            "doOnChangeWork " + mResource + " is not initialized, executing doInitWork()"
        )
        return doInitWork()
    }

    /**
     * 获取本地的Meta信息，字段与服务提供一致
     */
    private fun getLocalMetaInfosSafely(sourceCode: Int?): List<DeviceTrainInfo>? {
        // Returns null when there is no cursor or on any throwable, and an empty list when there
        // are no rows. Callers abort on null. A single row missing a required column throws inside
        // readTrainInfoFromCursor and turns the whole result into null.
        try {
            val cursor = getMetaInfoCursorForTrain(sourceCode) ?: run {
                DmpLog.report(TAG, "MetaInfo cursor is null, database or table may not exist")
                return null
            }

            // getTrainFilteredColumns is called again here just for the log, which reads the
            // config a second time.
            DmpLog.debug(TAG, "Cursor columns: ${getTrainFilteredColumns().contentToString()}")
            DmpLog.debug(TAG, "Cursor count: ${cursor.count}")

            val out = mutableListOf<DeviceTrainInfo>()
            // The cursor is closed on this early return as well.
            if (!cursor.moveToFirst()) {
                DmpLog.report(TAG, "MetaInfo cursor is empty, no local data found")
                cursor.close()
                return emptyList()
            }
            try {
                do {
                    out += readTrainInfoFromCursor(cursor)
                } while (cursor.moveToNext())
            } finally {
                // The cursor closes whether the loop ends normally or throws.
                cursor.close()
            }
            return out
        } catch (e: Throwable) {
            DmpLog.errorWithThrowable(TAG, "Illegal state while getting local meta infos", e)
            return null
        }
    }

    /**
     * Returns null when there is no cursor or on a throwable, and an empty set when there are no
     * rows. Null or blank ids are skipped, and LinkedHashSet keeps cursor order while dropping
     * duplicate ids.
     */
    private fun getLocalTripIdsSafely(sourceCode: Int?): Set<String>? {
        try {
            val cursor = getMetaInfoCursorForTripIds(sourceCode) ?: run {
                DmpLog.report(TAG, "MetaInfo cursor is null, database or table may not exist")
                return null
            }
            val ids = LinkedHashSet<String>()
            if (!cursor.moveToFirst()) {
                DmpLog.debug(TAG, "MetaInfo cursor is empty, no local data found")
                cursor.close()
                return emptySet()
            }
            do {
                // Reads the plain identification column, since that name is never suffixed.
                val id = cursor.getStringSafely(INDEX_IDENTIFICATION)
                if (!id.isNullOrBlank()) ids += id
            } while (cursor.moveToNext())
            cursor.close()
            return ids
        } catch (e: Throwable) {
            DmpLog.errorWithThrowable(TAG, "Illegal state while getting local trip ids", e)
            return null
        }
    }

    /** 根据 cursor 的列结构映射到强类型 DeviceTrainInfo */
    private fun readTrainInfoFromCursor(cursor: Cursor): DeviceTrainInfo {
        // Same naming rule as the *OrThrowMapped readers; for example "checkPoint" maps to
        // "checkPointCom".
        val mapped: (String) -> String = { base ->
            // 规则：
            // - identification -> "identification"
            // - 其它字段名都加 "Com" 后缀，不额外处理字段名中已有的 "Com"
            if (base == INDEX_IDENTIFICATION) INDEX_IDENTIFICATION else "${base}$SUFFIX_COMMON"
        }

        // Required fields (tripId, sourceCode, trainNumber, trainDate, the planned timestamps,
        // scheduleStatus, both station names, trainStatus) throw when their column is missing or
        // NULL. All other fields fall back to null.
        return DeviceTrainInfo(
            tripId = cursor.getStringOrThrowMapped(INDEX_IDENTIFICATION),
            sourceCode = cursor.getIntOrThrowMapped(SOURCE_CODE),

            trainNumber = cursor.getStringOrThrowMapped("trainNumber"),
            trainDate = cursor.getStringOrThrowMapped("trainDate"),
            planDepartureTimestamp = cursor.getLongOrThrowMapped("planDepartureTimestamp"),
            planArrivalTimestamp = cursor.getLongOrThrowMapped("planArrivalTimestamp"),
            scheduleStatus = cursor.getIntOrThrowMapped("scheduleStatus"),

            realDepartureTimestamp = cursor.readLongFlexible(mapped("realDepartureTimestamp")),
            realArrivalTimestamp = cursor.readLongFlexible(mapped("realArrivalTimestamp")),

            departureCountry = cursor.readStringSafe(mapped("departureCountry")),
            departureCountryCode = cursor.readStringSafe(mapped("departureCountryCode")),
            departureProvince = cursor.readStringSafe(mapped("departureProvince")),
            departureCity = cursor.readStringSafe(mapped("departureCity")),
            departureStationName = cursor.getStringOrThrowMapped("departureStationName"),
            departureStationCode = cursor.readStringSafe(mapped("departureStationCode")),
            departureStationLongitude = cursor.readDoubleFlexible(mapped("departureStationLongitude")),
            departureStationLatitude = cursor.readDoubleFlexible(mapped("departureStationLatitude")),

            arrivalCountry = cursor.readStringSafe(mapped("arrivalCountry")),
            arrivalCountryCode = cursor.readStringSafe(mapped("arrivalCountryCode")),
            arrivalProvince = cursor.readStringSafe(mapped("arrivalProvince")),
            arrivalCity = cursor.readStringSafe(mapped("arrivalCity")),
            arrivalStationName = cursor.getStringOrThrowMapped("arrivalStationName"),
            arrivalStationCode = cursor.readStringSafe(mapped("arrivalStationCode")),
            arrivalStationLongitude = cursor.readDoubleFlexible(mapped("arrivalStationLongitude")),
            arrivalStationLatitude = cursor.readDoubleFlexible(mapped("arrivalStationLatitude")),

            trainStatus = cursor.getIntOrThrowMapped("trainStatus"),

            checkPoint = cursor.readStringSafe(mapped("checkPoint")),
            seatNumber = cursor.readStringSafe(mapped("seatNumber")),
            startCheckTimestamp = cursor.readLongFlexible(mapped("startCheckTimestamp")),
            stopCheckTimestamp = cursor.readLongFlexible(mapped("stopCheckTimestamp")),
            orderTimestamp = cursor.readLongFlexible(mapped("orderTimestamp")),

            hours = cursor.readDoubleFlexible(mapped("hours")),
            miles = cursor.readDoubleFlexible(mapped("miles"))
        )
    }

    // ------------------------ 基础工具方法（Flexible 层） ------------------------

    /** 根据列名获取索引，若不存在返回 -1 */
    private fun Cursor.idx(name: String): Int = getColumnIndex(name)

    /** 获取可空 String，类型不一致时尝试转为字符串 */
    private fun Cursor.readStringSafe(c: String): String? {
        // A missing column or NULL gives null. Numbers become text, so integer 5 gives "5" and
        // float 1.5 gives "1.5". Other types go through getString, and if that throws the result
        // is null.
        val i = idx(c)
        if (i < 0 || isNull(i)) return null
        return try {
            when (getType(i)) {
                Cursor.FIELD_TYPE_STRING -> getString(i)
                Cursor.FIELD_TYPE_INTEGER -> getLong(i).toString()
                Cursor.FIELD_TYPE_FLOAT -> getDouble(i).toString()
                Cursor.FIELD_TYPE_NULL -> null
                else -> getString(i) // 兜底
            }
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * A missing column is logged and gives null. A float is truncated toward zero, so 12.9 gives
     * 12; a non-numeric string such as "abc" gives null, and any other type gives null.
     */
    private fun Cursor.readLongFlexible(columnName: String): Long? {
        val index = idx(columnName)
        if (index < 0) {
            DmpLog.debug(TAG, "Column '$columnName' not found")
            return null
        }
        if (isNull(index)) return null
        return try {
            when (getType(index)) {
                Cursor.FIELD_TYPE_INTEGER -> getLong(index)
                Cursor.FIELD_TYPE_FLOAT -> getDouble(index).toLong()
                Cursor.FIELD_TYPE_STRING -> getString(index)?.toLongOrNull()
                else -> null
            }
        } catch (e: Throwable) {
            DmpLog.debug(TAG, "Read long failed for '$columnName': ${e.message}")
            null
        }
    }

    /** 获取可空 Double */
    private fun Cursor.readDoubleFlexible(c: String): Double? {
        // A string is parsed, so "31.2" gives 31.2 and unparsable text gives null; an integer is
        // widened, so 7 gives 7.0.
        val i = idx(c)
        if (i < 0 || isNull(i)) return null
        return try {
            when (getType(i)) {
                Cursor.FIELD_TYPE_FLOAT -> getDouble(i)
                Cursor.FIELD_TYPE_INTEGER -> getLong(i).toDouble()
                Cursor.FIELD_TYPE_STRING -> getString(i)?.toDoubleOrNull()
                else -> null
            }
        } catch (e: Throwable) {
            null
        }
    }

    // ------------------------ 按 Mapped 名称强转版：失败直接 throw ------------------------

    private fun Cursor.getStringOrThrowMapped(base: String): String {
        // getColumnIndexOrThrow throws IllegalArgumentException when the column is absent, and a
        // NULL value throws IllegalStateException, so the row read fails either way.
        val mappedName = if (base == INDEX_IDENTIFICATION) INDEX_IDENTIFICATION else "$base$SUFFIX_COMMON"
        val index = getColumnIndexOrThrow(mappedName)
        if (isNull(index)) {
            throw IllegalStateException("Column '$mappedName' is NULL but mapped to non-null String field")
        }
        return getString(index)
    }

    /**
     * A float is truncated (3.7 gives 3), a string is parsed ("7" gives 7), and any other text or
     * type throws.
     */
    private fun Cursor.getIntOrThrowMapped(base: String): Int {
        val mapped = if (base == INDEX_IDENTIFICATION) INDEX_IDENTIFICATION else "$base$SUFFIX_COMMON"
        val index = getColumnIndexOrThrow(mapped)
        if (isNull(index)) {
            throw IllegalStateException("Column '$mapped' is NULL but mapped to non-null Int field")
        }
        return when (getType(index)) {
            Cursor.FIELD_TYPE_INTEGER -> getInt(index)
            Cursor.FIELD_TYPE_FLOAT   -> getDouble(index).toInt()
            Cursor.FIELD_TYPE_STRING  -> getString(index)?.toIntOrNull()
                ?: throw IllegalStateException("Column '$mapped' String not Int")
            else -> throw IllegalStateException("Column '$mapped' unexpected type for Int")
        }
    }

    /**
     * Same coercion as the Int reader, with Long results; "12" gives 12L and 9.99 gives 9L.
     */
    private fun Cursor.getLongOrThrowMapped(base: String): Long {
        val mapped = if (base == INDEX_IDENTIFICATION) INDEX_IDENTIFICATION else "$base$SUFFIX_COMMON"
        val i = getColumnIndexOrThrow(mapped)
        if (isNull(i)) {
            throw IllegalStateException("Column '$mapped' is NULL but mapped to non-null Long field")
        }
        return when (getType(i)) {
            Cursor.FIELD_TYPE_INTEGER -> getLong(i)
            Cursor.FIELD_TYPE_FLOAT   -> getDouble(i).toLong()
            Cursor.FIELD_TYPE_STRING  -> getString(i)?.toLongOrNull()
                ?: throw IllegalStateException("Column '$mapped' String not Long")
            else -> throw IllegalStateException("Column '$mapped' unexpected type for Long")
        }
    }

    /**
     * Uses the column name as given, with no suffix mapping, and gives null when the column is
     * absent or reading throws.
     */
    private fun Cursor.getStringSafely(columnName: String): String? {
        return try {
            val index = getColumnIndex(columnName)
            if (index >= 0) getString(index) else null
        } catch (e: Throwable) {
            DmpLog.errorWithThrowable(TAG, "Missing column(String): $columnName", e)
            null
        }
    }

    /** 获取 META 表满足过滤条件的游标，所有者统一关闭 */
    private fun getMetaInfoCursorForTrain(sourceCode: Int?): Cursor? {
        // The first argument always fills valid=?. A null or negative sourceCode applies no source
        // filter; sourceCode 2 gives "valid=? AND sourceCodeCom =?" with arguments ["1","2"].
        val args = ArrayList<String>().apply { add("1") }
        val whereClause = if (sourceCode == null || sourceCode < 0) {
            "valid=?"
        } else {
            "valid=? AND $SOURCE_CODE$SUFFIX_COMMON =?"
                .also { args.add(sourceCode.toString()) }
        }
        // The projection is limited to meta columns that DeviceTrainInfo can hold.
        val columns = getTrainFilteredColumns()
        return MetaInfoTableAdapter.queryTable(
            mResourceId,
            "metainfo",
            columns,
            whereClause,
            args.toTypedArray(),
            null,
        )
    }

    private fun getTrainFilteredColumns(): Array<String> {
        // Maps each configured store field to its meta column name and keeps only those whose base
        // name matches a DeviceTrainInfo field. For example, config "seatNumber" yields
        // "seatNumberCom" and is kept if "seatNumber" is among the names. identification is kept
        // only if "tripId" is among them.
        val configs = ConfigManager.getInstance().getIndexConfig(mResourceId).storeFieldConfigs
        // Names come from SerializedName values; the raw field names are used only when no field
        // carries the annotation.
        val annotatedNames = DeviceTrainInfo::class.java.declaredFields
            .mapNotNull { it.getAnnotation(SerializedName::class.java)?.value }
            .toSet()
            .ifEmpty {
                DeviceTrainInfo::class.java.declaredFields.map { it.name }.toSet()
            }
        val metaNames = configs.map { cfg ->
            if (cfg.mFieldName == INDEX_IDENTIFICATION) INDEX_IDENTIFICATION else cfg.mFieldName + SUFFIX_COMMON
        }
        return metaNames.filter { c ->
            (if (c == INDEX_IDENTIFICATION) "tripId" in annotatedNames
            else c.removeSuffix(SUFFIX_COMMON) in annotatedNames)
        }.toTypedArray()
    }

    /** 单独获取仅包含 tripId 的游标 */
    private fun getMetaInfoCursorForTripIds(sourceCode: Int?): Cursor? {
        // Same valid and source filter as getMetaInfoCursorForTrain.
        val args = ArrayList<String>().apply { add("1") }
        val whereClause = if (sourceCode == null || sourceCode < 0) {
            "valid=?"
        } else {
            "valid=? AND $SOURCE_CODE$SUFFIX_COMMON =?"
                .also { args.add(sourceCode.toString()) }
        }
        // Only the identification column is projected, which keeps the query small since
        // diffDeviceTrains needs only the ids.
        val columns = arrayOf(INDEX_IDENTIFICATION)
        DmpLog.debug(TAG, "tripId columns: ${columns.contentToString()}")
        return MetaInfoTableAdapter.queryTable(
            mResourceId,
            "metainfo",
            columns,
            whereClause,
            args.toTypedArray(),
            null
        )
    }

    /**
     * 获取来自服务提供的车次列表
     */
    private fun getProviderFullTrainInfos(): List<DeviceTrainInfo>? {
        // Any provider exception becomes null, which syncWithProvider treats as a reason to stop.
        return try {
            DeviceTripDataProvider.queryTrains(ContextUtils.getContext())
        } catch (e: Throwable) {
            DmpLog.errorWithThrowable(TAG, "getProviderFullTrainInfos error", e)
            null
        }
    }

    private fun syncWithProvider(localList: List<DeviceTrainInfo>?): Boolean {
        // A null list returns false before any delete or write, so nothing changes.
        val providerList = getProviderFullTrainInfos() ?: run {
            DmpLog.error(TAG, "Provider returned null data, skip change work")
            return false
        }
        // The provider's full list is diffed against all valid local rows.
        val diff = diffDeviceTrains(null, localList, providerList)
        return executeDiffOperations(diff)
    }

    private fun syncTrainData(uri: String): Boolean {
        // Unlike the other entry points there is no finally here; the explicit endTransaction
        // calls below cover the early-return path and the normal or caught path.
        val dm: DatabaseManager = DatabaseManager.getInstance()
        dm.beginTransaction(mResourceId)
        var isSuccess = false
        try {
            val localList = getLocalMetaInfosSafely(null)
            if (localList == null) {
                DmpLog.error(TAG, "fetchOrRebuildLocalMeta failed, ending transaction")
                // This path returns before the endTransaction call below, so the transaction is
                // ended exactly once here.
                dm.endTransaction(mResourceId)
                return false
            }
            isSuccess = syncTrainByUriWithProvider(localList, uri)
            if (isSuccess) {
                dm.markTransactionSuccessful(mResourceId)
            }
        } catch (e: Throwable) {
            DmpLog.errorWithThrowable(TAG, "change handling failed", e)
            isSuccess = false
        }
        // Reached after a normal run or a caught throwable; the success mark was set above only
        // when isSuccess is true.
        dm.endTransaction(mResourceId)
        return isSuccess
    }

    private fun syncTrainByUriWithProvider(localList: List<DeviceTrainInfo>, uri: String): Boolean {
        val providerList = try {
            // Only trips returned for this URI are queried, but the diff is against the full local
            // list, so any local trip missing from this result goes into toRemove.
            DeviceTripDataProvider.queryTrainsByUri(ContextUtils.getContext(), Uri.parse(uri))
        } catch (e: Throwable) {
            DmpLog.errorWithThrowable(TAG, "getProviderFullTrainInfos error", e)
            null
        }
        if (providerList == null) {
            DmpLog.error(TAG, "Provider returned null data, skip change work")
            return false
        }
        val diff = diffDeviceTrains(null, localList, providerList)
        return executeDiffOperations(diff)
    }
}
