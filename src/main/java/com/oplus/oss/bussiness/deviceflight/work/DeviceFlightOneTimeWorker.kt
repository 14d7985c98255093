/*
 * Keeps a local flight index in step with the flight rows served by a content provider. The three
 * overridden entry points read the index init status from IndexStatusManager. Status 0 goes to
 * handleFlightChange: inside a database transaction it reads the valid metainfo rows into
 * DeviceFlightInfo objects, queries the provider and diffs the two by tripId into adds, removes
 * and updates, which are applied through IndexWriter. Any other status goes to doInitWork, which
 * clears the index and rebuilds it from the data collector. During a rebuild the status is set to
 * 3, then to 0 on success or 1 on failure.
 */
package com.oplus.oss.bussiness.deviceflight.work

import android.content.Context
import android.database.Cursor
import androidx.work.WorkerParameters
import com.google.gson.annotations.SerializedName
import com.oplus.oss.bussiness.deviceflight.datacollector.DeviceFlightDataCollector
import com.oplus.oss.bussiness.framework.IndexStatusManager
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
 * Flight (航班) scene one-time worker
 *
 * Responsible for comparing local index metadata with provider data, and
 * performing add/delete/update operations.
 */
class DeviceFlightOneTimeWorker(context: Context, workerParams: WorkerParameters) :
    VectorizeAbstractWork(context, workerParams) {

    companion object {
        private const val TAG = "DeviceFlightOneTimeWorker"
        /**
         * doOnChangeWork compares the "uri" extra with this exact string. Any other value,
         * including a missing extra, is handed to the superclass.
         */
        private const val FLIGHT_URI_STR = "content://com.oplus.sceneservice.data.center/flight?isIgnoredBind=true"
        /**
         * Column that stores the tripId. It is the only stored field whose column name does not
         * get SUFFIX_COMMON.
         */
        private const val INDEX_IDENTIFICATION = "identification"
        private const val SOURCE_CODE = "sourceCode"
        /**
         * Appended to every other store field name to form its metainfo column name. For example,
         * flightNumber is read from flightNumberCom.
         */
        private const val SUFFIX_COMMON = "Com"
    }

    /**
     * Holds the result of diffDeviceFlightByTripId. toAdd and toUpdate hold provider copies and
     * toRemove holds local copies. executeDiffOperations only reads tripId from each entry.
     */
    data class FlightDiff(
        val toAdd: List<DeviceFlightInfo>,
        val toRemove: List<DeviceFlightInfo>,
        val toUpdate: List<DeviceFlightInfo>
    )

    /**
     * Deletes the record with the given tripId from the index.
     * @param tripId the identifier of the flight to be removed
     * @return true if deletion succeeded
     */
    private fun deleteByTripId(tripId: String): Boolean {
        /**
         * The field id comes from the index config for mResourceId and is narrowed to Short
         * because deleteByFields takes short field ids. This lookup sits outside runCatching, so a
         * config failure is thrown to the caller instead of turning into false.
         */
        val identificationFieldId = ConfigManager.getInstance()
            .getIndexConfig(mResourceId)
            .getStoreFieldId(INDEX_IDENTIFICATION)
            .toShort()
        /**
         * Any exception from the writer is logged and becomes false, so one failed delete does not
         * stop the remaining removals in executeDiffOperations.
         */
        return runCatching {
            val indexWriter = IndexWriter(mResourceId)
            indexWriter.deleteByFields(shortArrayOf(identificationFieldId), arrayOf<Any>(tripId))
        }.onFailure { e ->
            DmpLog.errorWithThrowable(TAG, "Illegal argument while deleting tripId: $tripId", e)
        }.getOrDefault(false)
    }

    /**
     * Compares two [DeviceFlightInfo] instances field‑by‑field to detect changes.
     * @return true if the two flights have identical field values
     */
    private fun deviceFlightEquals(providerFlight: DeviceFlightInfo, localFlight: DeviceFlightInfo): Boolean {
        // Every listed field must match by ==. Nullable fields count as equal when both are null,
        // and coordinates are compared as Double values. tripId is not compared because the caller
        // has already paired the two flights by it. A difference in any field not listed here
        // never produces an update.
        return providerFlight.sourceCode == localFlight.sourceCode &&
                providerFlight.flightNumber == localFlight.flightNumber &&
                providerFlight.flightDate == localFlight.flightDate &&
                providerFlight.airlineName == localFlight.airlineName &&
                providerFlight.flightStatus == localFlight.flightStatus &&
                providerFlight.scheduleStatus == localFlight.scheduleStatus &&
                providerFlight.planDepartureTimestamp == localFlight.planDepartureTimestamp &&
                providerFlight.realDepartureTimestamp == localFlight.realDepartureTimestamp &&
                providerFlight.departureTimeZone == localFlight.departureTimeZone &&
                providerFlight.departureCountry == localFlight.departureCountry &&
                providerFlight.departureCountryCode == localFlight.departureCountryCode &&
                providerFlight.departureProvince == localFlight.departureProvince &&
                providerFlight.departureCity == localFlight.departureCity &&
                providerFlight.departureAirportName == localFlight.departureAirportName &&
                providerFlight.departureAirportCode == localFlight.departureAirportCode &&
                providerFlight.departureAirportTerminal == localFlight.departureAirportTerminal &&
                providerFlight.departureAirportLongitude == localFlight.departureAirportLongitude &&
                providerFlight.departureAirportLatitude == localFlight.departureAirportLatitude &&
                providerFlight.planArrivalTimestamp == localFlight.planArrivalTimestamp &&
                providerFlight.realArrivalTimestamp == localFlight.realArrivalTimestamp &&
                providerFlight.arrivalTimeZone == localFlight.arrivalTimeZone &&
                providerFlight.arrivalCountry == localFlight.arrivalCountry &&
                providerFlight.arrivalCountryCode == localFlight.arrivalCountryCode &&
                providerFlight.arrivalProvince == localFlight.arrivalProvince &&
                providerFlight.arrivalCity == localFlight.arrivalCity &&
                providerFlight.arrivalAirportName == localFlight.arrivalAirportName &&
                providerFlight.arrivalAirportCode == localFlight.arrivalAirportCode &&
                providerFlight.arrivalAirportTerminal == localFlight.arrivalAirportTerminal &&
                providerFlight.arrivalAirportLongitude == localFlight.arrivalAirportLongitude &&
                providerFlight.arrivalAirportLatitude == localFlight.arrivalAirportLatitude &&
                providerFlight.checkInCounter == localFlight.checkInCounter &&
                providerFlight.boardingGate == localFlight.boardingGate &&
                providerFlight.carousel == localFlight.carousel &&
                providerFlight.supportCheckIn == localFlight.supportCheckIn &&
                providerFlight.supportBoardingPass == localFlight.supportBoardingPass &&
                providerFlight.checkInStatus == localFlight.checkInStatus &&
                providerFlight.boardingStatus == localFlight.boardingStatus &&
                providerFlight.userCheckInStatus == localFlight.userCheckInStatus &&
                providerFlight.userBoardingStatus == localFlight.userBoardingStatus &&
                providerFlight.seatNumber == localFlight.seatNumber &&
                providerFlight.securityCheck == localFlight.securityCheck &&
                providerFlight.isBag == localFlight.isBag &&
                providerFlight.orderTimestamp == localFlight.orderTimestamp
    }

    /**
     * Computes the difference between local index and provider flight list using tripId as key.
     */
    private fun diffDeviceFlightByTripId(
        localFlights: List<DeviceFlightInfo>,
        providerFlights: List<DeviceFlightInfo>
    ): FlightDiff {
        // Despite its name, this is the set of provider tripIds. Duplicate provider ids collapse
        // into one, and the firstOrNull lookups below then pick the first flight with that id.
        val providerMap = providerFlights.map { it.tripId }.toSet()
        // Local ids are read again from the metainfo table instead of taken from localFlights. A
        // failed read (null) is treated as empty, which makes every provider flight an add.
        val localMap = getLocalTripIdsSafely() ?: emptySet()

        // Example: provider ids {A, B} and local ids {B, C}. A is added and C is removed. B goes
        // to updated only if some compared field differs. Removals and comparisons are skipped
        // when localFlights is empty.
        val added = mutableListOf<DeviceFlightInfo>()
        val removed = mutableListOf<DeviceFlightInfo>()
        val updated = mutableListOf<DeviceFlightInfo>()

        (providerMap - localMap).forEach { tripId ->
            providerFlights.firstOrNull { it.tripId == tripId }?.let { added.add(it) }
        }

        (localMap - providerMap).takeIf { localFlights.isNotEmpty() }?.forEach { tripId ->
            localFlights.firstOrNull { it.tripId == tripId }?.let { removed.add(it) }
        }

        (providerMap intersect localMap).takeIf { localFlights.isNotEmpty() }?.forEach { tripId ->
            val providerFlight = providerFlights.firstOrNull { it.tripId == tripId }
            // The id set and the list come from separate queries. If a local id has no matching
            // entry in localFlights, the lookup gives null and the id is skipped.
            val localFlight = localFlights.firstOrNull { it.tripId == tripId }
            DmpLog.debug(TAG,"providerList=$providerFlight,localFlight=$localFlight")
            // deviceFlightEquals is symmetric, so the swapped argument order does not change the
            // outcome.
            if (providerFlight != null && localFlight != null && !deviceFlightEquals(localFlight, providerFlight)) {
                updated.add(providerFlight)
            }
        }

        // The counts logged here are the sizes of the three lists passed on to
        // executeDiffOperations.
        DmpLog.debug(TAG,"Diff result: add=${added.size}, remove=${removed.size}, update=${updated.size}")
        return FlightDiff(added, removed, updated)
    }

    /**
     * Executes deletion, addition and update operations based on the computed diff.
     * Returns overall success.
     */
    private fun executeDiffOperations(diff: FlightDiff): Boolean {
        // Only ever cleared, never reset, and nothing returns early. All removes, adds and updates
        // are attempted even after a failure, and the result is true only if every step succeeded.
        var overallSuccess = true
        // Fetched before any deletion. If the factory returns another collector type, the
        // IllegalStateException escapes to handleFlightChange's runCatching, and the transaction
        // is then not marked successful.
        val dataCollector = getDataCollectorOrFail()

        // Remove
        for (info in diff.toRemove) {
            // Removals run before adds and updates, one tripId at a time.
            val success = deleteByTripId(info.tripId)
            if (!success) {
                overallSuccess = false
                DmpLog.report(TAG,"Delete failed: tripId=${info.tripId}")
            }
        }

        // Add & Update (reuse similar data collection logic)
        fun processBatches(
            list: List<DeviceFlightInfo>,
            opName: String,
            action: (IndexWriter, List<DataRecord>) -> Boolean
        ): Boolean {
            // Each tripId is handled on its own. The written records are collected again through
            // the data collector by tripId, not built from the DeviceFlightInfo taken from the
            // provider.
            var batchSuccess = true
            for (info in list) {
                // Wrapping each tripId in runCatching means an exception fails only that flight,
                // and the loop moves on to the next.
                val result = runCatching {
                    val dataSet = dataCollector.collectFlightDataByTripId(info.tripId)
                    // Every collected key is marked new for both the add and the update paths
                    // before the records are handed to the writer.
                    dataSet.markAllNew(dataSet.getKeyArray())
                    val records = dataSet.getRecords()
                    // A tripId that yields no records counts as a failure (false), not as a
                    // harmless no-op.
                    if (!records.isNullOrEmpty()) {
                        // The inherited preprocessing hook runs on the records before any write.
                        preHandleDataRecords(records)
                        // A new IndexWriter is made per tripId. The action's Boolean result is
                        // this flight's outcome, and false is reported with the operation name.
                        action(IndexWriter(mResourceId), records).also { flag ->
                            if (!flag) DmpLog.report(TAG,"$opName failed at db layer: tripId=${info.tripId}")
                        }
                    } else {
                        DmpLog.report(TAG,"$opName skipped (empty data): tripId=${info.tripId}")
                        false
                    }
                }.onFailure { e ->
                    DmpLog.errorWithThrowable(TAG,"$opName error: tripId=${info.tripId}", e)
                }
                // An exception (failed result) and a false result both clear batchSuccess.
                if (!result.getOrDefault(false)) batchSuccess = false
            }
            return batchSuccess
        }

        // Adds run before updates. An empty list skips its batch and leaves the overall result
        // unchanged.
        if (diff.toAdd.isNotEmpty()) {
            if (!processBatches(diff.toAdd, "Add") { writer, records -> writer.addRecords(records, false, false) }) {
                overallSuccess = false
            }
        }
        if (diff.toUpdate.isNotEmpty()) {
            if (!processBatches(diff.toUpdate, "Update") { writer, records -> writer.updateRecords(records, false, false) }) {
                overallSuccess = false
            }
        }
        return overallSuccess
    }

    /**
     * Rebuilds the whole flight index (clear + add).
     */
    private fun executeFullRebuild(): Boolean {
        // The index is cleared first. If that fails, nothing is collected and the status is left
        // for the caller to set; doInitWork sets it to 1.
        if (!IndexWriter.clearIndex(mResourceId)) {
            DmpLog.error(TAG,"Index clear failed")
            return false
        }

        val dataCollector = getDataCollectorOrFail()
        // All flight data is collected in one call, and every key is marked new before it is
        // added.
        val dataSet = dataCollector.collectAllFlightData()
        dataSet.markAllNew(dataSet.getKeyArray())
        // processAddRecords returns true for a null or empty record list, so a rebuild with
        // nothing to add still succeeds.
        if (!processAddRecords(dataSet.getRecords())) {
            DmpLog.error(TAG,"Add records failed")
            return false
        } else {
            // The keyword total and the init progress are both set from the size of the collected
            // data set.
            IndexProgressHelper.setKeywordTotalCount(mResource, dataSet.size())
            IndexProgressHelper.updateInitProgress(mResource, dataSet.size(), true)
        }

        // 0 marks the index as initialized
        IndexStatusManager.getInstance().setStatus(mResource, 0)
        // Reached only after the clear, the add and the status update have all succeeded.
        return true
    }

    /**
     * Returns the local metadata, rebuilding the whole index first when none is found.
     */
    private fun fetchOrRebuildLocalMeta(): List<DeviceFlightInfo>? {
        // A non-empty local list is returned as is. Null or empty triggers a full rebuild followed
        // by one more read, which can itself return an empty list. The method returns null only
        // when the rebuild fails.
        val localList = getLocalMetaInfosSafely()
        DmpLog.debug(TAG, "localList=$localList")
        if (!localList.isNullOrEmpty()) {
            return localList
        }
        DmpLog.debug(TAG, "MetaInfo is null or empty, fallback to doInitWork()")
        // executeFullRebuild runs here without opening a transaction itself. The caller decides
        // the transaction scope.
        if (executeFullRebuild()) {
            return getLocalMetaInfosSafely()
        }
        DmpLog.error(TAG, "executeFullRebuild failed")
        return null
    }

    /**
     * Gets the internal DeviceFlightDataCollector or throws if incompatible.
     */
    private fun getDataCollectorOrFail(): DeviceFlightDataCollector {
        // The factory is keyed by mResource, while the index and database calls in this class use
        // mResourceId.
        val dataCollector = DataCollectorFactory.getDataCollector(mResource)
        // The type check also smart-casts the result. The exception message names the class the
        // factory actually returned.
        if (dataCollector !is DeviceFlightDataCollector) {
            throw IllegalStateException("Expected DeviceFlightDataCollector but got ${dataCollector::class.java.simpleName}")
        }
        return dataCollector
    }

    /**
     * 仅(*Com)用于 附加过滤时的查询字段
     */
    private fun getFlightFilteredColumns(): Array<String> {
        // The store field configs for mResourceId decide which columns exist and the order in
        // which they are queried.
        val storeFieldConfigs =
            ConfigManager.getInstance().getIndexConfig(mResourceId).getStoreFieldConfigs()
        // Collects the SerializedName values declared on DeviceFlightInfo's fields. If no field
        // carries that annotation, it falls back to the raw Java field names.
        val extractedFields = DeviceFlightInfo::class.java.declaredFields
            .mapNotNull { field ->
                field.getAnnotation(SerializedName::class.java)?.value
            }
            .toSet().takeIf { it.isNotEmpty() }
             ?: DeviceFlightInfo::class.java.declaredFields.map { field ->
                field.name
            }.toSet()
        // Each config field is mapped to its column name and kept only if the model has a matching
        // field. Example: configs identification, flightNumber, foo with model fields tripId and
        // flightNumber give [identification, flightNumberCom], and foo is dropped.
        val mappedFields = storeFieldConfigs.map { field->
            if (field.mFieldName == INDEX_IDENTIFICATION) {
                field.mFieldName
            } else {
                // Non-identification fields are stored with the common suffix
                field.mFieldName + SUFFIX_COMMON
            }
        }.filter { field ->
            if (field == INDEX_IDENTIFICATION) {
                // The identification column is kept only when the model has a tripId field, which
                // holds its value.
                extractedFields.contains("tripId")
            } else {
                // removeSuffix strips only one trailing "Com", giving back the base name to look
                // up among the model's fields.
                extractedFields.contains(field.removeSuffix(SUFFIX_COMMON))
            }
        }
        // The returned order follows the store field config order.
        return mappedFields.toTypedArray()
    }

    /**
     * Reads a mapped column as Int, throwing when it is missing, NULL or not convertible.
     */
    private fun getIntOrThrowMapped(cursor: Cursor, base: String): Int {
        // Every base name except identification is read from its suffixed column. If the column is
        // missing, getColumnIndexOrThrow throws IllegalArgumentException.
        val mappedName = if (base == INDEX_IDENTIFICATION) {
            INDEX_IDENTIFICATION
        } else {
            "${base}${SUFFIX_COMMON}"
        }
        val columnIndex = cursor.getColumnIndexOrThrow(mappedName)
        // A NULL cell is rejected. The exception travels up through readFlightInfoFromCursor and
        // makes getLocalMetaInfosSafely return null for the whole list.
        if (cursor.isNull(columnIndex)) {
            throw IllegalStateException("Column '$mappedName' is NULL but mapped to non-null Int field")
        }
        // INTEGER is read directly. FLOAT is truncated toward zero, so 3.9 gives 3. STRING must
        // parse as a whole number: "12" gives 12, while "12.0" throws. Any other type throws.
        return when (cursor.getType(columnIndex)) {
            Cursor.FIELD_TYPE_INTEGER -> cursor.getInt(columnIndex)
            Cursor.FIELD_TYPE_FLOAT   -> cursor.getDouble(columnIndex).toInt() // float → int
            Cursor.FIELD_TYPE_STRING  -> cursor.getString(columnIndex)?.toIntOrNull()
                ?: throw IllegalStateException("Column '$mappedName' String not Int") // String → int
            else -> throw IllegalStateException("Column '$mappedName' unexpected type for Int")
        }
    }

    /**
     * Retrieves all local metadata entries from the index database.
     * @return list of [DeviceFlightInfo] built from database records, no database = null,
     * no record = emptyList().
     */
    private fun getLocalMetaInfosSafely(): List<DeviceFlightInfo>? {
        // There are three outcomes: null if the cursor is null or any exception occurs, an empty
        // list if there are no rows, and otherwise one DeviceFlightInfo per row.
        return runCatching {
            val metaInfoCursor = getMetaInfoCursorForFlight() ?: run {
                DmpLog.report(TAG,"MetaInfo cursor is null, database or table may not exist")
                return@runCatching null
            }
            // getFlightFilteredColumns runs again here just for logging, which repeats the config
            // lookup and the reflection.
            DmpLog.debug(TAG,"Cursor columns: ${getFlightFilteredColumns().contentToString()}")
            DmpLog.debug(TAG,"Cursor count: ${metaInfoCursor.count}")
            val deviceFlightList = mutableListOf<DeviceFlightInfo>()
            // moveToFirst returns false when there are zero rows. The cursor is closed before the
            // empty list is returned.
            if (!metaInfoCursor.moveToFirst()) {
                DmpLog.report(TAG,"MetaInfo cursor is empty, no local data found")
                metaInfoCursor.close()
                return@runCatching emptyList()
            }
            // The finally block closes the cursor even when a row fails to parse. One bad row
            // makes the whole read return null, because the exception is caught outside.
            try {
                do {
                    val deviceFlightInfo = readFlightInfoFromCursor(metaInfoCursor)
                    deviceFlightList.add(deviceFlightInfo)
                } while (metaInfoCursor.moveToNext())
            } finally {
                metaInfoCursor.close()
            }
            deviceFlightList
        }.onFailure { e ->
            DmpLog.errorWithThrowable(TAG,"Illegal state while getting local meta infos",e)
        }.getOrNull()
    }

    /**
     * Retrieves local trip ids from the index database.
     * @return set of trip ids built from database records, no database = null,
     * no record = emptySet().
     */
    private fun getLocalTripIdsSafely(): Set<String>? {
        // Same three-way contract as getLocalMetaInfosSafely: null if the query fails, an empty
        // set if there are no rows, and otherwise the ids.
        return runCatching {
            val metaInfoCursor = getMetaInfoCursorForTripIds() ?: run {
                DmpLog.report(TAG,"MetaInfo cursor is null, database or table may not exist")
                return@runCatching null
            }
            val tripIdSet = mutableSetOf<String>()
            // With no rows, the cursor is closed and an empty set is returned, so every provider
            // flight becomes an add in the diff.
            if (!metaInfoCursor.moveToFirst()) {
                DmpLog.debug(TAG,"MetaInfo cursor is empty, no local data found")
                metaInfoCursor.close()
                return@runCatching emptySet()
            }
            // Null or blank ids are skipped, and duplicates collapse into the set.
            do {
                val tripId =
                    metaInfoCursor.getStringSafely(INDEX_IDENTIFICATION)
                if (!tripId.isNullOrBlank()) {
                    tripIdSet.add(tripId)
                }
            } while (metaInfoCursor.moveToNext())
            metaInfoCursor.close()
            tripIdSet
        }.onFailure { e ->
            DmpLog.errorWithThrowable(TAG,"Illegal state while getting local trip ids",e)
        }.getOrNull()
    }

    /**
     * Builds a read method of Long, only for Com and throw exceptions when unmatched
     */
    private fun getLongOrThrowMapped(cursor: Cursor, base: String): Long {
        // Same column mapping and NULL rule as getIntOrThrowMapped. FLOAT is truncated, and STRING
        // must parse as a Long, so "1700" gives 1700 while "17.5" throws.
        val mappedName = if (base == INDEX_IDENTIFICATION) {
            INDEX_IDENTIFICATION
        } else {
            "${base}${SUFFIX_COMMON}"
        }
        val columnIndex = cursor.getColumnIndexOrThrow(mappedName)
        if (cursor.isNull(columnIndex)) {
            throw IllegalStateException("Column '$mappedName' is NULL but mapped to non-null Long field")
        }
        return when (cursor.getType(columnIndex)) {
            Cursor.FIELD_TYPE_INTEGER -> cursor.getLong(columnIndex)
            Cursor.FIELD_TYPE_FLOAT   -> cursor.getDouble(columnIndex).toLong() // float → long
            Cursor.FIELD_TYPE_STRING  -> cursor.getString(columnIndex)?.toLongOrNull()
                ?: throw IllegalStateException("Column '$mappedName' String not Long") // String → long
            else -> throw IllegalStateException("Column '$mappedName' unexpected type for Long")
        }
    }

    /**
     * Queries the valid metainfo rows with the filtered flight columns.
     */
    private fun getMetaInfoCursorForFlight(): Cursor? {
        // Only rows whose valid column equals "1" are returned. The value is passed as a bound
        // argument to the "?" placeholder.
        val whereArgs = arrayOf("1")
        val columns: Array<String> = getFlightFilteredColumns()
        val wherePart = "valid=?"
        DmpLog.debug(TAG,"flight columns: ${columns.contentToString()}")
        // The query goes to the "metainfo" table of this resource and selects only the filtered
        // flight columns.
        return MetaInfoTableAdapter.queryTable(
            mResourceId,
            "metainfo",
            columns,
            wherePart,
            whereArgs,
            null
        )
    }

    /**
     * Queries the identification column of the valid metainfo rows.
     */
    private fun getMetaInfoCursorForTripIds(): Cursor? {
        // Same validity filter, but only the identification column is requested. The diff needs
        // nothing more.
        val wherePart = "valid=?"
        val whereArgs = arrayOf("1")
        val columnNames = arrayOf(INDEX_IDENTIFICATION)
        DmpLog.debug(TAG,"tripId columns: ${columnNames.contentToString()}")
        return MetaInfoTableAdapter.queryTable(
            mResourceId,
            "metainfo",
            columnNames,
            wherePart,
            whereArgs,
            null
        )
    }

    /**
     * Queries the content provider for the latest flight information.
     * @return list of [DeviceFlightInfo] from provider, or null on exception
     */
    private fun getProviderFullFlightInfos(): List<DeviceFlightInfo>? {
        // The context comes from ContextUtils, not from the worker's own context. Any exception is
        // logged and becomes null, which syncWithProvider treats as a failed run.
        return runCatching {
            val context = ContextUtils.getContext()
            DeviceTripDataProvider.queryFlights(context)
        }.onFailure { e ->
            DmpLog.errorWithThrowable(TAG,"getProviderFullFlightInfos error",e)
        }.getOrNull()
    }

    /**
     * Builds a read method of String, only for Com and throw exceptions when unmatched
     */
    private fun getStringOrThrowMapped(cursor: Cursor, base: String): String {
        // Identification stays unsuffixed and every other name gets the suffix. A missing column
        // or a NULL cell throws, so this field is required.
        val mappedName = if (base == INDEX_IDENTIFICATION) {
            INDEX_IDENTIFICATION
        } else {
            "${base}${SUFFIX_COMMON}"
        }
        val columnIndex = cursor.getColumnIndexOrThrow(mappedName)
        if (cursor.isNull(columnIndex)) {
            // The message names the mapped column, which makes the failing row's missing field
            // visible in the log.
            throw IllegalStateException("Column '$mappedName' is NULL but mapped to non-null String field")
        }
        return cursor.getString(columnIndex)
    }

    /**
     * Reads a String column value from the Cursor, returning null if the column doesn't exist or value is NULL.
     */
    private fun Cursor.getStringSafely(columnName: String): String? {
        // getColumnIndex returns -1 for an unknown column, which gives null. Any exception is
        // logged and also gives null.
        return runCatching {
            val index = getColumnIndex(columnName)
            if (index >= 0) getString(index) else null
        }.onFailure { e ->
            DmpLog.errorWithThrowable(TAG,"Missing column(Long): $columnName",e)
        }.getOrNull()
    }

    /**
     * Core change handler for flight provider data. Reads local metadata, queries
     * content provider, computes diff, and executes operations.
     * @return true if all operations succeeded
     */
    private fun handleFlightChange(): Boolean {
        // The transaction on mResourceId is begun before the local read, so the read and every
        // diff write run inside it.
        val databaseManager = DatabaseManager.getInstance()
        databaseManager.beginTransaction(mResourceId)

        val result = runCatching {
            // Only null, meaning the query failed, aborts here. An empty local list goes on to
            // sync. The return inside the inline runCatching leaves the method directly and skips
            // the later endTransaction, so the transaction is ended here.
            val localList = getLocalMetaInfosSafely() ?: run {
                DmpLog.error(TAG,"fetchOrRebuildLocalMeta failed, ending transaction")
                databaseManager.endTransaction(mResourceId)
                return false
            }
            val success = syncWithProvider(localList)
            // The transaction is marked successful only when every diff operation succeeded.
            // Otherwise it is ended without that mark.
            if (success) databaseManager.markTransactionSuccessful(mResourceId)
            success
        }.onFailure { e ->
            DmpLog.errorWithThrowable(TAG,"change handling failed",e)
        }
        // An exception thrown during the sync becomes false here.
        val success =  result.getOrDefault(false)
        // On every path except the early return above, the transaction is ended exactly once here.
        databaseManager.endTransaction(mResourceId)
        return success
    }

    /**
     * Obtains the column index for the given column name (shortcut).
     */
    private fun Cursor.idx(name: String): Int = getColumnIndex(name)

    /**
     * Adds the given records to the index if the list is not empty.
     * @return true if all records were added successfully or the list was empty
     */
    private fun processAddRecords(addedRecords: List<DataRecord>?): Boolean {
        // A null or empty list returns true without creating a writer. The same two false flags
        // are passed as in the diff's add path.
        return if (!addedRecords.isNullOrEmpty()) {
            val indexWriter = IndexWriter(mResourceId)
            indexWriter.addRecords(addedRecords, false, false)
        } else {
            true
        }
    }

    /**
     * Flexible double-type reading: accepts DOUBLE/LONG/STRING(numeric)/float
     */
    private fun Cursor.readDoubleFlexible(column: String): Double? {
        // A missing column or NULL cell gives null. INTEGER is widened and a numeric STRING is
        // parsed, so "31.2" gives 31.2. An unparsable string or any other type gives null.
        val columnIndex = idx(column)
        if (columnIndex < 0 || isNull(columnIndex)) return null
        return runCatching {
            when (getType(columnIndex)) {
                android.database.Cursor.FIELD_TYPE_FLOAT   -> getDouble(columnIndex)
                android.database.Cursor.FIELD_TYPE_INTEGER -> getLong(columnIndex).toDouble()
                android.database.Cursor.FIELD_TYPE_STRING  -> getString(columnIndex)?.toDoubleOrNull()
                else -> null
            }
        }.getOrNull()
    }

    /**
     * Constructs a [DeviceFlightInfo] from the current Cursor position. Handles both
     * mandatory (exception-throwing) and optional (null-safe) field reads.
     * @return populated [DeviceFlightInfo]
     */
    private fun readFlightInfoFromCursor(metaInfoCursor: Cursor): DeviceFlightInfo {
        // Same name mapping as the OrThrowMapped helpers, used for the nullable readers that take
        // a full column name.
        val commonColumnName = { field: String -> if (field == INDEX_IDENTIFICATION) {
            INDEX_IDENTIFICATION
        } else {
            "${field}${SUFFIX_COMMON}"
        } }
        // The arguments are positional, so their order must match DeviceFlightInfo's primary
        // constructor. Required fields (identification, the two Int fields, flight number and
        // date, status, the four timestamps and both airport names) throw when absent. All other
        // fields become null.
        return DeviceFlightInfo(
            getStringOrThrowMapped(metaInfoCursor, INDEX_IDENTIFICATION),
            getIntOrThrowMapped(metaInfoCursor, SOURCE_CODE),
            getIntOrThrowMapped(metaInfoCursor, "scheduleStatus"),
            metaInfoCursor.readLongFlexible(commonColumnName("orderTimestamp")),

            getStringOrThrowMapped(metaInfoCursor, "flightNumber"),
            getStringOrThrowMapped(metaInfoCursor, "flightDate"),

            metaInfoCursor.readStringSafe(commonColumnName("airlineName")),
            getStringOrThrowMapped(metaInfoCursor, "flightStatus"),
            getLongOrThrowMapped(metaInfoCursor, "planDepartureTimestamp"),
            getLongOrThrowMapped(metaInfoCursor, "realDepartureTimestamp"),

            metaInfoCursor.readStringSafe(commonColumnName("departureTimeZone")),
            metaInfoCursor.readStringSafe(commonColumnName("departureCountry")),
            metaInfoCursor.readStringSafe(commonColumnName("departureCountryCode")),
            metaInfoCursor.readStringSafe(commonColumnName("departureProvince")),
            metaInfoCursor.readStringSafe(commonColumnName("departureCity")),
            getStringOrThrowMapped(metaInfoCursor, "departureAirportName"),
            metaInfoCursor.readStringSafe(commonColumnName("departureAirportCode")),
            metaInfoCursor.readStringSafe(commonColumnName("departureAirportTerminal")),
            metaInfoCursor.readDoubleFlexible(commonColumnName("departureAirportLongitude")),
            metaInfoCursor.readDoubleFlexible(commonColumnName("departureAirportLatitude")),

            getLongOrThrowMapped(metaInfoCursor, "planArrivalTimestamp"),
            getLongOrThrowMapped(metaInfoCursor, "realArrivalTimestamp"),
            metaInfoCursor.readStringSafe(commonColumnName("arrivalTimeZone")),
            metaInfoCursor.readStringSafe(commonColumnName("arrivalCountry")),
            metaInfoCursor.readStringSafe(commonColumnName("arrivalCountryCode")),
            metaInfoCursor.readStringSafe(commonColumnName("arrivalProvince")),
            metaInfoCursor.readStringSafe(commonColumnName("arrivalCity")),
            getStringOrThrowMapped(metaInfoCursor, "arrivalAirportName"),
            metaInfoCursor.readStringSafe(commonColumnName("arrivalAirportCode")),
            metaInfoCursor.readStringSafe(commonColumnName("arrivalAirportTerminal")),
            metaInfoCursor.readDoubleFlexible(commonColumnName("arrivalAirportLongitude")),
            metaInfoCursor.readDoubleFlexible(commonColumnName("arrivalAirportLatitude")),

            metaInfoCursor.readStringSafe(commonColumnName("checkInCounter")),
            metaInfoCursor.readStringSafe(commonColumnName("boardingGate")),
            metaInfoCursor.readStringSafe(commonColumnName("carousel")),
            metaInfoCursor.readStringSafe(commonColumnName("supportCheckIn")),
            metaInfoCursor.readStringSafe(commonColumnName("supportBoardingPass")),
            metaInfoCursor.readStringSafe(commonColumnName("checkInStatus")),
            metaInfoCursor.readStringSafe(commonColumnName("boardingStatus")),
            metaInfoCursor.readStringSafe(commonColumnName("userCheckInStatus")),
            metaInfoCursor.readStringSafe(commonColumnName("userBoardingStatus")),
            metaInfoCursor.readStringSafe(commonColumnName("seatNumber")),
            metaInfoCursor.readStringSafe(commonColumnName("securityCheck")),
            metaInfoCursor.readStringSafe(commonColumnName("isBag")),
        )
    }

    /**
     * Reads an optional column as Int, returning null on failure or missing column.
     */
    private fun Cursor.readIntSafe(column: String): Int? {
        // A missing column or NULL cell gives null. FLOAT is truncated, and a STRING that is not
        // an integer gives null instead of throwing.
        val columnIndex = idx(column)
        if (columnIndex < 0 || isNull(columnIndex)) return null
        return runCatching {
            when (getType(columnIndex)) {
                android.database.Cursor.FIELD_TYPE_INTEGER -> getInt(columnIndex)
                android.database.Cursor.FIELD_TYPE_FLOAT   -> getDouble(columnIndex).toInt() // float → int
                android.database.Cursor.FIELD_TYPE_STRING  -> getString(columnIndex)?.toIntOrNull() // String → int
                else -> null
            }
        }.getOrNull()
    }

    /**
     * Flexible long-type reading: accepts LONG/INTEGER/FLOAT/STRING(numeric)
     */
    private fun Cursor.readLongFlexible(column: String): Long? {
        // Unlike the other nullable readers, a missing column is logged at debug level before null
        // is returned.
        val columnIndex = idx(column)
        if (columnIndex < 0) {
            DmpLog.debug(TAG,"Column '$column' not found")
            return null
        }
        if (isNull(columnIndex)) return null

        // INTEGER is read directly and FLOAT is truncated, so 17.9 gives 17. "1700" parses, while
        // "17.5" gives null. Any failure is logged and gives null.
        return runCatching {
            when (getType(columnIndex)) {
                Cursor.FIELD_TYPE_INTEGER -> getLong(columnIndex)
                Cursor.FIELD_TYPE_FLOAT   -> getDouble(columnIndex).toLong() // float → long
                Cursor.FIELD_TYPE_STRING  -> getString(columnIndex)?.toLongOrNull() // String → long
                else -> null
            }
        }.onFailure { e ->
            DmpLog.debug(TAG, "Read long failed for '$column': ${e.message}")
        }.getOrNull()
    }

    /**
     * Safely reads an optional string column; returns null on NULL or type mismatch.
     */
    private fun Cursor.readStringSafe(column: String): String? {
        // A missing column or NULL cell gives null before any type check.
        val index = idx(column)
        if (index < 0 || isNull(index)) return null
        return runCatching {
            // 跳过不可读类型（如 BLOB），避免 crash
            when (getType(index)) {
                android.database.Cursor.FIELD_TYPE_NULL    -> null
                // Numbers are turned into text, so 5 gives "5" and 2.0 gives "2.0". That text is
                // what deviceFlightEquals later compares with the provider's values.
                android.database.Cursor.FIELD_TYPE_INTEGER -> getLong(index).toString()
                android.database.Cursor.FIELD_TYPE_FLOAT   -> getDouble(index).toString()
                // STRING or BLOB
                else -> getString(index)
            }
        }.getOrNull()
    }

    /**
     * Performs the core synchronization: compares provider and local data,
     * computes diff and executes operations.
     * @return true if sync completed without critical failure
     */
    private fun syncWithProvider(localList: List<DeviceFlightInfo>): Boolean {
        // handle change
        val providerList: List<DeviceFlightInfo>? = getProviderFullFlightInfos()
        // A null provider list stops the run with false before any index change. A non-null empty
        // list is still diffed, so every local flight becomes a removal.
        val diff = providerList?.let { diffDeviceFlightByTripId(localList, it) } ?: run {
            DmpLog.error(TAG,"Provider returned null data, skip change work")
            return false
        }

        // execution operations
        return executeDiffOperations(diff)
    }

    /**
     * 全量查询时进行处理（比对、增、删、改）
     */
    override fun doFullQueryWork(): Boolean {
        // Status 0 takes the incremental path. Any other value goes to doInitWork, which returns
        // true without work when the status is 3.
        val initStatus = IndexStatusManager.getInstance().getInitStatus(mResource)
        return if (initStatus == 0) {
            handleFlightChange()
        } else {
            DmpLog.info(TAG,"doFullQueryWork $mResource is not initialized, executing doInitWork()")
            doInitWork()
        }
    }

    /**
     * 初始化情况下会进行处理
     */
    override fun doInitWork(): Boolean {
        // Status 0: initialized, 3: initializing, 1: failed
        val initStatus = IndexStatusManager.getInstance().getInitStatus(mResource)
        // Status 0 or 3 returns true without rebuilding, so an index already built or marked as
        // being built is not cleared again.
        if (initStatus == 0 || initStatus == 3) {
            DmpLog.report(TAG,
                "flight data indexInitStatus is $initStatus, init return")
            return true
        }
        val databaseManager = DatabaseManager.getInstance()
        // One transaction covers both the clear and the re-add of the rebuild.
        databaseManager.beginTransaction(mResourceId)
        val result = runCatching {
            // Status 3 is set before the rebuild starts. executeFullRebuild sets status 0 itself
            // on success, and it is set again below.
            IndexStatusManager.getInstance().setStatus(mResource, 3)
            // On failure the status becomes 1. The return inside the inline runCatching leaves the
            // method and skips the later endTransaction, so the transaction is ended here.
            if (!executeFullRebuild()) {
                DmpLog.error(TAG,"executeFullRebuild failed")
                IndexStatusManager.getInstance().setStatus(mResource, 1)
                databaseManager.endTransaction(mResourceId)
                return false
            }
            DmpLog.debug(TAG,"executeFullRebuild succeeded")
            IndexStatusManager.getInstance().setStatus(mResource, 0)
            databaseManager.markTransactionSuccessful(mResourceId)
            true
        }.onFailure { e ->
            DmpLog.errorWithThrowable(TAG,"Illegal state of success 'false'",e)
            // An exception during the rebuild also sets status 1. The endTransaction below still
            // runs.
            IndexStatusManager.getInstance().setStatus(mResource, 1)
        }
        // A failed result becomes false, and the transaction is then ended without being marked
        // successful.
        val success = result.getOrDefault(false)
        databaseManager.endTransaction(mResourceId)
        DmpLog.debug(TAG,"doInitWork completed with success: $success")
        return success
    }

    /**
     * Executes flight change work. Routes to change logic if index is initialized,
     * otherwise triggers full initialization.
     * @return true if change work succeeded
     */
    override fun doOnChangeWork(): Boolean {
        // Null extras give a null uriStr, which never equals the flight URI, so such calls go to
        // the superclass.
        val uriStr = mExtras?.getString("uri")
        if (uriStr != FLIGHT_URI_STR) {
            return super.doOnChangeWork()
        }

        // For the flight URI, the routing is the same as in doFullQueryWork: the incremental diff
        // when the status is 0, otherwise the full init.
        val initStatus = IndexStatusManager.getInstance().getInitStatus(mResource)
        return if (initStatus == 0) {
            handleFlightChange()
        } else {
            DmpLog.info(TAG,"doOnChangeWork $mResource is not initialized, executing doInitWork()")
            doInitWork()
        }
    }
}
