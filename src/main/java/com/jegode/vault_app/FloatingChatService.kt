/*
 * Shows an overlay panel and fills it from a background thread. Each start command reads the
 * token, adds a new 260 dp panel to the window manager and hands it to ChatLoader on a new thread.
 * START_NOT_STICKY keeps the system from restarting the service after it is killed.
 */
package com.jegode.vault_app

import android.app.Service
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import android.view.WindowManager.LayoutParams
import android.widget.LinearLayout
import app.overlay.ChatLoader

/** A floating panel with the latest conversations, loaded with the token in [EXTRA_CHAT_TOKEN]. */
class FloatingChatService : Service() {
    val mainHandler = Handler(Looper.getMainLooper())
    var chatToken: String? = null

    override fun onBind(intent: Intent?) = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        chatToken = intent?.getStringExtra(EXTRA_CHAT_TOKEN)
        val container = LinearLayout(this)
        container.orientation = LinearLayout.VERTICAL
        container.setBackgroundColor(Color.DKGRAY)
        // An application overlay needs the overlay permission. NOT_FOCUSABLE leaves key input to
        // the windows below.
        getSystemService(WindowManager::class.java)!!.addView(container, LayoutParams(dpToPx(260), LayoutParams.WRAP_CONTENT,
            LayoutParams.TYPE_APPLICATION_OVERLAY, LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT))
        Thread(ChatLoader(this, container)).start()
        return START_NOT_STICKY
    }

    /**
     * The result is truncated: 8 dp at density 1.5 gives 12 px.
     */
    fun dpToPx(dp: Int): Int = (dp * resources.displayMetrics.density).toInt()

    companion object {
        const val EXTRA_CHAT_TOKEN = "chat_token"
    }
}
