/*
 * Logs screen views and user interactions to Firebase Analytics, tagging each event with the
 * screen that was recorded last. The constructor enables collection and sets the session timeout
 * once. trackScreen stores the screen name in shared state and logs a screen_view event. Both
 * logInteraction overloads read that stored name into their event parameters, so trackScreen has
 * to run first for interactions to carry a screen.
 */
package com.norvabex.nativediagnostic.api

import android.content.Context
import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics
import com.norvabex.nativediagnostic.logging.DLog

class AnalyticsUtil(context: Context) {
    private val firebaseAnalytics: FirebaseAnalytics

    /**
     * Set only by trackScreen and null until its first call, so interactions logged before any
     * screen is tracked are built with a null screen-name parameter.
     */
    private var currentScreenName: String? = null
    private var isDebugMode : Boolean = false

    // MARK: - Constructor
    init {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context)
        DLog.d("AnalyticsUtil", "Initialized. Debug mode: $isDebugMode")

        if (isDebugMode) {
            firebaseAnalytics.setAnalyticsCollectionEnabled(true)
            // The timeout is in milliseconds, so 1000000 is about 16.7 minutes, against 1800000
            // for 30 minutes in the other branch.
            firebaseAnalytics.setSessionTimeoutDuration(1000000L) // Reduce the session timeout duration in Debug mode
            DLog.d("AnalyticsUtil", "Firebase Analytics is in Debug mode. Logging is enabled.")
        } else {
            firebaseAnalytics.setAnalyticsCollectionEnabled(true)
            firebaseAnalytics.setSessionTimeoutDuration(1800000L) // 30 minutes session timeout
            DLog.d("AnalyticsUtil", "Firebase Analytics is in Release mode. Logging is disabled.")
        }
    }
    // MARK: - Public Methods
    fun trackScreen(screenName: String) {
        currentScreenName = screenName

        DLog.d("AnalyticsUtil", "trackScreen called with: $screenName")
        if (isDebugMode) {
            DLog.d("AnalyticsUtil", "Tracking screen: $screenName")
        }

        val params = Bundle()
        params.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName)
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params)
    }

    fun logInteraction(interactionName: String, key: String, value: String) {
        DLog.d("AnalyticsUtil", "logInteraction called with: $interactionName, $key = $value")

        if (isDebugMode) {
            DLog.d("AnalyticsUtil", "Logging interaction: $interactionName with $key = $value")
        }

        val params = Bundle()
        params.putString(FirebaseAnalytics.Param.SCREEN_NAME, currentScreenName)
        // The caller's pair is added after the screen name, so a key equal to the screen-name
        // parameter overwrites the stored screen.
        params.putString(key, value)
        // The interaction name is used unchanged as the Firebase event name.
        firebaseAnalytics.logEvent(interactionName, params)
    }

    fun logInteraction(interactionName: String) {
        DLog.d("AnalyticsUtil", "logInteraction called with: $interactionName")

        if (isDebugMode) {
            DLog.d("AnalyticsUtil", "Logging interaction: $interactionName")
        }

        val params = Bundle()
        params.putString(FirebaseAnalytics.Param.SCREEN_NAME, currentScreenName)
        firebaseAnalytics.logEvent(interactionName, params)
    }



}
