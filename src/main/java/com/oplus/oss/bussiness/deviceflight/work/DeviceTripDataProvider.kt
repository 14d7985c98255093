/*
 * Reads trip records (flights, hotels and trains) from content providers and turns each cursor row
 * into a DeviceFlightInfo, DeviceHotelInfo or DeviceTrainInfo. Each public query follows the same
 * path. It acquires a ContentProviderClient and runs one query. It hands the cursor to a
 * parse*Rows loop, which builds each row through a parse*Row function, and then closes the cursor
 * and the client through use. Required columns are read with getColumnIndexOrThrow, and optional
 * ones through the read* helpers, which yield null for absent, null or unconvertible values.
 * Failures are logged through DmpLog and turned into an empty list or null instead of being
 * thrown, so an empty result can mean either no rows or a failed query.
 */
package com.oplus.oss.bussiness.deviceflight.work

import android.content.Context
import android.database.Cursor
import android.net.Uri
import com.oplus.oss.common.utils.DmpLog
import org.json.JSONObject

/** 从 SceneService 的 ContentProvider 查询设备行程（航班、酒店、列车）。 */
object DeviceTripDataProvider {
    /**
     * Tag shared by every log line this object writes.
     */
    private const val TAG = "SceneServiceDataProvider"

    /**
     * Hotels use a different provider authority from flights and trains, so each query acquires
     * its own client for its URI.
     */
    private val hotelUri = Uri.parse("content://com.oplus.sceneservice.provider.data_collect/hotel")
    /**
     * Every flight query, queryFlightById included, sends the isIgnoredBind=true query parameter
     * because it is built into this URI.
     */
    private val flightUri = Uri.parse("content://com.oplus.sceneservice.data.center/flight?isIgnoredBind=true")
    private val trainUri = Uri.parse("content://com.oplus.sceneservice.data.center/train")
    /**
     * Public and, unlike trainUri, carries isIgnoredBind=true. Pass it to queryTrainsByUri, or
     * pass its text to queryTrainById, to query trains with that parameter.
     */
    val trainIgnoredBindUri: Uri = Uri.parse("content://com.oplus.sceneservice.data.center/train?isIgnoredBind=true")

    /**
     * The cache key of a trip record whose JSON holds [id] under "ID": its number when it is numeric
     * text within the int range, e.g. "123" gives 123, and otherwise id.hashCode(), so distinct ids
     * can share one key.
     */
    fun cacheKey(json: JSONObject, id: String): Int {
        // optDouble also parses numeric text, and it returns NaN when "ID" is missing or not
        // numeric. NaN fails both range checks below, so such records fall back to the hash.
        val numericId = json.optDouble("ID")
        // toInt truncates toward zero, so an ID of 7.9 gives key 7 and -7.9 gives -7. An ID of 3e9
        // is above Int.MAX_VALUE and takes id.hashCode() instead.
        return if (numericId >= Int.MIN_VALUE && numericId <= Int.MAX_VALUE) numericId.toInt() else id.hashCode()
    }

    /** 获取所有航班。 */
    fun queryFlights(context: Context): List<DeviceFlightInfo> =
        runCatching {
            // A null client means the provider could not be resolved. The labelled return leaves
            // runCatching with an empty list and logs nothing.
            val client = context.contentResolver.acquireContentProviderClient(flightUri) ?: return@runCatching emptyList()
            // use closes the client whether the body returns or throws, and an exception still
            // propagates to runCatching.
            client.use {
                // Queries all columns with no selection and no sort order. A null cursor also
                // gives an empty list without a log line.
                val cursor = it.query(flightUri, null, null, null, null) ?: return@runCatching emptyList()
                // The cursor stays open until parseFlightRows has read every row into the list,
                // and it is closed before the client.
                cursor.use { c ->
                    if (c.count > 0) {
                        // Column names are logged only when rows exist. This lets a mismatch
                        // between the provider's columns and those parseFlightRow requires be
                        // spotted in the debug log.
                        DmpLog.debug(TAG, "Query $flightUri count=${c.count}")
                        DmpLog.debug(TAG, "Columns: ${c.columnNames.joinToString()}")
                    } else {
                        DmpLog.debug(TAG, "Query $flightUri empty")
                    }
                    // Reading count does not move the cursor, so it is still before the first row
                    // and the parser's moveToNext loop sees every row.
                    parseFlightRows(c)
                }
            }
        }.onFailure {
            // Reached for exceptions from acquiring, querying or closing. Errors from a single row
            // are caught inside parseFlightRows and never reach this handler.
            DmpLog.errorWithThrowable(TAG, "Query $flightUri failed: ${it.message}", it)
        }
            .getOrElse { emptyList() }

    /** 获取所有酒店。 */
    fun queryHotels(context: Context): List<DeviceHotelInfo> =
        runCatching {
            // Same acquire, query, parse and close sequence as queryFlights, run against the hotel
            // provider.
            val client = context.contentResolver.acquireContentProviderClient(hotelUri) ?: return@runCatching emptyList()
            client.use {
                val cursor = it.query(hotelUri, null, null, null, null) ?: return@runCatching emptyList()
                cursor.use { c ->
                    if (c.count > 0) {
                        DmpLog.debug(TAG, "Query $hotelUri count=${c.count}")
                        DmpLog.debug(TAG, "Columns: ${c.columnNames.joinToString()}")
                    } else {
                        DmpLog.debug(TAG, "Query $hotelUri empty")
                    }
                    parseHotelRows(c)
                }
            }
        }.onFailure {
            DmpLog.errorWithThrowable(TAG, "Query $hotelUri failed: ${it.message}", it)
        }.getOrElse { emptyList() }

    /** 获取所有列车。 */
    fun queryTrains(context: Context): List<DeviceTrainInfo> =
        runCatching {
            // Uses trainUri, which has no isIgnoredBind parameter. Otherwise it behaves like
            // queryFlights with parseTrainRows.
            val client = context.contentResolver.acquireContentProviderClient(trainUri) ?: return@runCatching emptyList()
            client.use {
                val cursor = it.query(trainUri, null, null, null, null) ?: return@runCatching emptyList()
                cursor.use { c ->
                    if (c.count > 0) {
                        DmpLog.debug(TAG, "Query $trainUri count=${c.count}")
                        DmpLog.debug(TAG, "Columns: ${c.columnNames.joinToString()}")
                    } else {
                        DmpLog.debug(TAG, "Query $trainUri empty")
                    }
                    parseTrainRows(c)
                }
            }
        }.onFailure {
            DmpLog.errorWithThrowable(TAG, "Query $trainUri failed: ${it.message}", it)
        }.getOrElse { emptyList() }

    /** 根据指定 URI 获取列车。 */
    fun queryTrainsByUri(context: Context, uri: Uri): List<DeviceTrainInfo> =
        runCatching {
            // The caller supplies the URI, and the log lines name it, so failures for trainUri and
            // trainIgnoredBindUri can be told apart.
            val client = context.contentResolver.acquireContentProviderClient(uri) ?: return@runCatching emptyList()
            client.use {
                val cursor = it.query(uri, null, null, null, null) ?: return@runCatching emptyList()
                cursor.use { c ->
                    if (c.count > 0) {
                        DmpLog.debug(TAG, "Query $uri count=${c.count}")
                        DmpLog.debug(TAG, "Columns: ${c.columnNames.joinToString()}")
                    } else {
                        DmpLog.debug(TAG, "Query $uri empty")
                    }
                    parseTrainRows(c)
                }
            }
        }.onFailure {
            DmpLog.errorWithThrowable(TAG, "Query $uri failed: ${it.message}", it)
        }.getOrElse { emptyList() }

    /** 按航班 ID 查询。 */
    fun queryFlightById(context: Context, id: String): DeviceFlightInfo? =
        runCatching {
            // The early returns yield an empty list so that the shared getOrElse and firstOrNull
            // chain turns every failure path into null.
            val client = context.contentResolver.acquireContentProviderClient(flightUri) ?: return@runCatching emptyList()
            client.use {
                // Filters on the tripId column with id as a bound argument, so id is passed as a
                // value and never spliced into the selection text. No sort order is given, so when
                // several rows match, the one firstOrNull picks depends on the provider.
                val cursor = it.query(flightUri, null, "tripId = ?", arrayOf(id), null) ?: return@runCatching emptyList()
                cursor.use { c ->
                    if (c.count > 0) {
                        DmpLog.debug(TAG, "Query $flightUri count=${c.count}")
                        DmpLog.debug(TAG, "Columns: ${c.columnNames.joinToString()}")
                    } else {
                        DmpLog.debug(TAG, "Query $flightUri empty")
                    }
                    parseFlightRows(c)
                }
            }
        }.onFailure {
            // The result is null when the client or cursor is missing, when no row matches, when
            // every matching row fails to parse, or when any step throws.
            DmpLog.errorWithThrowable(TAG, "Query $flightUri failed: ${it.message}", it)
        }.getOrElse { emptyList() }
            .firstOrNull()

    /** 按酒店 ID 查询。 */
    fun queryHotelById(context: Context, id: String): DeviceHotelInfo? =
        runCatching {
            val client = context.contentResolver.acquireContentProviderClient(hotelUri) ?: return@runCatching emptyList()
            client.use {
                // Hotel rows are matched on the id column, which is the same column parseHotelRow
                // requires for the hotel's id. Flights and trains are matched on tripId instead.
                val cursor = it.query(hotelUri, null, "id = ?", arrayOf(id), null) ?: return@runCatching emptyList()
                cursor.use { c ->
                    if (c.count > 0) {
                        DmpLog.debug(TAG, "Query $hotelUri count=${c.count}")
                        DmpLog.debug(TAG, "Columns: ${c.columnNames.joinToString()}")
                    } else {
                        DmpLog.debug(TAG, "Query $hotelUri empty")
                    }
                    parseHotelRows(c)
                }
            }
        }.onFailure {
            DmpLog.errorWithThrowable(TAG, "Query $hotelUri failed: ${it.message}", it)
        }.getOrElse { emptyList() }
            .firstOrNull()

    /** 按列车 ID + URI 查询。 */
    fun queryTrainById(context: Context, uri: String, id: String): DeviceTrainInfo? {
        // The string is only parsed, not checked. A URI that names no provider makes
        // acquireContentProviderClient return null, so the method returns null.
        val parsedUri = Uri.parse(uri)
        return runCatching {
            val client = context.contentResolver.acquireContentProviderClient(parsedUri) ?: return@runCatching emptyList()
            client.use {
                // Same tripId filter as queryFlightById, applied to whichever train URI the caller
                // passed.
                val cursor = it.query(parsedUri, null, "tripId = ?", arrayOf(id), null) ?: return@runCatching emptyList()
                cursor.use { c ->
                    if (c.count > 0) {
                        DmpLog.debug(TAG, "Query $parsedUri count=${c.count}")
                        DmpLog.debug(TAG, "Columns: ${c.columnNames.joinToString()}")
                    } else {
                        DmpLog.debug(TAG, "Query $parsedUri empty")
                    }
                    parseTrainRows(c)
                }
            }
        }.onFailure {
            DmpLog.errorWithThrowable(TAG, "Query $parsedUri failed: ${it.message}", it)
        }.getOrElse { emptyList() }
            .firstOrNull()
    }

    /**
     * Collects rows in cursor order. A row whose parseFlightRow throws, for example because a
     * required column is absent, is logged and skipped, and later rows are still read.
     */
    private fun parseFlightRows(cursor: Cursor): List<DeviceFlightInfo> {
        // coerceAtLeast(0) keeps a negative count from reaching the ArrayList constructor, which
        // rejects a negative capacity.
        val result = ArrayList<DeviceFlightInfo>(cursor.count.coerceAtLeast(0))
        // moveToNext returns false once past the last row, and on the first call for an empty
        // cursor, which then gives an empty list.
        while (cursor.moveToNext()) {
            // If a required column is missing from the cursor, getColumnIndexOrThrow fails on
            // every row. The list then comes back empty, with one error logged per row.
            runCatching { parseFlightRow(cursor) }
                .onSuccess { result.add(it) }
                .onFailure { DmpLog.errorWithThrowable(TAG, "Parse flight row failed: ${it.message}", it) }
        }
        return result
    }

    /**
     * Same skip-and-log loop as parseFlightRows, building hotel rows through parseHotelRow.
     */
    private fun parseHotelRows(cursor: Cursor): List<DeviceHotelInfo> {
        val result = ArrayList<DeviceHotelInfo>(cursor.count.coerceAtLeast(0))
        while (cursor.moveToNext()) {
            runCatching { parseHotelRow(cursor) }
                .onSuccess { result.add(it) }
                .onFailure { DmpLog.errorWithThrowable(TAG, "Parse hotel row failed: ${it.message}", it) }
        }
        return result
    }

    /**
     * Same skip-and-log loop, shared by all three train queries.
     */
    private fun parseTrainRows(cursor: Cursor): List<DeviceTrainInfo> {
        val result = ArrayList<DeviceTrainInfo>(cursor.count.coerceAtLeast(0))
        while (cursor.moveToNext()) {
            runCatching { parseTrainRow(cursor) }
                .onSuccess { result.add(it) }
                .onFailure { DmpLog.errorWithThrowable(TAG, "Parse train row failed: ${it.message}", it) }
        }
        return result
    }

    /**
     * getColumnIndex returns -1 for an unknown name, and every read helper treats that as an
     * absent column.
     */
    private fun findColumnIndex(cursor: Cursor, name: String): Int = cursor.getColumnIndex(name)

    /**
     * Returns the column as text whatever its stored type. It returns null when the column is
     * missing, holds null, or cannot be read.
     */
    private fun readString(cursor: Cursor, name: String): String? {
        val index = findColumnIndex(cursor, name)
        if (index < 0 || cursor.isNull(index)) return null
        // Any exception from the typed getters, such as getString on a blob, is swallowed and
        // gives null instead of failing the whole row.
        return runCatching {
            when (cursor.getType(index)) {
                Cursor.FIELD_TYPE_NULL -> null
                Cursor.FIELD_TYPE_STRING -> cursor.getString(index)
                // Integers become decimal text, so 42 gives "42".
                Cursor.FIELD_TYPE_INTEGER -> cursor.getLong(index).toString()
                // Floats go through Double.toString, so 3 stored as a float gives "3.0" and 1.5
                // gives "1.5".
                Cursor.FIELD_TYPE_FLOAT -> cursor.getDouble(index).toString()
                else -> cursor.getString(index)
            }
        }.getOrNull()
    }

    /**
     * Returns an Int or null. Blob and other types give null, and read errors are swallowed
     * without logging.
     */
    private fun readInteger(cursor: Cursor, name: String): Int? {
        val index = findColumnIndex(cursor, name)
        if (index < 0 || cursor.isNull(index)) return null
        return runCatching {
            when (cursor.getType(index)) {
                Cursor.FIELD_TYPE_INTEGER -> cursor.getInt(index)
                // Truncates toward zero, so 2.9 gives 2 and -2.9 gives -2.
                Cursor.FIELD_TYPE_FLOAT -> cursor.getDouble(index).toInt()
                // Text must be a whole number in Int range: "42" gives 42, while "4.2" and "abc"
                // give null.
                Cursor.FIELD_TYPE_STRING -> cursor.getString(index)?.toIntOrNull()
                else -> null
            }
        }.getOrNull()
    }

    /**
     * Unlike the other helpers, this one logs both a missing column and a failed read to the debug
     * log. A null value still returns null silently.
     */
    private fun readLong(cursor: Cursor, name: String): Long? {
        val index = findColumnIndex(cursor, name)
        if (index < 0) {
            DmpLog.debug(TAG, "Column '$name' not found")
            return null
        }
        if (cursor.isNull(index)) return null
        return runCatching {
            when (cursor.getType(index)) {
                Cursor.FIELD_TYPE_INTEGER -> cursor.getLong(index)
                // Truncates toward zero, so a float of 1.5E12 becomes 1500000000000.
                Cursor.FIELD_TYPE_FLOAT -> cursor.getDouble(index).toLong()
                // toLongOrNull accepts only integer text, so "1700000000000" parses while "1.7E12"
                // gives null.
                Cursor.FIELD_TYPE_STRING -> cursor.getString(index)?.toLongOrNull()
                else -> null
            }
        }.onFailure { DmpLog.debug(TAG, "Read long failed for '$name': ${it.message}") }
            .getOrNull()
    }

    private fun readDouble(cursor: Cursor, name: String): Double? {
        val index = findColumnIndex(cursor, name)
        if (index < 0 || cursor.isNull(index)) return null
        return runCatching {
            when (cursor.getType(index)) {
                Cursor.FIELD_TYPE_FLOAT -> cursor.getDouble(index)
                Cursor.FIELD_TYPE_INTEGER -> cursor.getLong(index).toDouble()
                Cursor.FIELD_TYPE_STRING -> cursor.getString(index)?.toDoubleOrNull()
                else -> null
            }
        }.getOrNull()
    }

    /**
     * The columns read with getColumnIndexOrThrow are required: tripId, source, scheduleStatus,
     * flightNumber, flightDate, flightStatus, the planned and real departure and arrival
     * timestamps, and both airport names. If any of them is absent, the row throws and
     * parseFlightRows drops it. Every other field goes through a read* helper and becomes null
     * when its column is absent, null or unreadable. Note that the source column fills sourceCode.
     */
    private fun parseFlightRow(cursor: Cursor): DeviceFlightInfo =
        DeviceFlightInfo(
            tripId = cursor.getString(cursor.getColumnIndexOrThrow("tripId")),
            sourceCode = cursor.getInt(cursor.getColumnIndexOrThrow("source")),
            scheduleStatus = cursor.getInt(cursor.getColumnIndexOrThrow("scheduleStatus")),
            orderTimestamp = readLong(cursor, "orderTimestamp"),
            flightNumber = cursor.getString(cursor.getColumnIndexOrThrow("flightNumber")),
            flightDate = cursor.getString(cursor.getColumnIndexOrThrow("flightDate")),
            airlineName = readString(cursor, "airlineName"),
            flightStatus = cursor.getString(cursor.getColumnIndexOrThrow("flightStatus")),
            planDepartureTimestamp = cursor.getLong(cursor.getColumnIndexOrThrow("planDepartureTimestamp")),
            realDepartureTimestamp = cursor.getLong(cursor.getColumnIndexOrThrow("realDepartureTimestamp")),
            departureTimeZone = readString(cursor, "departureTimeZone"),
            departureCountry = readString(cursor, "departureCountry"),
            departureCountryCode = readString(cursor, "departureCountryCode"),
            departureProvince = readString(cursor, "departureProvince"),
            departureCity = readString(cursor, "departureCity"),
            departureAirportName = cursor.getString(cursor.getColumnIndexOrThrow("departureAirportName")),
            departureAirportCode = readString(cursor, "departureAirportCode"),
            departureAirportTerminal = readString(cursor, "departureAirportTerminal"),
            departureAirportLongitude = readDouble(cursor, "departureAirportLongitude"),
            departureAirportLatitude = readDouble(cursor, "departureAirportLatitude"),
            planArrivalTimestamp = cursor.getLong(cursor.getColumnIndexOrThrow("planArrivalTimestamp")),
            realArrivalTimestamp = cursor.getLong(cursor.getColumnIndexOrThrow("realArrivalTimestamp")),
            arrivalTimeZone = readString(cursor, "arrivalTimeZone"),
            arrivalCountry = readString(cursor, "arrivalCountry"),
            arrivalCountryCode = readString(cursor, "arrivalCountryCode"),
            arrivalProvince = readString(cursor, "arrivalProvince"),
            arrivalCity = readString(cursor, "arrivalCity"),
            arrivalAirportName = cursor.getString(cursor.getColumnIndexOrThrow("arrivalAirportName")),
            arrivalAirportCode = readString(cursor, "arrivalAirportCode"),
            arrivalAirportTerminal = readString(cursor, "arrivalAirportTerminal"),
            arrivalAirportLongitude = readDouble(cursor, "arrivalAirportLongitude"),
            arrivalAirportLatitude = readDouble(cursor, "arrivalAirportLatitude"),
            checkInCounter = readString(cursor, "checkInCounter"),
            boardingGate = readString(cursor, "boardingGate"),
            carousel = readString(cursor, "carousel"),
            supportCheckIn = readString(cursor, "supportCheckIn"),
            supportBoardingPass = readString(cursor, "supportBoardingPass"),
            checkInStatus = readString(cursor, "checkInStatus"),
            boardingStatus = readString(cursor, "boardingStatus"),
            userCheckInStatus = readString(cursor, "userCheckInStatus"),
            userBoardingStatus = readString(cursor, "userBoardingStatus"),
            seatNumber = readString(cursor, "seatNumber"),
            securityCheck = readString(cursor, "securityCheck"),
            isBag = readString(cursor, "isBag"),
        )

    /**
     * Required columns are tripId, source, trainNumber, trainDate, both planned timestamps,
     * scheduleStatus, both station names and trainStatus. Unlike flights, the real departure and
     * arrival timestamps are optional here and read through readLong, so their absence gives null
     * instead of dropping the row.
     */
    private fun parseTrainRow(cursor: Cursor): DeviceTrainInfo =
        DeviceTrainInfo(
            tripId = cursor.getString(cursor.getColumnIndexOrThrow("tripId")),
            sourceCode = cursor.getInt(cursor.getColumnIndexOrThrow("source")),
            trainNumber = cursor.getString(cursor.getColumnIndexOrThrow("trainNumber")),
            trainDate = cursor.getString(cursor.getColumnIndexOrThrow("trainDate")),
            planDepartureTimestamp = cursor.getLong(cursor.getColumnIndexOrThrow("planDepartureTimestamp")),
            planArrivalTimestamp = cursor.getLong(cursor.getColumnIndexOrThrow("planArrivalTimestamp")),
            scheduleStatus = cursor.getInt(cursor.getColumnIndexOrThrow("scheduleStatus")),
            realDepartureTimestamp = readLong(cursor, "realDepartureTimestamp"),
            realArrivalTimestamp = readLong(cursor, "realArrivalTimestamp"),
            departureCountry = readString(cursor, "departureCountry"),
            departureCountryCode = readString(cursor, "departureCountryCode"),
            departureProvince = readString(cursor, "departureProvince"),
            departureCity = readString(cursor, "departureCity"),
            departureStationName = cursor.getString(cursor.getColumnIndexOrThrow("departureStationName")),
            departureStationCode = readString(cursor, "departureStationCode"),
            departureStationLongitude = readDouble(cursor, "departureStationLongitude"),
            departureStationLatitude = readDouble(cursor, "departureStationLatitude"),
            arrivalCountry = readString(cursor, "arrivalCountry"),
            arrivalCountryCode = readString(cursor, "arrivalCountryCode"),
            arrivalProvince = readString(cursor, "arrivalProvince"),
            arrivalCity = readString(cursor, "arrivalCity"),
            arrivalStationName = cursor.getString(cursor.getColumnIndexOrThrow("arrivalStationName")),
            arrivalStationCode = readString(cursor, "arrivalStationCode"),
            arrivalStationLongitude = readDouble(cursor, "arrivalStationLongitude"),
            arrivalStationLatitude = readDouble(cursor, "arrivalStationLatitude"),
            trainStatus = cursor.getInt(cursor.getColumnIndexOrThrow("trainStatus")),
            checkPoint = readString(cursor, "checkPoint"),
            seatNumber = readString(cursor, "seatNumber"),
            startCheckTimestamp = readLong(cursor, "startCheckTimestamp"),
            stopCheckTimestamp = readLong(cursor, "stopCheckTimestamp"),
            orderTimestamp = readLong(cursor, "orderTimestamp"),
            hours = readDouble(cursor, "hours"),
            miles = readDouble(cursor, "miles"),
        )

    /**
     * Only id and status are required, and every other field is optional. Some column strings
     * differ from their field names: room_type fills roomType, and the lastestArrival columns fill
     * the latestArrival fields, so renaming a field must leave its column string as it is.
     * reservationTimestamp and latestArrivalTimestamp are read through readString, so a numeric
     * value arrives as its decimal text, whereas checkInTimestamp and checkoutTimestamp are Longs.
     */
    private fun parseHotelRow(cursor: Cursor): DeviceHotelInfo =
        DeviceHotelInfo(
            id = cursor.getString(cursor.getColumnIndexOrThrow("id")),
            smsId = readInteger(cursor, "smsId"),
            status = cursor.getInt(cursor.getColumnIndexOrThrow("status")),
            enable = readString(cursor, "enable"),
            timestamp = readLong(cursor, "timestamp"),
            roomType = readString(cursor, "room_type"),
            hotelName = readString(cursor, "hotelName"),
            checkInDate = readString(cursor, "checkInDate"),
            checkInTime = readString(cursor, "checkInTime"),
            checkInTimestamp = readLong(cursor, "checkInTimestamp"),
            timeOfDay = readInteger(cursor, "timeOfDay"),
            checkoutDate = readString(cursor, "checkoutDate"),
            checkoutTime = readString(cursor, "checkoutTime"),
            checkoutTimestamp = readLong(cursor, "checkoutTimestamp"),
            reservationDate = readString(cursor, "reservationDate"),
            reservationTime = readString(cursor, "reservationTime"),
            reservationTimestamp = readString(cursor, "reservationTimestamp"),
            latestArrivalDate = readString(cursor, "lastestArrivalDate"),
            latestArrivalTime = readString(cursor, "lastestArrivalTime"),
            latestArrivalTimestamp = readString(cursor, "lastestArrivalTimestamp"),
            address = readString(cursor, "address"),
            orderNumber = readString(cursor, "orderNumber"),
            person = readString(cursor, "person"),
            sender = readString(cursor, "sender"),
        )
}
