/*
 * Ad impression data the app supplies to the jobs. In the tests, an invalid impression is sent as
 * ad_impression_error and logged as invalid.
 */
package com.appvestor.android.stats.ads

/** Implemented by the app for each ad impression it reports. */
interface AdImpressionProvider {
    val isValid: Boolean
    val adPlatform: String
    val adSource: String
    val adFormat: AdFormat
    val adUnitId: String
    val value: Double
    val precision: String
    val currency: String
}

enum class AdFormat { BANNER, INTERSTITIAL, REWARDED, NATIVE }
