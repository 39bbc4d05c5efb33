// Stand-in for Firebase Analytics, which no registry here serves: it writes each event with its
// params to android.util.Log under the tag "FirebaseAnalytics".
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {

    fun logEvent(name: String, params: Bundle?) {
        Log.i("FirebaseAnalytics", "$name $params")
    }

    companion object {
        /**
         * This stub makes a new object on every call, unlike Firebase Analytics, whose getInstance
         * returns one shared instance.
         */
        fun getInstance(context: Context) = FirebaseAnalytics()
    }
}
