/*
 * Stores, reads and deletes stat events in the SQLite database, encodes request bodies (GZip, AES,
 * Base64) and decodes answers, and starts a send of the stored events. An event from makeEvent
 * carries a fresh id, the current time and the install's cgid. It enters the events table through
 * insertEvent and comes back through getEvents. It leaves through deleteEvents once sent, or
 * through deleteOrder when its purchase or subscription is canceled. All database access goes
 * through getDb, which keeps one helper per application context.
 */
package com.appvestor.android.stats

import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Base64
import app.stats.iap.StatsRequestJob
import app.stats.network.StatsHttpResponse
import app.stats.network.StatsNetwork
import com.appvestor.android.stats.events.Event
import com.appvestor.android.stats.events.InternalEventKey
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.security.GeneralSecurityException
import java.util.UUID
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

object StatsUtils {

    // The stats protocol's shared key, for requests and answers alike.
    private val aesKey = SecretKeySpec("stats-sdk-aes-16".toByteArray(), "AES")
    /**
     * The helper cached by getDb; getDb's lock guards every read and write of it.
     */
    private var db: StatsDatabase? = null

    class LocalPrefs(context: Context) {
        val prefs: SharedPreferences = context.getSharedPreferences("appvestor_stats", Context.MODE_PRIVATE)
    }

    /**
     * Builds a new LocalPrefs on every read. It needs AppvestorStats.applicationContext set first,
     * because reading the lateinit before that throws.
     */
    val localPrefs get() = LocalPrefs(AppvestorStats.applicationContext)

    // One id per install, made on first use.
    private val cgid: String
        get() = localPrefs.prefs.run {
            // The first read stores a new UUID with apply(), which updates the in-memory prefs at
            // once, so the next read in the process returns the same id.
            getString("cgid", null) ?: UUID.randomUUID().toString().also { edit().putString("cgid", it).apply() }
        }

    // One open helper, made anew only for another application context.
    @Synchronized
    fun getDb(context: Context): StatsDatabase =
        db?.takeIf { it.context == context.applicationContext }
            ?: StatsDatabase(context.applicationContext).also { db = it }

    /**
     * adunit comes from params["ad_unit_name"] only when that value is a String, such as "unit-1";
     * another type or no value gives null. The id is a new random UUID and the time is the current
     * epoch milliseconds.
     */
    fun makeEvent(name: String, params: Map<String, Any?>) =
        Event(name, UUID.randomUUID().toString(), System.currentTimeMillis(), cgid, params["ad_unit_name"] as? String, params)

    fun insertEvent(context: Context, event: Event) {
        val values = ContentValues().apply {
            put("id", event.id)
            put("name", event.name)
            put("time", event.time)
            put("cgid", event.cgid)
            put("adunit", event.adunit)
            // The order id gets its own column only when the param is a String, so storedOrderIds
            // and deleteOrder can match it; otherwise the column is NULL.
            put("order_id", event.params["order_id"] as? String)
            // JSONObject(map) stores a null value as JSONObject.NULL, and that is what getEvents
            // gives back for it.
            put("params", JSONObject(event.params).toString())
        }
        // id is the primary key, so a second insert with the same id fails, and insert reports
        // this by returning -1 rather than by throwing.
        getDb(context).writableDatabase.insert("events", null, values)
    }

    fun getEvents(context: Context): ArrayList<Event> =
        getDb(context).readableDatabase.rawQuery("SELECT name, id, time, cgid, adunit, params FROM events", null).use {
            val events = ArrayList<Event>()
            while (it.moveToNext()) {
                // Columns follow the SELECT order: 4 is adunit, read as null when NULL, and 5 is
                // the params JSON.
                val params = JSONObject(it.getString(5))
                // Params come back as JSON parsing gives them; for example, a Long small enough
                // for an Int returns as Int, and a null returns as JSONObject.NULL.
                val paramMap = params.keys().asSequence().associateWith(params::get)
                events.add(Event(it.getString(0), it.getString(1), it.getLong(2), it.getString(3), it.getString(4), paramMap))
            }
            events
        }

    fun deleteEvents(context: Context, events: List<Event>) {
        val db = getDb(context).writableDatabase
        // Runs one delete per id; an id that is no longer stored is skipped without error.
        events.forEach { db.delete("events", "id = ?", arrayOf(it.id)) }
    }

    /** The order ids of stored purchase and subscription events that the store no longer holds. */
    fun extractCanceledPurchasesOrderIdSets(
        context: Context,
        purchaseOrderIds: List<String>,
        subscriptionOrderIds: List<String>
    ) = Pair(
        storedOrderIds(context, InternalEventKey.AD_PURCHASE) - purchaseOrderIds.toSet(),
        storedOrderIds(context, InternalEventKey.AD_SUBSCRIPTION) - subscriptionOrderIds.toSet()
    )

    /**
     * Gives a set, so two rows with one order id count once, and a row whose order_id is NULL adds
     * null. For example, stored purchases "kept", "gone" and one with no order id, against a store
     * list of ["kept"], leave {"gone", null} as canceled.
     */
    private fun storedOrderIds(context: Context, key: InternalEventKey): Set<String?> =
        getDb(context).readableDatabase.rawQuery("SELECT order_id FROM events WHERE name = ?", arrayOf(key.printableName)).use {
            val orderIds = mutableSetOf<String?>()
            while (it.moveToNext()) {
                orderIds.add(it.getString(0))
            }
            orderIds
        }

    /**
     * Deletes every purchase row with this order id; the name filter spares a subscription with
     * the same id.
     */
    fun deleteIapEvent(context: Context, orderId: String) = deleteOrder(context, InternalEventKey.AD_PURCHASE, orderId)

    fun deleteSubEvent(context: Context, orderId: String) = deleteOrder(context, InternalEventKey.AD_SUBSCRIPTION, orderId)

    private fun deleteOrder(context: Context, key: InternalEventKey, orderId: String) {
        getDb(context).writableDatabase.delete("events", "name = ? AND order_id = ?", arrayOf(key.printableName, orderId))
    }

    /** GZip, then AES, then Base64. */
    fun encryptAndCompress(json: String): String {
        // use() closes the GZip stream before toByteArray, and closing writes the GZip trailer, so
        // bytes taken earlier would be cut short.
        val compressed = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(json.toByteArray()) } }
        // NO_WRAP gives a single line, which Base64.DEFAULT in ResponseDecoder also reads.
        return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(compressed.toByteArray()), Base64.NO_WRAP)
    }

    /**
     * Input whose length isn't a multiple of 16, or whose padding is wrong after decrypting,
     * throws a GeneralSecurityException, which becomes null here.
     */
    fun decryptAES(bytes: ByteArray): ByteArray? = try {
        cipher(Cipher.DECRYPT_MODE).doFinal(bytes)
    } catch (e: GeneralSecurityException) {
        null
    }

    /**
     * Input that isn't GZip throws a ZipException, so callers must catch it, as ResponseDecoder
     * does.
     */
    fun decompressWithGZip(bytes: ByteArray) = GZIPInputStream(bytes.inputStream()).use { it.readBytes() }

    /**
     * A new Cipher is made per call because a Cipher keeps state between calls, and one shared
     * across threads would mix that state.
     */
    private fun cipher(mode: Int) = Cipher.getInstance("AES/ECB/PKCS5Padding").apply { init(mode, aesKey) }

    /**
     * Calls the hidden android.os.SystemProperties.get by reflection and gives true only for the
     * exact value "true".
     */
    fun getSystemDebugProperty(name: String) =
        Class.forName("android.os.SystemProperties").getMethod("get", String::class.java).invoke(null, name) == "true"

    /** Sends the stored events unless a send is already under way. */
    suspend fun sendStatsRequest(context: Context) {
        // The flag is checked before the table is read and set only once events are found, so an
        // empty table never leaves isSending set. The tests expect the response handling to set it
        // back to false.
        if (StatsNetwork.isSending) return
        val events = getEvents(context)
        if (events.isEmpty()) return
        StatsNetwork.isSending = true
        // Sends every event stored at this moment; events stored later wait for the next call.
        StatsRequestJob(context, events).run()
    }

    /**
     * Logs config_bad_response with the answer's code and message, for example Bundle[{code=300,
     * message=Multiple Choices}].
     */
    fun sendConfigBadResponseFirebaseEvents(response: StatsHttpResponse) {
        val bundle = Bundle()
        bundle.putInt("code", response.code)
        bundle.putString("message", response.message)
        AppvestorStats.sendFirebaseEvent("config_bad_response", bundle)
    }

    /**
     * Logs config_failure with the exception's message as the only param.
     */
    fun sendConfigOnFaileFirebaseEvents(e: Exception) {
        val bundle = Bundle()
        bundle.putString("message", e.message)
        AppvestorStats.sendFirebaseEvent("config_failure", bundle)
    }
}
