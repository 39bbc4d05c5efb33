/*
 * Stores an IapEvent for the given event id in the stats database, unless the DAO reports that one
 * already exists.
 */
package app.stats.iap

import android.content.Context
import com.appvestor.android.stats.StatsUtils
import com.appvestor.android.stats.events.IapEvent

class IapEventRecorder(
    private val context: Context,
    private val eventId: String
) {

    suspend fun record() {
        // The database and DAO are fetched from StatsUtils on every call to record.
        val iapEventDao = StatsUtils.getDb(context).iapEventDao()
        val hasIapEvent = iapEventDao.hasEvent(eventId)
        // Only store the event once
        if (!hasIapEvent) {
            val iapEvent = IapEvent(
                event = eventId
            )
            iapEventDao.insert(iapEvent)
        }
    }
}
