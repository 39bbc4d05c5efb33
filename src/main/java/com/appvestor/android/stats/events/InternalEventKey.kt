/*
 * printableName is the constant in lower case, so AD_PURCHASE gives "ad_purchase", the name stored
 * in and queried from the events table.
 */
package com.appvestor.android.stats.events

enum class InternalEventKey {
    AD_IMPRESSION,
    AD_IMPRESSION_ERROR,
    AD_PURCHASE,
    AD_PURCHASE_ERROR,
    AD_SUBSCRIPTION,
    AD_SUBSCRIPTION_ERROR;

    val printableName: String get() = name.lowercase()
}
