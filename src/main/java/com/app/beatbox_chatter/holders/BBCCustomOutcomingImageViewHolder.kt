package com.app.beatbox_chatter.holders

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.app.beatbox_chatter.R
import com.app.beatbox_chatter.models.BBCIMessage
import com.app.beatbox_chatter.utils.BBCDateUtils
import com.stfalcon.chatkit.messages.MessageHolders

/**
 * A photo sent by this user: the photo, time and the read mark.
 */
class BBCCustomOutcomingImageViewHolder(itemView: View, payload: Any?) :
    MessageHolders.OutcomingImageMessageViewHolder<BBCIMessage>(itemView, payload) {

    private val image: ImageView = itemView.findViewById(R.id.image)
    private val messageTime: TextView = itemView.findViewById(R.id.messageTime)
    private val isRead: View = itemView.findViewById(R.id.is_read)

    override fun onBind(data: BBCIMessage) {
        imageLoader?.loadImage(image, data.imageUrl, null)
        messageTime.text = BBCDateUtils.getStringTimeFromDateAMFormat(data.createdAt)
        // Rows are reused, so the mark is hidden as well as shown.
        isRead.visibility = if (data.isRead) View.VISIBLE else View.GONE
    }
}
