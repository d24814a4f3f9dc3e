package com.app.beatbox_chatter.maintained_code.ui

import android.view.View
import com.app.beatbox_chatter.models.BBCIMessage
import com.app.beatbox_chatter.ui.chat.BCChatFragment
import com.stfalcon.chatkit.messages.MessageHolders

/**
 * Incoming Voice Message Holder
 *
 * View holder to render incoming voice messages
 *
 * @constructor
 * Create an incoming voice message holder
 *
 * @param view The current view
 * @param payload An object if payload is provided
 */
class IncomingVoiceMessageHolder(val view: View, payload: Any?) : MessageHolders.IncomingTextMessageViewHolder<BBCIMessage>(view, payload), VoiceMessageHolder {

    override fun onBind(data: BBCIMessage) {
        // The payload must be a BCChatFragment.AudioMessageListener; any other or null payload
        // makes this cast throw when the row is bound.
        bindHolder(view, payload as BCChatFragment.AudioMessageListener, data)
    }
}
