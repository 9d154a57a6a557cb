// Stand-in for the analytics server, for the tests: it keeps each posted report, answers the SDK
// config that it was started with (the A/B config is that config's "ab" part), and gives each new
// (device id, user id) pair the next backend id. Runs in-process on a free loopback port.
package stubs

import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class AnalyticsServer(private val config: JSONObject = JSONObject()) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val backendIds = mutableMapOf<String, Long>()
    val reports = CopyOnWriteArrayList<JSONObject>()
    val url get() = "http://${server.address.hostString}:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val answer = when (exchange.requestURI.path) {
                "/report" -> exchange.requestBody.bufferedReader().readText().let { reports.add(JSONObject(it)); "{}" }
                "/config" -> config.toString()
                "/ab" -> (config.optJSONObject("ab") ?: JSONObject()).toString()
                "/backend" -> synchronized(backendIds) {
                    JSONObject().put("id", backendIds.getOrPut(exchange.requestURI.query) { backendIds.size + 1L }).toString()
                }
                else -> null
            }?.toByteArray()
            exchange.sendResponseHeaders(if (answer == null) 404 else 200, answer?.size?.toLong() ?: -1)
            exchange.responseBody.use { if (answer != null) it.write(answer) }
        }
        server.start()
    }

    /** Every event received so far with the given code, in order; only the given user's, if one is named. */
    fun events(code: String, userId: String? = null) = reports.filter { userId == null || it.getString("userId") == userId }
        .flatMap { report -> report.getJSONArray("events").let { events -> (0 until events.length()).map { events.getJSONObject(it) } } }
        .filter { it.getString("code") == code }

    override fun close() = server.stop(0)
}
