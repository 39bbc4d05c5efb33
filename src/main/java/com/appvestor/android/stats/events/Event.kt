/*
 * One stat event as stored in the events table and sent in requests; IapEvent holds one recorded
 * event id.
 */
package com.appvestor.android.stats.events

data class Event(
    val name: String,
    val id: String,
    val time: Long,
    val cgid: String,
    val adunit: String? = null,
    val params: Map<String, Any?> = emptyMap()
)

data class IapEvent(
    val event: String
)
