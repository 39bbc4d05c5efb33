// Stand-in for the stats backend, which can't be had here: an HTTP server on 127.0.0.1 that decodes
// each POSTed body as StatsUtils.encryptAndCompress made it, keeps the events it received, and
// answers {"success":true,"received":N} encoded the way ResponseDecoder reads it. A body it can't
// read gets a 400 answer.
package app.stats.backend

import app.stats.network.ResponseDecoder
import com.appvestor.android.stats.StatsUtils
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetSocketAddress

class StatsBackendStub : AutoCloseable {
    val received: MutableList<JSONObject> = java.util.Collections.synchronizedList(mutableListOf())

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/stats") { exchange -> exchange.use(::answer) }
        start()
    }

    val endpoint get() = "http://127.0.0.1:${server.address.port}/stats"

    private fun answer(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val answer = try {
            val events = JSONObject(ResponseDecoder.decode(body)).getJSONObject("stats").getJSONArray("events")
            for (i in 0 until events.length()) {
                received.add(events.getJSONObject(i))
            }
            StatsUtils.encryptAndCompress(JSONObject().put("success", true).put("received", events.length()).toString())
        } catch (e: Exception) {
            null
        }
        val bytes = answer?.toByteArray() ?: ByteArray(0)
        exchange.sendResponseHeaders(if (answer == null) 400 else 200, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    override fun close() = server.stop(0)
}
