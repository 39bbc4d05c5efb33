/*
 * Sends one stats POST. The caller sets uri, headers and body, then withCallback starts a new
 * thread. That thread opens the connection, writes the body, reads the status and body text, and
 * passes a StatsHttpResponse or the IOException to the callback on that same thread.
 */
package app.stats.network

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

class StatsHttpRequest {
    /**
     * With no stats.endpoint property and this empty default, URL("") throws
     * MalformedURLException, which is an IOException, so the callback gets onFailure.
     */
    var uri = ""
    val headers = mutableMapOf<String, String>()
    private var body = ""

    fun withBody(body: String) = apply { this.body = body }

    /** Attaches the callback and POSTs the request on a background thread. */
    fun withCallback(callback: StatsCallback) = apply {
        // The thread starts inside this call and reads uri, headers and body from then on, so they
        // must be set before withCallback.
        thread {
            val response = try {
                // The system property stats.endpoint, when set, points the request at another server.
                val connection = URL(System.getProperty("stats.endpoint") ?: uri).openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                headers.forEach(connection::setRequestProperty)
                connection.outputStream.use { it.write(body.toByteArray()) }
                val code = connection.responseCode
                // A code of 400 or more reads the error stream, so a 403 gives its error page as
                // the body; a null stream gives "".
                val stream = if (code < 400) connection.inputStream else connection.errorStream
                StatsHttpResponse(code, connection.responseMessage, stream?.use { it.reader().readText() } ?: "")
            } catch (e: IOException) {
                callback.onFailure(e)
                return@thread
            }
            callback.onResponse(response)
        }
    }
}
