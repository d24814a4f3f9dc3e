/*
 * Wraps Firebase Analytics in static helpers that take a nullable instance and do nothing when it
 * is null. The event helpers log the name from BBCAnalyticsEvents with no parameters, and
 * screenEvent reports the current screen for an activity. @JvmStatic lets Java callers call them
 * directly on the class.
 */
package com.app.beatbox_chatter.analitics

import android.app.Activity
import com.google.firebase.analytics.FirebaseAnalytics

class BBCAnalytics {
    companion object {
        @JvmStatic
        fun screenEvent(activity: Activity, screenTitle: String?, mFirebaseAnalytics: FirebaseAnalytics?) {
            // Passing null leaves the screen class override unset; screenTitle may also be null.
            mFirebaseAnalytics?.setCurrentScreen(activity, screenTitle, null)
        }

        @JvmStatic
        fun sendImageToChatEvent(mFirebaseAnalytics: FirebaseAnalytics?) {
            mFirebaseAnalytics?.logEvent(BBCAnalyticsEvents.IMAGE_SEND.event, null)
        }

        @JvmStatic
        fun visitLinkEvent(mFirebaseAnalytics: FirebaseAnalytics?) {
            mFirebaseAnalytics?.logEvent(BBCAnalyticsEvents.LINK_VISIT.event, null)
        }

        @JvmStatic
        fun createNewChatEvent(mFirebaseAnalytics: FirebaseAnalytics?) {
            mFirebaseAnalytics?.logEvent(BBCAnalyticsEvents.NEW_NEARBY_CHAT.event, null)
        }

        @JvmStatic
        fun searchRequestEvent(mFirebaseAnalytics: FirebaseAnalytics?) {
            mFirebaseAnalytics?.logEvent(BBCAnalyticsEvents.NEARBY_SEARCH.event, null)
        }
    }
}
