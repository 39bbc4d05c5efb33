/*
 * Defines the SQLite file. The events table holds one row per stored Event, with its params as
 * JSON text and its order id copied to its own column for queries. The iap_events table holds
 * recorded event ids, with a small DAO for it.
 */
package com.appvestor.android.stats

import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.appvestor.android.stats.events.IapEvent

class StatsDatabase(val context: Context) : SQLiteOpenHelper(context, "appvestor_stats.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE events (id TEXT PRIMARY KEY, name TEXT NOT NULL, time INTEGER NOT NULL, " +
                "cgid TEXT NOT NULL, adunit TEXT, order_id TEXT, params TEXT NOT NULL)"
        )
        // There is no UNIQUE constraint on event, so insert alone does not keep an id single;
        // hasEvent lets a caller check first.
        db.execSQL("CREATE TABLE iap_events (event TEXT NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    fun iapEventDao() = IapEventDao(this)

    class IapEventDao(private val db: StatsDatabase) {

        // Counts the matching rows; one or more gives true.
        fun hasEvent(eventId: String) =
            DatabaseUtils.queryNumEntries(db.readableDatabase, "iap_events", "event = ?", arrayOf(eventId)) > 0

        fun insert(iapEvent: IapEvent) {
            db.writableDatabase.insert("iap_events", null, ContentValues().apply { put("event", iapEvent.event) })
        }
    }
}
