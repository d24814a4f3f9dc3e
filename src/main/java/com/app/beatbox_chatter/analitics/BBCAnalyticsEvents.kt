/*
 * Pairs each event with the string logged to analytics; BBCAnalytics logs only the last four.
 */
package com.app.beatbox_chatter.analitics

enum class BBCAnalyticsEvents(val event: String) {
    SESSION_START("session_start"),
    ACTIVE_USERS("active_users"),
    SCREEN_VIEW("screen_view"),
    SESSION_DURATION("session_duration"),
    IMAGE_SEND("image_sent"),
    LINK_VISIT("link_visit"),
    NEW_NEARBY_CHAT("new_nearby_chat"),
    NEARBY_SEARCH("nearby_search")
}
