/*
 * Records an ad impression as a stored stats event, then passes the same provider to a validation
 * job on the main thread. The provider's validity picks between the impression and
 * impression-error event names, and its ad fields fill the event's parameter map.
 */
package app.stats.iap

import com.appvestor.android.stats.AdImpressionValidationJob
import com.appvestor.android.stats.AppvestorStats
import com.appvestor.android.stats.StatsUtils
import com.appvestor.android.stats.ads.AdImpressionProvider
import com.appvestor.android.stats.events.InternalEventKey

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AdImpressionEventJob(
    private val provider: AdImpressionProvider
) {

    suspend fun run() {
        // This is read once, so the event name and the validation job always see the same
        // validity.
        val isValid = provider.isValid
        val eventName = if (isValid) {
            InternalEventKey.AD_IMPRESSION.printableName
        } else {
            InternalEventKey.AD_IMPRESSION_ERROR.printableName
        }
        val event = StatsUtils.makeEvent(
            eventName,
            hashMapOf(
                "ad_platform" to provider.adPlatform,
                "ad_source" to provider.adSource,
                "ad_format" to provider.adFormat.name,
                "ad_unit_name" to provider.adUnitId,
                "value" to provider.value,
                "precision" to provider.precision,
                "currency" to provider.currency,
                "appvestor_source" to "stats_sdk",
                "appvestor_version" to "2.3.0.357-SNAPSHOT"
            )
        )
        StatsUtils.insertEvent(AppvestorStats.applicationContext, event)
        // The event is inserted before this switch. run then suspends until the validation job
        // finishes on the main thread.
        withContext(Dispatchers.Main) {
            AdImpressionValidationJob(isValid, provider).run()
        }
    }
}
