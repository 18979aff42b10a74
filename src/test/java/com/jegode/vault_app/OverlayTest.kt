/*
 * Runs the chat overlay and the calendar widget against a loopback ApiServerStub, reached through
 * the api.url property that apiUrl reads. Each helper starts a fresh server that accepts only the
 * token "secret" and then starts the real component. It then polls until background work has
 * filled the component's views and returns their texts.
 */
package com.jegode.vault_app

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Looper
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.*
import android.widget.TextView
import app.overlay.CalendarWidgetProvider
import apistub.ApiServerStub
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class OverlayTest {
    private val app = RuntimeEnvironment.getApplication()
    private val now = Calendar.getInstance()
    private val plainDays = (1..now.getActualMaximum(Calendar.DAY_OF_MONTH)).map { "$it" }

    private fun textsOnceFilled(group: () -> ViewGroup): List<CharSequence> {
        // This allows up to 400 rounds of 25 ms, about ten seconds. Idling the main looper runs
        // posted UI work, and the sleep lets the loading threads and the server make progress. The
        // group is fetched again each round because the view shown can change between rounds.
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            val views = group()
            if (views.childCount > 0) return (0 until views.childCount).map { (views.getChildAt(it) as TextView).text }
            Thread.sleep(25)
        }
        throw AssertionError("nothing shown")
    }

    private fun panel(conversations: String, token: String): String {
        val api = ApiServerStub("secret", conversations, "[]")
        System.setProperty("api.url", api.url)
        val intent = Intent(app, FloatingChatService::class.java).putExtra(FloatingChatService.EXTRA_CHAT_TOKEN, token)
        val service = Robolectric.buildService(FloatingChatService::class.java, intent).create().startCommand(0, 1).get()
        val windows = Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(WindowManager::class.java))
        // last() takes this start's panel, since each start adds its own window.
        return textsOnceFilled { windows.views.last() as ViewGroup }.joinToString("|")
    }

    private fun days(token: String?): List<CharSequence> {
        // This is the year and month of now in the yyyy-mm form of the start_at values, so A, B
        // and C fall in this month and X does not.
        val month = "%tY-%<tm".format(now)
        val api = ApiServerStub("secret", "[]", """[{"title": "A", "color": "#ff0000", "start_at": "$month-05T10:00:00Z"},
            {"title": "B", "start_at": "$month-12T20:00:00Z"}, {"title": "C", "start_at": "$month-12T22:00:00Z"},
            {"title": "X", "start_at": "2000-01-05T09:00:00Z"}]""")
        System.setProperty("api.url", api.url)
        // commit writes synchronously, so the token is stored before the provider reads it; a null
        // value removes the key.
        app.getSharedPreferences("vault_app", Context.MODE_PRIVATE).edit().putString("auth_token", token).commit()
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val id = widgets.createWidget(CalendarWidgetProvider::class.java, R.layout.calendar_widget)
        // Cells before day 1 hold empty text, and filtering them out puts day i at index i-1.
        return textsOnceFilled { widgets.getViewFor(id).findViewById(R.id.days)!! }.filter { it.isNotEmpty() }
    }

    @Test
    fun chatListsTheLatestConversations() {
        assertEquals("Ana\nHola|Luis\nAdiós", panel("""[{"title": "Ana", "last_message": "Hola"}, {"title": "Luis", "last_message": "Adiós"}]""", "secret"))
    }

    @Test
    fun chatShowsTheErrorOnARefusedTokenAndSaysSoWhenThereAreNoConversations() {
        assertEquals("Error al cargar", panel("""[{"title": "Ana"}]""", "wrong"))
        assertEquals("Sin conversaciones", panel("[]", "secret"))
    }

    @Test
    fun widgetShowsEachDayWithItsEventsInTheirColours() {
        val days = days("secret")
        // Index 4 is day 5 and index 11 is day 12. B and C, both on the 12th, share one cell in
        // the order they were listed.
        assertEquals(plainDays.toMutableList().apply { set(4, "5\nA"); set(11, "12\nB\nC") }, days.map { "$it" })
        assertEquals(Color.RED, (days[4] as Spanned).getSpans(0, 9, ForegroundColorSpan::class.java).single().foregroundColor)
    }

    @Test
    fun widgetShowsNoEventsWithoutATokenOrWhenItIsRefused() {
        assertEquals(plainDays, days(null).map { "$it" })
        assertEquals(plainDays, days("wrong").map { "$it" })
    }
}
