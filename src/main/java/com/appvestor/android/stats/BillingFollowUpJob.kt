/*
 * When run, sends the stored events through StatsUtils.sendStatsRequest.
 */
package com.appvestor.android.stats

import com.appvestor.android.stats.billing.BillingProvider

class BillingFollowUpJob(
    private val provider: BillingProvider
) {

    suspend fun run() {
        StatsUtils.sendStatsRequest(AppvestorStats.applicationContext)
    }
}
