package com.app.beatbox_chatter.interfaces

import com.app.beatbox_chatter.models.BBCMessage
import org.json.JSONObject

/**
 * Implemented by the screens that show live chat updates from the broadcasts of the chat channels.
 */
interface BBCChatInterface {
    fun messageIncoming(message: BBCMessage, stringJSON: JSONObject)
    fun messagesRead()
}
