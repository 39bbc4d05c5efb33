/*
 * Sends a stats request, then a Firebase event named by the enum constant's name rather than its
 * printableName, with params put into a new Bundle.
 */
package app.stats.iap

import android.content.Context
import android.os.Bundle

import app.stats.util.bundleFrom

import com.appvestor.android.stats.AppvestorStats
import com.appvestor.android.stats.StatsUtils
import com.appvestor.android.stats.events.InternalEventKey

class FirebaseEventJob(
    private val context: Context,
    private val eventKey: InternalEventKey,
    private val params: Map<String, Any>
) {

    suspend fun run() {
        StatsUtils.sendStatsRequest(context)
        AppvestorStats.sendFirebaseEvent(eventKey.name, bundleFrom(Bundle(), params))
    }
}
