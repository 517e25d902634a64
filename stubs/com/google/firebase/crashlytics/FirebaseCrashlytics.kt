// Stand-in for Firebase Crashlytics, which no reachable registry serves whole: it logs each report
// to the device log instead of sending it.
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics private constructor() {
    fun recordException(e: Throwable) {
        Log.e("FirebaseCrashlytics", e.toString(), e)
    }

    companion object {
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}
