/*
 * Builds the stats payload for a list of events, encrypts and compresses it, and sets up an HTTP
 * request with headers and a StatsResponseCallback that keeps the unencrypted request. Any
 * exception along the way clears StatsNetwork.isSending and is logged instead of thrown.
 */
package app.stats.iap

import android.content.Context

import app.stats.network.StatsHttpRequest
import app.stats.network.StatsNetwork

import com.appvestor.android.stats.StatsUtils
import com.appvestor.android.stats.events.Event
import com.appvestor.logging.sdk.ALog

import java.util.ArrayList

import org.json.JSONObject

class StatsRequestJob(
    private val context: Context,
    private val events: ArrayList<Event>
) {

    suspend fun run() {
        try {
            val request = StatsNetwork.buildRequest(context, events)
            ALog.d { formatRequestLog(request) }

            val json = request.toString()
            // The JSON string is encrypted and compressed into one string, which is why the gzip
            // Content-Encoding header is set below.
            val encrypted = StatsUtils.encryptAndCompress(json)
            ALog.d { encryptedRequestLog(encrypted) }

            val statsHttpRequest = StatsHttpRequest()
            // A system debug property switches the request to the staging endpoint
            val uri = if (StatsUtils.getSystemDebugProperty("debug.com.appvestor.android.stats.staging.endpoint")) {
                "https://staging-traffic.stats-backend.example/stats"
            } else {
                "https://stats.stats-backend.example/stats"
            }
            statsHttpRequest.uri = uri
            statsHttpRequest.headers["Content-Encoding"] = "gzip"
            statsHttpRequest.headers["Appvestor-Stats-Version"] = "stats-apk-2.3.0.357"
            statsHttpRequest
                .withBody(encrypted)
                .withCallback(StatsResponseCallback(context, request))
        } catch (e: Exception) {
            // This clears the flag the same way the response callback does, so a failed build does
            // not leave isSending set.
            StatsNetwork.isSending = false
            ALog.e { requestFailureMessage(e) }
        }
    }

    companion object {
        internal fun formatRequestLog(request: JSONObject): String {
            return "stat request: $request"
        }

        internal fun encryptedRequestLog(encrypted: String): String {
            return "stat request: encrypted and compressed = $encrypted"
        }

        /**
         * Uses a fixed text when the exception message is null.
         */
        internal fun requestFailureMessage(exception: Exception): String {
            return exception.message ?: "generateStatsRequest: exception"
        }
    }
}
