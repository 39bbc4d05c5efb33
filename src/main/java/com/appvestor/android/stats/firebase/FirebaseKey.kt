/*
 * Firebase event names for canceled purchases and subscriptions, logged as "iap_cancelled" and
 * "sub_cancelled" in the tests.
 */
package com.appvestor.android.stats.firebase

enum class FirebaseKey(val key: String) {
    IapCancelled("iap_cancelled"),
    SubCancelled("sub_cancelled")
}
