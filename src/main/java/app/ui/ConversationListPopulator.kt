/*
 * Runs as a Runnable that rebuilds a list of conversation rows from a JSON array. Each run clears
 * the container first, so running it again replaces the rows instead of adding to them.
 */
package app.ui

import android.graphics.Color
import android.widget.LinearLayout
import android.widget.TextView
import com.jegode.vault_app.FloatingChatService
import org.json.JSONArray

/** Lists the conversations in the container, or says there are none. */
internal class ConversationListPopulator(
    private val container: LinearLayout,
    private val conversations: JSONArray,
    private val service: FloatingChatService,
    private val mode: Int
) : Runnable {
    override fun run() {
        container.removeAllViews()
        if (conversations.length() == 0) addRow("Sin conversaciones")
        for (i in 0 until conversations.length()) {
            val conversation = conversations.getJSONObject(i)
            // optString gives an empty string for a missing key, so a conversation without
            // last_message shows its title and an empty second line.
            addRow(conversation.optString("title") + "\n" + conversation.optString("last_message"))
        }
    }

    private fun addRow(text: String) {
        val tv = TextView(service)
        tv.setText(text)
        tv.setTextSize(13f)
        tv.setTextColor(Color.WHITE)
        val padding = service.dpToPx(8)
        tv.setPadding(padding, padding, padding, padding)
        container.addView(tv)
    }
}
