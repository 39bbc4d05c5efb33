/*
 * Reads each entry of stats.events in a stats request, rebuilds it as an Event, logs the list and
 * has StatsUtils delete those events from storage.
 */
package app.stats.iap

import android.content.Context
import app.stats.network.StatsRequest
import com.appvestor.android.stats.StatsUtils
import com.appvestor.android.stats.events.Event
import com.appvestor.logging.sdk.ALog
import org.json.JSONObject

class EventsResponseParser(
    private val request: StatsRequest,
    private val context: Context
) {

    suspend fun parse() {
        val statsObj = request.getJSONObject("stats")
        val eventsArray = statsObj.getJSONArray("events")
        val eventsToCheck = mutableListOf<Event>()
        // Every event is parsed before the single delete call, so a missing key or a non-object
        // entry at any index throws and nothing is deleted.
        for (i in 0 until eventsArray.length()) {

            val obj = eventsArray.get(i) as JSONObject
            // The ad unit is optional in the response
            val event = if (obj.has("adunit")) {
                // Only this branch passes an ad unit, and the other branch leaves Event's own
                // default.
                Event(
                    name = obj.getString("name"),
                    id = obj.getString("id"),
                    time = obj.getLong("time"),
                    cgid = obj.getString("cgid"),
                    adunit = obj.getString("adunit")
                )
            } else {
                Event(
                    name = obj.getString("name"),
                    id = obj.getString("id"),
                    time = obj.getLong("time"),
                    cgid = obj.getString("cgid")
                )
            }

            eventsToCheck.add(event)
        }

        ALog.d { describeResponse(eventsToCheck) }
        StatsUtils.deleteEvents(context, eventsToCheck)
    }

    companion object {
        /**
         * The message uses the list's toString, so two events give "onResponse: [" followed by
         * both events' text and a closing bracket.
         */
        fun describeResponse(eventsToCheck: MutableList<Event>) =
            "onResponse: $eventsToCheck"
    }
}
