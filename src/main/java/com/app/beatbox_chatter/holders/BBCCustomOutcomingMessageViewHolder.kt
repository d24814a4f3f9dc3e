package com.app.beatbox_chatter.holders

import android.view.View
import android.widget.TextView

import com.app.beatbox_chatter.R
import com.app.beatbox_chatter.models.BBCIMessage
import com.app.beatbox_chatter.utils.BBCDateUtils
import com.stfalcon.chatkit.messages.MessageHolders

/**
 * A text message sent by this user: text, time and the read mark.
 */
class BBCCustomOutcomingMessageViewHolder(itemView: View, payload: Any?) :
    MessageHolders.OutcomingTextMessageViewHolder<BBCIMessage>(itemView, payload) {

    private val messageText: TextView = itemView.findViewById(R.id.messageText)
    private val messageTime: TextView = itemView.findViewById(R.id.messageTime)
    private val isRead: View = itemView.findViewById(R.id.is_read)

    override fun onBind(data: BBCIMessage) {
        messageText.text = data.text
        messageTime.text = BBCDateUtils.getStringTimeFromDateAMFormat(data.createdAt)
        // Rows are reused, so the mark is hidden as well as shown.
        isRead.visibility = if (data.isRead) View.VISIBLE else View.GONE
    }
}
