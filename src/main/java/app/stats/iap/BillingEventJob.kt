/*
 * Turns a billing result into a stored stats event, then runs a follow-up job on the main thread.
 * The event key depends on both the action type and the provider's validity. The follow-up runs
 * whether or not an event was stored.
 */
package app.stats.iap

import com.appvestor.android.stats.AppvestorStats
import com.appvestor.android.stats.BillingFollowUpJob
import com.appvestor.android.stats.StatsUtils
import com.appvestor.android.stats.billing.BillingAction
import com.appvestor.android.stats.billing.BillingProvider
import com.appvestor.android.stats.events.InternalEventKey

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class BillingEventJob(
    private val provider: BillingProvider
) {

    suspend fun run() {
        // For example, a Subscription action with isValid false gives AD_SUBSCRIPTION_ERROR, and a
        // valid Purchase gives AD_PURCHASE.
        val eventKey: InternalEventKey? = when (provider.action) {
            is BillingAction.Purchase -> {
                if (provider.isValid) {
                    InternalEventKey.AD_PURCHASE
                } else {
                    InternalEventKey.AD_PURCHASE_ERROR
                }
            }
            is BillingAction.Subscription -> {
                if (provider.isValid) {
                    InternalEventKey.AD_SUBSCRIPTION
                } else {
                    InternalEventKey.AD_SUBSCRIPTION_ERROR
                }
            }
        }

        // Only a non-null key produces an inserted event. Its map carries the provider's purchase
        // fields plus fixed source and version entries, with keys written exactly as shown.
        if (eventKey != null) {
            val event = StatsUtils.makeEvent(
                eventKey.printableName,
                hashMapOf(
                    "product_id" to provider.productId,
                    "order_id" to provider.orderId,
                    "value" to provider.value,
                    "currency" to provider.currency,
                    "gp-country" to provider.country,
                    "appvestor_source" to "billing_stats_sdk",
                    "appvestor_version" to "2.3.0.357-SNAPSHOT"
                )
            )

            StatsUtils.insertEvent(AppvestorStats.applicationContext, event)
        }
        withContext(Dispatchers.Main) {
            BillingFollowUpJob(provider).run()
        }
    }
}
