/*
 * Opens a calendar event in whichever calendar app is enabled. openCalendarEvent first finds the
 * event's calendar account through two content provider queries, picks a service-events URI for
 * one specific account and the plain events URI otherwise, then targets a package in a fixed order
 * of preference. For Google Calendar it asks canJumpToEvent first and shows a toast on the main
 * thread when the event cannot be opened. openCalendarEventFromResult maps a result map into the
 * bundle keys openCalendarEvent reads.
 */
package com.oplus.oss.route

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.core.os.bundleOf
import com.oplus.oss.common.utils.ContextUtils
import com.oplus.oss.common.utils.DmpLog
import com.oplus.oss.common.utils.PackageUtils

/**
 * Calendar event route.
 * Handles jump to calendar event detail pages with special handling for google/heytap accounts.
 */
internal object CalendarEventRoute : IRoute {
    fun openCalendarEvent(extras: Bundle) {
        var calendarAccountType: String? = null
        var calendarAccountName: String? = null

        // The account lookup runs only when com.coloros.calendar is enabled: the event row gives a
        // global calendar id, which then selects the calendar row holding account type and name; a
        // missing row at either step leaves both null.
        if (PackageUtils.isAppEnabled(ContextUtils.getContext(), "com.coloros.calendar")) {
            val projection = arrayOf("foreign_key_calendar_local_global_id")
            val selection = "_id = ?"

            try {
                ContextUtils.getContext().contentResolver.query(
                    Uri.parse("content://com.android.calendar/events/"),
                    projection,
                    selection,
                    arrayOf(extras.getString("uri")),
                    null
                )?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        val localGlobalId = cursor.getString(
                            cursor.getColumnIndexOrThrow("foreign_key_calendar_local_global_id")
                        )
                        ContextUtils.getContext().contentResolver.query(
                            Uri.parse("content://com.android.calendar/calendars/"),
                            arrayOf("account_type", "account_name"),
                            "calendar_local_global_id = ?",
                            arrayOf(localGlobalId),
                            null
                        )?.use { cursor2 ->
                            if (cursor2.moveToFirst()) {
                                calendarAccountType =
                                    cursor2.getString(cursor2.getColumnIndexOrThrow("account_type"))
                                calendarAccountName =
                                    cursor2.getString(cursor2.getColumnIndexOrThrow("account_name"))
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // On any query failure the account fields stay null, so the regular events URI is
                // chosen below.
                DmpLog.error("IRoute.CalendarEventRoute", "Error loading calendar data: ${e.message}")
            }
        }

        // Get event timestamps from extras, default to -1 if not provided
        val beginTime = extras.getLong("beginTime", -1)
        // Bundle.getLong also returns -1 when the key holds null, which happens when the result
        // map's time failed to parse.
        val endTime = extras.getLong("endTime", -1)

        // Choose content URI based on calendar type (service events vs regular events)
        var uri = "content://com.android.calendar/events/"
        // Both account values must match; a null from a skipped or failed lookup keeps the default
        // URI.
        if (calendarAccountName == "service@localhost" && calendarAccountType == "com.heytap") {
            uri = "content://com.coloros.calendar/serviceEvents/"
        }

        val intent = Intent(
            "android.intent.action.VIEW",
            Uri.parse(uri + extras.getString("uri"))
        )
            .putExtra("beginTime", beginTime)
            .putExtra("endTime", endTime)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        // The package order is com.coloros.calendar, then com.oplus.calendar, then Google
        // Calendar; with none enabled the intent goes out without a package.
        if (PackageUtils.isAppEnabled(ContextUtils.getContext(), "com.coloros.calendar")) {
            intent.setPackage("com.coloros.calendar")
        } else if (PackageUtils.isAppEnabled(ContextUtils.getContext(), "com.oplus.calendar")) {
            intent.setPackage("com.oplus.calendar")
        } else if (PackageUtils.isAppEnabled(ContextUtils.getContext(), "com.google.android.calendar")) {
            // Special case: Google Calendar may not allow jumping, so check first
            val googleIntent = Intent(Intent.ACTION_VIEW, Uri.parse(uri + extras.getString("uri")))
                .setPackage("com.google.android.calendar")
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            // The Google intent carries no begin or end time extras, unlike the intent above; a
            // null event id counts as not jumpable.
            if (extras.getString("uri")
                    ?.let { canJumpToEvent(it) } == true
            ) {
                routeInternal(googleIntent, extras)
            } else {
                // Posting to the main looper lets the toast show even when this runs on a
                // background thread.
                Handler(Looper.getMainLooper()).post {
                    showToast()
                }
            }
            // Returning here keeps the Google branch from also routing the unpackaged intent.
            return
        }
        routeInternal(intent, extras)
    }

    @SuppressLint("Range", "TooGenericExceptionCaught", "Recycle")
    fun canJumpToEvent(eventId: String): Boolean {
        try {
            val contentUri = Uri.parse("content://com.android.calendar/events/")
            val projection = arrayOf("original_id")
            val selection = "original_id = ?"
            val selectionArgs = arrayOf(eventId)

            ContextUtils.getContext().contentResolver.query(contentUri, projection, selection, selectionArgs, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    DmpLog.debug("IRoute.CalendarEventRoute", "$eventId is forbidden to jump, reason: modified ID")
                    return false
                }
            }

            val contentUri2 = Uri.parse("content://com.android.calendar/events/")
            val projection2 = arrayOf("_id")
            val selection2 = "_id = ?"
            val selectionArgs2 = arrayOf(eventId)

            ContextUtils.getContext().contentResolver.query(contentUri2, projection2, selection2, selectionArgs2, null)?.use { cursor2 ->
                if (cursor2.moveToFirst()) {
                    DmpLog.debug("IRoute.CalendarEventRoute", "$eventId is found in _id, is able to jump")
                    return true
                }
            }

            DmpLog.debug(
                "IRoute.CalendarEventRoute",
                "$eventId is forbidden to jump, reason: no exist ID"
            )
            return false
        } catch (e: Exception) {
            DmpLog.error("IRoute.CalendarEventRoute", "google calendar jump error: $e")
            return false
        }
    }

    /**
     * Show toast when the event cannot be opened in Google Calendar
     */
    private fun showToast() {
        Toast.makeText(
            ContextUtils.getContext(),
            detailsMessage,
            Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * A missing id becomes the string "null", and an unparsable time becomes null, which
     * openCalendarEvent reads back as -1; for example startTime "abc" yields beginTime -1.
     */
    fun openCalendarEventFromResult(result: Map<String, Any?>, isWindowingMode: Boolean) = openCalendarEvent(
        bundleOf(
            "uri" to result["id"].toString(), // 原生events表跳转时的uri为ID
            "beginTime" to result["startTime"].toString().toLongOrNull(),
            "endTime" to result["endTime"].toString().toLongOrNull(),
            "windowing_mode" to isWindowingMode
        )
    )
}
