package com.app.beatbox_chatter.holders

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.app.beatbox_chatter.R
import com.app.beatbox_chatter.models.BBCIMessage
import com.app.beatbox_chatter.utils.BBCDateUtils
import com.stfalcon.chatkit.messages.MessageHolders

/**
 * A text message from the opponent: text, time and the sender's avatar.
 */
class BBCCustomIncomingMessageViewHolder(itemView: View, payload: Any?) :
    MessageHolders.IncomingTextMessageViewHolder<BBCIMessage>(itemView, payload) {

    private val messageText: TextView = itemView.findViewById(R.id.messageText)
    private val messageTime: TextView = itemView.findViewById(R.id.messageTime)
    private val userAvatar: ImageView = itemView.findViewById(R.id.messageUserAvatar)

    override fun onBind(data: BBCIMessage) {
        messageText.text = data.text
        messageTime.text = BBCDateUtils.getStringTimeFromDateAMFormat(data.createdAt)
        // Picasso rejects an empty path, so a blank avatar URL loads only the placeholder.
        imageLoader?.loadImage(userAvatar, data.user.avatar?.takeIf { it.isNotBlank() }, null)
    }
}
