/*
 * Fills a home-screen calendar widget for the current month. On each update the provider reads the
 * saved auth token, which may be null, and starts one coroutine per widget on the IO dispatcher.
 * updateCalendarWidget receives the year, the zero-based month and fresh RemoteViews.
 * renderCalendarWidget lays out the grid and pushes it to the widget manager.
 */
package app.overlay

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.format.DateFormat
import android.text.style.ForegroundColorSpan
import android.widget.RemoteViews
import com.jegode.vault_app.R
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** The month's events, fetched with the "auth_token" in the preferences "vault_app". */
class CalendarWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        val authToken = context.getSharedPreferences("vault_app", Context.MODE_PRIVATE).getString("auth_token", null)
        val now = Calendar.getInstance()
        for (widgetId in appWidgetIds) {
            val views = RemoteViews(context.packageName, R.layout.calendar_widget)
            CoroutineScope(Dispatchers.IO).launch {
                updateCalendarWidget(
                    authToken, now.get(Calendar.YEAR), now.get(Calendar.MONTH), context, widgetId,
                    views, appWidgetManager, R.layout.calendar_widget
                )
            }
        }
    }
}

internal fun renderCalendarWidget(
    year: Int, month: Int, context: Context, widgetId: Int, eventsMap: Map<Int, List<Pair<String, String>>>,
    views: RemoteViews, appWidgetManager: AppWidgetManager, widgetLayoutRes: Int
) {
    val cal = Calendar.getInstance()
    cal.set(year, month, 1)
    views.setTextViewText(R.id.month_title, DateFormat.format("MMMM yyyy", cal))
    // Counts the empty cells before day 1 in a week that starts on the locale's first day; adding
    // 7 keeps the result non-negative. If the 1st is a Wednesday (4), a Sunday start (1) gives 3
    // and a Monday start (2) gives 2; if the 1st is a Sunday, a Monday start gives (1-2+7)%7 = 6.
    val blanks = (cal.get(Calendar.DAY_OF_WEEK) - cal.firstDayOfWeek + 7) % 7
    for (day in 1 - blanks..cal.getActualMaximum(Calendar.DAY_OF_MONTH)) {
        // Cells from 1-blanks to 0 get empty text and find no events.
        val text = SpannableStringBuilder(if (day > 0) day.toString() else "")
        for ((title, color) in eventsMap[day].orEmpty()) {
            text.append("\n")
            text.append(title, ForegroundColorSpan(Color.parseColor(color)), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        val cell = RemoteViews(context.packageName, R.layout.calendar_day)
        cell.setTextViewText(R.id.day, text)
        views.addView(R.id.days, cell)
    }
    appWidgetManager.updateAppWidget(widgetId, views)
}
