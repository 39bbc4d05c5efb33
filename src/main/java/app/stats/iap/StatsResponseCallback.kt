package app.stats.iap

import android.content.Context
import android.os.Bundle

import app.stats.network.ResponseDecoder
import app.stats.network.StatsCallback
import app.stats.network.StatsHttpResponse
import app.stats.network.StatsNetwork
import app.stats.network.StatsRequest

import com.appvestor.android.stats.AppvestorStats
import com.appvestor.logging.sdk.ALog

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONException
import org.json.JSONObject

class StatsResponseCallback(
    private val context: Context,
    private val request: StatsRequest
) : StatsCallback {

    override fun onResponse(response: StatsHttpResponse?) {
        if (response != null) {
            val jsonBody = ResponseDecoder.decode(response.body)
            // An empty decoded body becomes an empty JSONObject, because org.json throws on an
            // empty string. A body that isn't JSON, such as an error page, does the same.
            val jsonResponse = try {
                if (jsonBody.isEmpty()) JSONObject() else JSONObject(jsonBody)
            } catch (e: JSONException) {
                JSONObject()
            }

            ALog.d { formatStatResponse(jsonResponse) }

            // Only 2xx codes count as success. Any other code is reported to
            // Firebase as event_http_failure with its code and message.
            if (response.code in 200..299) {
                val isValid = StatsNetwork.handleStatsResponse(context, jsonResponse)
                if (isValid) {
                    // The parser runs in a new IO scope and is not awaited, so isSending is
                    // cleared before it finishes.
                    CoroutineScope(Dispatchers.IO).launch {
                        EventsResponseParser(request, context).parse()
                    }
                } else {
                    ALog.d { "Server JSON response not successful" }
                }
            } else {
                val bundle = Bundle()
                bundle.putInt("code", response.code)
                bundle.putString("message", response.message)
                AppvestorStats.sendFirebaseEvent("event_http_failure", bundle)
            }
        }
        // Cleared on every path, including a null response or a non-success status.
        StatsNetwork.isSending = false
    }

    override fun onFailure(e: Exception?) {
        if (e != null) {
            ALog.e { failureMessage(e) }
        }
        // Cleared even when the exception is null.
        StatsNetwork.isSending = false
    }

    companion object {
        internal fun formatStatResponse(jsonResponse: JSONObject): String {
            return "stat response : res=$jsonResponse"
        }

        internal fun failureMessage(exception: Exception): String {
            return exception.message ?: "generateStatsRequest onFailure: exception"
        }
    }
}
