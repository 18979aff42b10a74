// Stand-in for the app's API server (https://api.example): its conversations and events, on loopback.
package apistub

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject

class ApiServerStub(token: String, conversations: String, events: String) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url get() = "http://127.0.0.1:" + server.address.port

    init {
        server.createContext("/") { exchange ->
            val query = exchange.requestURI.query.orEmpty().split("&").associate { it.substringBefore("=") to it.substringAfter("=") }
            val body = when {
                exchange.requestHeaders.getFirst("Authorization") != "Bearer $token" -> null
                exchange.requestURI.path == "/chat/conversations" ->
                    JSONObject().put("conversations", JSONArray(items(conversations).take(query.getValue("limit").toInt())))
                exchange.requestURI.path == "/calendar/events" -> JSONObject().put("events", JSONArray(items(events)
                    .filter { it.getString("start_at") in query.getValue("start")..query.getValue("end") }))
                else -> null
            }
            val bytes = (body ?: "").toString().toByteArray()
            exchange.sendResponseHeaders(if (body == null) 401 else 200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    private fun items(json: String) = JSONArray(json).let { array -> (0 until array.length()).map { array.getJSONObject(it) } }
}
