/*
 * Either loads recent chat conversations or shows the message for a failed load, depending on
 * which constructor built the instance. The loading mode does blocking network I/O and never
 * touches views itself. Instead it posts a ConversationListPopulator, or an error-mode ChatLoader,
 * to the service's main handler, and that posted task fills the shared container.
 */
package app.overlay

import android.os.Handler
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.jegode.vault_app.FloatingChatService
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import app.ui.ConversationListPopulator
import org.json.JSONArray
import org.json.JSONObject

internal class ChatLoader : Runnable {
    private val mode: Int
    private val container: LinearLayout
    private val service: FloatingChatService

    /**
     * Mode 1: shows the loading error.
     */
    constructor(container: LinearLayout, service: FloatingChatService) {
        // Both constructors take the same two types in swapped order, and that order alone picks
        // the mode.
        mode = 1
        this.container = container
        this.service = service
    }

    /**
     * Mode 0: loads the latest conversations.
     */
    constructor(service: FloatingChatService, container: LinearLayout) {
        mode = 0
        this.container = container
        this.service = service
    }

    override fun run() {
        when (mode) {
            0 -> {
                val mainHandler: Handler = service.mainHandler
                var conn: HttpURLConnection? = null
                try {
                    // Requests at most five conversations, authorized with the service's chat
                    // token.
                    conn = URL(apiUrl() + "/chat/conversations?limit=5").openConnection() as HttpURLConnection
                    conn.connectTimeout = 8000
                    conn.readTimeout = 8000
                    conn.setRequestProperty("Authorization", "Bearer " + service.chatToken)
                    conn.setRequestProperty("Content-Type", "application/json")
                    val reader = BufferedReader(
                        InputStreamReader(conn.inputStream)
                    )
                    val data = reader.use { it.readText() }
                    val json = JSONObject(data)
                    // A response without a conversations array yields an empty list rather than an
                    // error.
                    val conversations = json.optJSONArray("conversations") ?: JSONArray()

                    mainHandler.post(ConversationListPopulator(container, conversations, service, 1))
                } catch (e: Exception) {
                    // Any failure posts the error-mode loader instead, including a non-OK status,
                    // which makes inputStream throw.
                    mainHandler.post(ChatLoader(container, service))
                } finally {
                    conn?.disconnect()
                }
            }

            else -> {
                // Clears whatever the container held before adding the message.
                container.removeAllViews()
                val tv = TextView(service)
                tv.setText("Error al cargar")
                tv.setTextSize(13f)
                tv.setTextColor(-1754827)
                tv.setGravity(Gravity.CENTER)
                // The 20 dp of vertical padding is converted to pixels through the service.
                tv.setPadding(0, service.dpToPx(20), 0, service.dpToPx(20))
                container.addView(tv)
            }
        }
    }
}
