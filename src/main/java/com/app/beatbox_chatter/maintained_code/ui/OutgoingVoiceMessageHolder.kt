package com.app.beatbox_chatter.maintained_code.ui

import android.view.View
import com.app.beatbox_chatter.R
import com.app.beatbox_chatter.models.BBCIMessage
import com.app.beatbox_chatter.ui.chat.BCChatFragment
import com.stfalcon.chatkit.messages.MessageHolders

/**
 * Outgoing Voice Message Holder
 *
 * View holder to render outgoing voice messages
 *
 * @constructor
 * Create an outgoing voice message holder
 *
 * @param view The current view
 * @param payload An object if payload is provided
 */
class OutgoingVoiceMessageHolder(val view: View, payload: Any?): MessageHolders.OutcomingTextMessageViewHolder<BBCIMessage>(view, payload), VoiceMessageHolder {

    override fun onBind(data: BBCIMessage) {
        // The cast throws on bind unless the payload is a non-null
        // BCChatFragment.AudioMessageListener.
        bindHolder(view, payload as BCChatFragment.AudioMessageListener, data)
        // Both branches set visibility because views are reused, so one message's read mark cannot
        // show on another.
        view.findViewById<View>(R.id.is_read).visibility = if (data.isRead) View.VISIBLE else View.GONE
    }
}
