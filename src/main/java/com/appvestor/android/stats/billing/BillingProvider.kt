/*
 * Purchase or subscription data the app supplies. In the tests, action and isValid pick the event
 * name: a valid purchase gives ad_purchase and an invalid subscription gives
 * ad_subscription_error.
 */
package com.appvestor.android.stats.billing

/** Implemented by the app for each purchase or subscription it reports. */
interface BillingProvider {
    val action: BillingAction
    val isValid: Boolean
    val productId: String
    val orderId: String?
    val value: Double
    val currency: String
    val country: String?
}

sealed class BillingAction {
    object Purchase : BillingAction()
    object Subscription : BillingAction()
}
