/*
 * Holds the application context that StatsUtils and the jobs read, and logs named events with an
 * optional Bundle to Firebase Analytics.
 */
package com.appvestor.android.stats

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

object AppvestorStats {

    /** Set by the app before any job runs. */
    lateinit var applicationContext: Context

    fun sendFirebaseEvent(name: String, bundle: Bundle? = null) {
        FirebaseAnalytics.getInstance(applicationContext).logEvent(name, bundle)
    }
}
