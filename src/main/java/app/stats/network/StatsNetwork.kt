/*
 * Builds the stats request JSON from events, reads the success flag of an answer, keeps a received
 * config in prefs and decodes encoded answer bodies. The two flags mark a send and a config send
 * in progress. StatsUtils.sendStatsRequest sets isSending and returns early while it is true, and
 * the tests expect the response callbacks to set the flags back to false.
 */
package app.stats.network

import android.content.Context
import android.util.Base64
import com.appvestor.android.stats.StatsUtils
import com.appvestor.android.stats.events.Event
import org.json.JSONArray
import org.json.JSONObject

/** The request JSON, {"stats":{"events":[...]}}. */
typealias StatsRequest = JSONObject

object StatsNetwork {
    /**
     * Volatile because it is written and read from several threads.
     */
    @Volatile
    var isSending = false

    @Volatile
    var isSendingConfig = false

    fun buildRequest(context: Context, events: List<Event>): StatsRequest {
        val array = JSONArray()
        // Params go in first, then name, id, time and cgid overwrite any param of the same key,
        // and putOpt leaves out a null adunit. For example, params {order_id: "GPA.1"} give
        // {"order_id":"GPA.1","name":"ad_purchase",...}.
        events.forEach {
            array.put(
                JSONObject(it.params).put("name", it.name).put("id", it.id).put("time", it.time)
                    .put("cgid", it.cgid).putOpt("adunit", it.adunit)
            )
        }
        return JSONObject().put("stats", JSONObject().put("events", array))
    }

    /**
     * A missing success key gives false.
     */
    fun handleStatsResponse(context: Context, json: JSONObject) = json.optBoolean("success")

    fun handleConfig(context: Context, config: JSONObject) {
        // Keeps the whole config as its JSON text; apply() writes to disk later, but reads in this
        // process see it at once.
        StatsUtils.localPrefs.prefs.edit().putString("config", config.toString()).apply()
    }
}

object ResponseDecoder {
    /** Reverses StatsUtils.encryptAndCompress; a body that is empty or not Base64, AES and GZip gives "". */
    fun decode(body: String): String {
        return try {
            // A wrong length or padding makes decryptAES return null. A body that isn't Base64
            // throws IllegalArgumentException, and one that isn't GZip throws ZipException; the
            // catch below handles both.
            val decrypted = StatsUtils.decryptAES(Base64.decode(body, Base64.DEFAULT)) ?: return ""
            StatsUtils.decompressWithGZip(decrypted).toString(Charsets.UTF_8)
        } catch (e: Exception) {
            ""
        }
    }
}
