/*
 * Fetches one month's calendar events and draws the calendar widget with them. When a token is
 * present, it asks the API for events between the month's first and last day and groups each
 * event's title and color by day of month. It then switches to the main dispatcher and passes the
 * map to renderCalendarWidget. A failure leaves the map partly or fully empty, but the widget is
 * still rendered.
 */
package app.overlay

import android.appwidget.AppWidgetManager
import android.content.Context
import android.widget.RemoteViews
import java.io.BufferedReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun updateCalendarWidget(
    authToken: String?,
    year: Int,
    month: Int,
    context: Context,
    widgetId: Int,
    views: RemoteViews,
    appWidgetManager: AppWidgetManager,
    widgetLayoutRes: Int
) {
    // Events of the month as (title, color), grouped by day of month
    val eventsMap = mutableMapOf<Int, MutableList<Pair<String, String>>>()
    // Without a token no request is made, and the month is rendered with no events.
    if (authToken != null) {
        try {
            val dateFormat = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault())
            val cal = java.util.Calendar.getInstance()
            
            // month is zero-based, as in Calendar. The start bound is day one of that month at
            // midnight, written with a literal Z suffix.
            cal.set(year, month, 1)
            val startStr = "${dateFormat.format(cal.time)}T00:00:00.000Z"
            
            // Day one of the next month minus one day gives the last day of this month. For month
            // 11, the lenient Calendar rolls month 12 over to January of the next year, so the end
            // bound becomes December 31.
            cal.set(year, month + 1, 1)
            cal.add(java.util.Calendar.DAY_OF_MONTH, -1)
            val endStr = "${dateFormat.format(cal.time)}T23:59:59.000Z"
            
            val urlStr = "${apiUrl()}/calendar/events?start=$startStr&end=$endStr"
            val conn = java.net.URL(urlStr).openConnection() as java.net.HttpURLConnection
            conn.setRequestProperty("Authorization", "Bearer $authToken")
            conn.connectTimeout = 8000
            conn.readTimeout = 8000
            // A response other than OK skips parsing, so the widget shows no events.
            if (conn.responseCode == java.net.HttpURLConnection.HTTP_OK) {
                val body = BufferedReader(conn.inputStream.reader()).use { it.readText() }
                val json = JSONObject(body)
                val eventsArr = json.optJSONArray("events")
                if (eventsArr != null) {
                    for (i in 0 until eventsArr.length()) {
                        val e = eventsArr.getJSONObject(i)
                        val startAt = e.optString("start_at", "")
                        val title = e.optString("title", "")
                        // An event without a color falls back to the default hex color.
                        val color = e.optString("color", "#3b82f6")
                        // Parse day
                        try {
                            val parser = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.getDefault())
                            // The Z and the fractional seconds are removed before parsing. A value
                            // ending in T09:30:00.000Z is therefore read as 09:30:00 in the
                            // default time zone.
                            val date = parser.parse(startAt.replace("Z", "").split(".")[0])
                            val eventCal = java.util.Calendar.getInstance()
                            eventCal.time = date
                            val eventDay = eventCal.get(java.util.Calendar.DAY_OF_MONTH)
                            // An event whose parsed start falls in another month is dropped. A
                            // start string that fails to parse skips only that one event.
                            if (eventCal.get(java.util.Calendar.MONTH) == month) {
                                eventsMap.getOrPut(eventDay) { mutableListOf() }.add(Pair(title, color))
                            }
                        } catch (ignored: Exception) {}
                    }
                }
            }
            conn.disconnect()
        } catch (ignored: Exception) {}
    }

    // Render the widget on the main thread
    withContext(Dispatchers.Main) {
        renderCalendarWidget(year, month, context, widgetId, eventsMap, views, appWidgetManager, widgetLayoutRes)
    }
}
