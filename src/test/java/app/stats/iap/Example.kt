/*
 * Runs the jobs an app would call, one after another, against StatsBackendStub: a valid and an
 * invalid ad impression, a purchase, then a Firebase event. It then prints what the backend
 * received and how many events are left in the database.
 */
package app.stats.iap

import app.stats.backend.StatsBackendStub
import com.appvestor.android.stats.AppvestorStats
import com.appvestor.android.stats.StatsUtils
import com.appvestor.android.stats.billing.BillingAction
import com.appvestor.android.stats.events.InternalEventKey
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/** The caller's part, against the backend stand-in: mvn -B test -Dtest=Example */
@RunWith(RobolectricTestRunner::class)
class Example {

    @Test
    fun run() {
        // Copies Robolectric's log lines to standard output, including those from ALog and the
        // Firebase log.
        ShadowLog.stream = System.out
        AppvestorStats.applicationContext = RuntimeEnvironment.getApplication()
        // The endpoint property must point at the backend before the first job, since each request
        // reads it at the moment it sends.
        StatsBackendStub().use { backend ->
            System.setProperty("stats.endpoint", backend.endpoint)
            runJob { AdImpressionEventJob(impression(true)).run() }
            // settle waits for the send to finish; without it, the next sendStatsRequest could see
            // isSending still true and return without sending.
            settle()
            runJob { AdImpressionEventJob(impression(false)).run() }
            settle()
            runJob { BillingEventJob(billing(BillingAction.Purchase, true, "GPA.1")).run() }
            settle()
            val context = AppvestorStats.applicationContext
            runJob { FirebaseEventJob(context, InternalEventKey.AD_PURCHASE, mapOf("product_id" to "gold")).run() }
            backend.received.forEach { println("backend received: $it") }
            println("events left: ${StatsUtils.getEvents(context).size}")
            StatsUtils.getDb(context).close()
        }
    }
}
