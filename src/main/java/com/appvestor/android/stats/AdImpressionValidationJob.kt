/*
 * Logs an error with the provider's platform and unit id when the impression was judged invalid.
 * Then, valid or not, it sends the stored events through StatsUtils.sendStatsRequest.
 */
package com.appvestor.android.stats

import com.appvestor.android.stats.ads.AdImpressionProvider
import com.appvestor.logging.sdk.ALog

class AdImpressionValidationJob(
    private val isValid: Boolean,
    private val provider: AdImpressionProvider
) {

    suspend fun run() {
        if (!isValid) {
            ALog.e { "invalid ad impression: ${provider.adPlatform} ${provider.adUnitId}" }
        }
        StatsUtils.sendStatsRequest(AppvestorStats.applicationContext)
    }
}
