/*
 * Tests the jobs and response callbacks under Robolectric. Events are kept in the real SQLite
 * database, and requests go to a fresh StatsBackendStub through the stats.endpoint property. Each
 * job runs on Dispatchers.IO through runJob while the test thread, which is also the main looper,
 * keeps idling so that work posted to it runs. settle then waits until the stored events are sent
 * and deleted. Results are read from backend.received, which holds the decoded event objects, and
 * from the log lines that the Firebase and ALog classes write.
 */
package app.stats.iap

import android.database.DatabaseUtils
import android.os.Looper
import android.util.Base64
import app.stats.backend.StatsBackendStub
import app.stats.network.StatsHttpResponse
import app.stats.network.StatsNetwork
import com.appvestor.android.stats.AppvestorStats
import com.appvestor.android.stats.StatsUtils
import com.appvestor.android.stats.ads.AdFormat
import com.appvestor.android.stats.ads.AdImpressionProvider
import com.appvestor.android.stats.billing.BillingAction
import com.appvestor.android.stats.billing.BillingProvider
import com.appvestor.android.stats.events.InternalEventKey
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.IOException

/**
 * The values are fixed, so tests can expect adunit "unit-1" and ad_format "BANNER" in what the
 * backend receives.
 */
fun impression(valid: Boolean) = object : AdImpressionProvider {
    override val isValid = valid
    override val adPlatform = "admob"
    override val adSource = "meta"
    override val adFormat = AdFormat.BANNER
    override val adUnitId = "unit-1"
    override val value = 0.25
    override val precision = "estimated"
    override val currency = "USD"
}

/**
 * orderId is passed through as given and may be null; the country "DE" is expected back under the
 * key "gp-country".
 */
fun billing(action: BillingAction, valid: Boolean, orderId: String?) = object : BillingProvider {
    override val action = action
    override val isValid = valid
    override val productId = "gold"
    override val orderId = orderId
    override val value = 4.99
    override val currency = "EUR"
    override val country = "DE"
}

/** Runs a job off the main thread; the main looper, this thread, runs what the job posts to it. */
@OptIn(DelicateCoroutinesApi::class)
fun <T> runJob(job: suspend () -> T): T {
    // The job runs in GlobalScope rather than in runBlocking on this thread because the test
    // thread must stay free to idle the main looper; otherwise work the job posts there would
    // never run.
    val deferred = GlobalScope.async(Dispatchers.IO) { job() }
    waitFor { deferred.isCompleted }
    // The job has already completed, so await returns at once, giving its value or rethrowing its
    // exception.
    return runBlocking { deferred.await() }
}

fun waitFor(condition: () -> Boolean) {
    // Polls every 10 ms for up to 10 s and runs the main looper's queued tasks each time; past the
    // deadline, check throws IllegalStateException "timed out".
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** Waits until the stored events have been sent and deleted. */
fun settle() = waitFor { StatsUtils.getEvents(AppvestorStats.applicationContext).isEmpty() && !StatsNetwork.isSending }

/**
 * Each Firebase log line is the name and then the params, so an event without a Bundle reads
 * "iap_cancelled null".
 */
fun firebaseEvents() = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }

@RunWith(RobolectricTestRunner::class)
class JobsTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new test object per test, so each test gets its own server, its own port and
     * an empty received list.
     */
    private val backend = StatsBackendStub()

    @Before
    fun setUp() {
        // Set first, because StatsUtils.localPrefs and the jobs read the lateinit context, which
        // throws if it is unset.
        AppvestorStats.applicationContext = context
        System.setProperty("stats.endpoint", backend.endpoint)
    }

    @After
    fun tearDown() {
        // The property is cleared so that later requests do not go to the stopped server, and the
        // shared database helper is closed as well.
        System.clearProperty("stats.endpoint")
        backend.close()
        StatsUtils.getDb(context).close()
    }

    /**
     * Inserts an event named by the key's printableName with only an order_id param; a null order
     * id leaves the column NULL and the param as JSONObject.NULL.
     */
    private fun store(name: InternalEventKey, orderId: String?) =
        StatsUtils.insertEvent(context, StatsUtils.makeEvent(name.printableName, mapOf("order_id" to orderId)))

    /**
     * Both impressions should reach the backend. The invalid one is sent as ad_impression_error
     * but still carries its unit and format, and an ALog error line marks it.
     */
    @Test
    fun adImpressionsAreStoredAndHandedOn() {
        runJob { AdImpressionEventJob(impression(true)).run() }
        settle()
        runJob { AdImpressionEventJob(impression(false)).run() }
        settle()
        assertEquals(listOf("ad_impression", "ad_impression_error"), backend.received.map { it.getString("name") })
        assertEquals("unit-1", backend.received[1].getString("adunit"))
        assertEquals("BANNER", backend.received[1].getString("ad_format"))
        assertTrue(ShadowLog.getLogsForTag("ALog").any { it.msg.startsWith("invalid ad impression") })
    }

    /**
     * A purchase and an invalid subscription should reach the backend with their order ids, and
     * the purchase should also carry the provider's country.
     */
    @Test
    fun billingEventsAreStoredAndHandedOn() {
        runJob { BillingEventJob(billing(BillingAction.Purchase, true, "GPA.1")).run() }
        settle()
        runJob { BillingEventJob(billing(BillingAction.Subscription, false, "GPA.2")).run() }
        settle()
        assertEquals(listOf("ad_purchase", "ad_subscription_error"), backend.received.map { it.getString("name") })
        assertEquals(listOf("GPA.1", "GPA.2"), backend.received.map { it.getString("order_id") })
        assertEquals("DE", backend.received[0].getString("gp-country"))
    }

    /**
     * Stored purchases "kept", "gone" and one with no order id, plus the subscription "sub-gone",
     * are checked against store lists ["kept"] and ["other"]. This gives the canceled sets
     * {"gone", null} and {"sub-gone"}. Only "gone" and "sub-gone" are deleted: a NULL order_id
     * matches no "order_id = ?" delete, and "other" changes nothing because only stored ids are
     * compared. One Firebase event is expected for each kind.
     */
    @Test
    fun canceledPurchasesAreDeletedAndReported() {
        store(InternalEventKey.AD_PURCHASE, "kept")
        store(InternalEventKey.AD_PURCHASE, "gone")
        store(InternalEventKey.AD_PURCHASE, null)
        store(InternalEventKey.AD_SUBSCRIPTION, "sub-gone")
        runJob { CanceledPurchaseCleanup(context, listOf("kept"), listOf("other")).run() }
        val left = StatsUtils.getEvents(context).map { it.params["order_id"] }
        assertEquals(setOf("kept", JSONObject.NULL), left.toSet())
        assertEquals(listOf("iap_cancelled null", "sub_cancelled null"), firebaseEvents())
    }

    /**
     * Recording "e1" twice and "e2" once should leave two rows, even though the table itself would
     * accept duplicates.
     */
    @Test
    fun iapEventIsRecordedOnce() {
        runJob { IapEventRecorder(context, "e1").record() }
        runJob { IapEventRecorder(context, "e1").record() }
        runJob { IapEventRecorder(context, "e2").record() }
        assertEquals(2, DatabaseUtils.queryNumEntries(StatsUtils.getDb(context).readableDatabase, "iap_events"))
    }

    @Test
    fun sentEventsAreDeleted() {
        repeat(3) { store(InternalEventKey.AD_PURCHASE, "order-$it") }
        val events = StatsUtils.getEvents(context)
        // isSending is set by hand, as sendStatsRequest would set it, because StatsRequestJob is
        // run directly here; the wait ends once the flag is cleared and the two sent events are
        // deleted.
        StatsNetwork.isSending = true
        runJob { StatsRequestJob(context, arrayListOf(events[0], events[1])).run() }
        waitFor { StatsUtils.getEvents(context).size == 1 && !StatsNetwork.isSending }
        // Only the two events handed to the job are sent, in order, and only they are deleted; the
        // third stays in the table.
        assertEquals(events.take(2).map { it.id }, backend.received.map { it.getString("id") })
        assertEquals(events[2].id, StatsUtils.getEvents(context).single().id)
    }

    /**
     * Each non-success answer must clear isSending, keep the stored event and log
     * event_http_failure with the code and message, for example Bundle[{code=300,
     * message=Failed}].
     */
    @Test
    fun nonSuccessCodeIsReportedAndKeepsEvents() {
        store(InternalEventKey.AD_PURCHASE, "order-1")
        val request = StatsNetwork.buildRequest(context, StatsUtils.getEvents(context))
        // A 300, an error page that decodes but isn't JSON, and a body that isn't Base64.
        for ((code, body) in listOf(300 to "", 500 to StatsUtils.encryptAndCompress("<html>"), 403 to "Forbidden")) {
            // Set again each round because each call is expected to clear it.
            StatsNetwork.isSending = true
            StatsResponseCallback(context, request).onResponse(StatsHttpResponse(code, "Failed", body))
            assertFalse(StatsNetwork.isSending)
        }
        assertEquals(1, StatsUtils.getEvents(context).size)
        assertEquals(listOf(300, 500, 403).map { "event_http_failure Bundle[{code=$it, message=Failed}]" }, firebaseEvents())
    }

    /**
     * The same encoded {"interval":60} answered twice should store that text under "config" and
     * log first_config_received only once.
     */
    @Test
    fun configIsAppliedAndFirstResponseReportedOnce() {
        val body = StatsUtils.encryptAndCompress("""{"interval":60}""")
        ConfigResponseCallback(context).onResponse(StatsHttpResponse(200, "OK", body))
        ConfigResponseCallback(context).onResponse(StatsHttpResponse(200, "OK", body))
        assertEquals("""{"interval":60}""", StatsUtils.localPrefs.prefs.getString("config", null))
        assertEquals(listOf("first_config_received null"), firebaseEvents())
    }

    @Test
    fun badConfigResponsesAreReported() {
        // This is plain text in Base64: 13 bytes, not a multiple of the 16-byte AES block, so
        // decryptAES gives null and the body decodes to "".
        val notEncrypted = Base64.encodeToString("not encrypted".toByteArray(), Base64.DEFAULT)
        val body = StatsUtils.encryptAndCompress("""{"interval":60}""")
        // Set by hand before each bad answer, as a config send would set it; each answer is
        // expected to clear it.
        StatsNetwork.isSendingConfig = true
        ConfigResponseCallback(context).onResponse(StatsHttpResponse(200, "OK", notEncrypted))
        StatsNetwork.isSendingConfig = true
        // This body decrypts and unzips to "<html>", which isn't JSON.
        ConfigResponseCallback(context).onResponse(StatsHttpResponse(200, "OK", StatsUtils.encryptAndCompress("<html>")))
        assertFalse(StatsNetwork.isSendingConfig)
        ConfigResponseCallback(context).onResponse(StatsHttpResponse(300, "Multiple Choices", body))
        ConfigResponseCallback(context).onFailure(IOException("down"))
        assertEquals(null, StatsUtils.localPrefs.prefs.getString("config", null))
        assertFalse(StatsNetwork.isSendingConfig)
        // The expected order puts first_config_received between the two 200 reports. The body that
        // decodes to "<html>" counts as a first config before it is reported bad, while the body
        // that does not decrypt does not count. None of these answers, nor the 300 or the failure,
        // stores a config.
        assertEquals(
            listOf(
                "config_bad_response Bundle[{code=200, message=OK}]",
                "first_config_received null",
                "config_bad_response Bundle[{code=200, message=OK}]",
                "config_bad_response Bundle[{code=300, message=Multiple Choices}]",
                "config_failure Bundle[{message=down}]"
            ),
            firebaseEvents()
        )
    }

    /**
     * The stored purchase is sent once by the stats send that the job starts. The Firebase event
     * is logged under the key's constant name with its params, as "AD_PURCHASE Bundle[{count=2}]".
     */
    @Test
    fun firebaseEventFollowsTheStatsSend() {
        store(InternalEventKey.AD_PURCHASE, "order-1")
        runJob { FirebaseEventJob(context, InternalEventKey.AD_PURCHASE, mapOf("count" to 2)).run() }
        settle()
        assertEquals(1, backend.received.size)
        assertEquals(listOf("AD_PURCHASE Bundle[{count=2}]"), firebaseEvents())
    }
}
