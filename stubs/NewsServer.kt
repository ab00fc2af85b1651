/*
 * A small working stand-in of the news.example web service for the tests and the example, on
 * 127.0.0.1: it answers from the data under stubs/news and from state it keeps in memory.
 */
package stubs

import android.content.Context
import com.android.volley.RequestQueue
import com.android.volley.toolbox.HurlStack
import com.android.volley.toolbox.Volley
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit

class NewsServer {

    private val root = File("stubs/news")
    private val gson = Gson()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val topics = JsonParser.parseString(File(root, "topics.json").readText()).asJsonArray
    // Registered push tokens and the topic ids each one is subscribed to.
    private val subscriptions = mutableMapOf<String, MutableSet<String>>()

    init {
        server.createContext("/") { exchange -> exchange.use { answer(it) } }
        server.start()
    }

    /** A Volley queue whose requests to https://news.example reach this server instead. */
    fun requestQueue(context: Context): RequestQueue =
        Volley.newRequestQueue(context, HurlStack { it.replace("https://news.example", "http://127.0.0.1:${server.address.port}") })

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { it.isNotEmpty() }.associate {
            it.substringBefore("=") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
        }
        val (status, body) = when (path.removePrefix("/tncms/webservice/v1/")) {
            // Profiles are stored as profile/<id>/<version>.json; no version asks for the newest.
            "app/profile" -> stored(File(root, "profile/${query["id"]}").listFiles().orEmpty()
                .sortedBy { it.nameWithoutExtension.toInt() }.lastOrNull { query["version"] in listOf(null, it.nameWithoutExtension) })
            "video/get_recent_markers" -> JsonParser.parseString(File(root, "markers.json").readText())
                .asJsonObject[query["authtoken"]]?.let { 200 to it.toString() } ?: (401 to "unknown authtoken")
            "weather/forecast" -> forecast(query)
            "app/notification" -> 200 to gson.toJson(notification(query))
            else -> stored(File(root, path).takeIf { it.isFile })
        }
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun stored(file: File?) = file?.let { 200 to it.readText() } ?: (404 to "not found")

    private fun forecast(query: Map<String, String>): Pair<Int, String> {
        val zipcode = query["zipcode"].orEmpty()
        val period = query["period"]?.toIntOrNull() ?: 0
        // Each zipcode gets its own climate, in degrees Fahrenheit.
        val base = zipcode.takeIf { it.length == 5 && it.all(Char::isDigit) }?.let { 20 + it.toInt() % 53 }
            ?: return 400 to "zipcode must be five digits"
        val now = LocalDateTime.now().truncatedTo(ChronoUnit.HOURS)
        return 200 to gson.toJson(when (query["type"]) {
            "hourly" -> List(period) { mapOf("time" to "${now.plusHours(it + 0L)}", "temperature" to base + it % 24 / 2) }
            "daily" -> List(period) { mapOf("date" to "${now.toLocalDate().plusDays(it + 0L)}", "high" to base + 12, "low" to base - it % 4) }
            else -> return 400 to "unknown type"
        })
    }

    private fun notification(query: Map<String, String>): Any {
        val token = query["token"].orEmpty()
        val topic = query["topic"].orEmpty()
        return when (query["action"]) {
            "register" -> true.also { subscriptions.getOrPut(token) { mutableSetOf() } }
            "token_refresh" -> subscriptions.remove(query["old_token"])
                ?.let { subscriptions[query["new_token"].orEmpty()] = it } != null
            "subscribe" -> (token in subscriptions && topics.any { it.asJsonObject["id"].asString == topic })
                .also { if (it) subscriptions.getValue(token) += topic }
            "unsubscribe" -> subscriptions[token]?.remove(topic) == true
            "topics" -> topics.filter { it.asJsonObject["id"].asString in subscriptions[token].orEmpty() }
            else -> false
        }
    }
}//end class
