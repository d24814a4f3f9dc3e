/*
 * Pairs each app area with the lower-case text held in customTitle, e.g. PROFILE gives "profile".
 */
package com.app.beatbox_chatter.analitics

enum class BBCAnalyticsCustomValues(val customTitle: String) {
    NEARBY("nearby"),
    LIST_OF_CHATS("list_of_chats"),
    OPEN_CHAT("open_chat"),
    PROFILE("profile"),
    WELCOME("welcome"),
    VERIFICATION("verification"),
    USERNAME("username")
}
