/*
 * Handles the HTTP result of a config request. A 2xx body is turned into a JSON object and passed
 * to StatsNetwork.handleConfig. Other codes, failed decryption and parse errors are all reported
 * as bad responses. Both callbacks reset StatsNetwork.isSendingConfig, and onResponse also keeps a
 * one-time first_config_received flag and event.
 */
package app.stats.iap

import android.content.Context
import android.util.Base64

import app.stats.network.StatsCallback
import app.stats.network.StatsHttpResponse
import app.stats.network.StatsNetwork

import com.appvestor.android.stats.AppvestorStats
import com.appvestor.android.stats.StatsUtils
import com.appvestor.logging.sdk.ALog

import org.json.JSONObject

class ConfigResponseCallback(
    private val context: Context
) : StatsCallback {

    /**
     * A null response skips logging and config handling, but it still clears the sending flag and
     * may set the first-config flag.
     */
    override fun onResponse(response: StatsHttpResponse?) {
        if (response != null) {
            ALog.d { responseStatusMessage(response) }
            // Only 2xx codes are treated as success.
            if (response.code in 200..299) {
                try {
                    // The config body is Base64 encoded, AES encrypted and GZip compressed
                    val bytes = Base64.decode(response.body, Base64.DEFAULT)
                    val decrypted = StatsUtils.decryptAES(bytes)

                    // When decryptAES returns null, the response is reported as bad without trying
                    // to decompress.
                    if (decrypted != null) {
                        val configString = StatsUtils.decompressWithGZip(decrypted).toString(Charsets.UTF_8)
                        ALog.d { decryptedConfigMessage(configString) }
                        StatsNetwork.handleConfig(context, JSONObject(configString))
                    } else {
                        StatsUtils.sendConfigBadResponseFirebaseEvents(response)
                    }
                } catch (e: Exception) {
                    // A body that isn't Base64, GZip or JSON is a bad response as well.
                    StatsUtils.sendConfigBadResponseFirebaseEvents(response)
                }
            } else {
                StatsUtils.sendConfigBadResponseFirebaseEvents(response)
            }
        }
        StatsNetwork.isSendingConfig = false
        // The flag is set on the first onResponse, even one whose config was rejected, so the
        // Firebase event is sent only once while the stored preference stays true. commit writes
        // synchronously before the event is sent.
        if (!StatsUtils.localPrefs.prefs.getBoolean("first_config_received", false)) {
            StatsUtils.localPrefs.prefs.edit().apply {
                putBoolean("first_config_received", true)
                commit()
            }
            AppvestorStats.sendFirebaseEvent("first_config_received")
        }
    }

    override fun onFailure(e: Exception?) {
        // A null exception only clears the sending flag, with no log and no failure event.
        if (e != null) {
            ALog.e("AppvestorStats", "Failed with ${e.message}")
            StatsUtils.sendConfigOnFaileFirebaseEvents(e)
            ALog.e { configFailureMessage(e) }
        }
        StatsNetwork.isSendingConfig = false
    }

    companion object {
        internal fun responseStatusMessage(response: StatsHttpResponse): String {
            return "on config response: is response ok = ${response.code in 200..299}"
        }

        internal fun decryptedConfigMessage(decompressed: String): String {
            return "on config response: decompressed and decrypted config response = $decompressed"
        }

        /**
         * Falls back to a fixed text when the exception has no message.
         */
        internal fun configFailureMessage(exception: Exception): String {
            return exception.message ?: "generateConfigRequest onFailure: exception"
        }
    }
}
