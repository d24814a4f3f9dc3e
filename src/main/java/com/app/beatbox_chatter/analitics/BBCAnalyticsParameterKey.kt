/*
 * Parameter keys as strings, such as CHAT_ID giving "chat_id".
 */
package com.app.beatbox_chatter.analitics

enum class BBCAnalyticsParameterKey(val parameterKey: String) {
    SCREEN_TITLE("screen_title"),
    USER_ID("user_id"),
    CHAT_ID("chat_id")
}
