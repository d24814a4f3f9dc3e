/*
 * Shows chats in a RecyclerView, one row per chat with the first user's name, avatar and teacher
 * badge, a summary of the last message, its time and an unread count. The adapter works on the
 * list passed to its constructor, and getSourceList hands that same list back. addChatsToList
 * replaces its contents, and updateChatItem applies an incoming message to its conversation and
 * then sorts the chats. Each change calls notifyDataSetChanged, so every row is rebound. Row taps
 * reach the listener with the chat bound to that row.
 */
package com.app.beatbox_chatter.ui.chats

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.app.beatbox_chatter.R
import com.app.beatbox_chatter.customviews.BCCustomFontTextView
import com.app.beatbox_chatter.maintained_code.models.VoiceMessage
import com.app.beatbox_chatter.models.BBCChat
import com.app.beatbox_chatter.models.BBCMessage
import com.bumptech.glide.Glide
import com.makeramen.roundedimageview.RoundedImageView

class BCChatsAdapter(data: ArrayList<BBCChat>, val context: Context, private val adapterInteraction: OnChatItemClickListener) : RecyclerView.Adapter<BCChatsAdapter.ChatViewHolder>() {

    interface OnChatItemClickListener{
        fun onChatItemClicked(chat: BBCChat?)
    }

    private var dataSet =  arrayListOf<BBCChat>()

    init {
        dataSet = arrayListOf()
        // The adapter keeps the caller's list itself rather than a copy, so clearing or sorting
        // here also changes that list.
        dataSet = data
    }

    fun addChatsToList(chats: ArrayList<BBCChat>){
        removeAllUsers()
        dataSet.addAll(chats)
        notifyDataSetChanged()
    }

    fun updateChatItem(messageForChat: BBCMessage){
        dataSet.forEach {
            // Every chat whose id equals the message's conversationId takes it as its last
            // message. If none match, only the sort below changes the list.
            if (it.id == messageForChat.conversationId){
             it.lastMessage = messageForChat
            }
        }

        try {
            // Only the first matching chat's count changes: 3 becomes 4, but a null count becomes
            // 0, because null?.plus(1) is null and the elvis gives 0. If no chat matches, first
            // throws NoSuchElementException, which is caught and ignored.
            dataSet.first { it.id ==  messageForChat.conversationId}.unreadCount = dataSet.first { it.id ==  messageForChat.conversationId}.unreadCount?.plus(1)?:0
        }catch (e: NoSuchElementException){

        }

        if (dataSet.size > 1)
            // The largest lastMessDateInMilliseconds comes first.
            dataSet.sortByDescending { it.lastMessDateInMilliseconds }
        notifyDataSetChanged()
    }

    fun removeAllUsers(){
        dataSet.clear()
        notifyDataSetChanged()
    }

    class ChatViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val userAvatar: RoundedImageView = itemView.findViewById(R.id.user_nearby_avatar)
        val userName: BCCustomFontTextView = itemView.findViewById(R.id.user_name)
        val userLastMessage: BCCustomFontTextView = itemView.findViewById(R.id.user_message)
        val chatItem: RelativeLayout = itemView.findViewById(R.id.chat_item)
        val timeTV: BCCustomFontTextView = itemView.findViewById(R.id.time_tv)
        val teacherBadge: ViewGroup = itemView.findViewById(R.id.teacher_badge)
        val unreadMessages = itemView.findViewById<AppCompatTextView>(R.id.count_tv)
        val unreadContainer = itemView.findViewById<View>(R.id.unread_container)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChatViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.chat_item, parent, false)

        return ChatViewHolder(view)
    }

    override fun onBindViewHolder(holder: ChatViewHolder, listPosition: Int) {
        val chat = dataSet[listPosition]

        // The elvis operator binds tighter than the comparison, so a null users list counts as
        // zero users. Only the first user is ever shown.
        if (chat.users?.size ?: 0 > 0) {
            holder.userName.text = chat.users?.get(0)?.name ?: "No Name"
            if (chat.users?.get(0)?.isTeacher == true)
                holder.teacherBadge.visibility = View.VISIBLE
            else
                holder.teacherBadge.visibility = View.GONE
        } else {
            // A recycled row must not keep the previous chat's user.
            holder.userName.text = "No Name"
            holder.teacherBadge.visibility = View.GONE
        }
        val lastMessage = chat.lastMessage
        // An attachment takes priority over text. A voice type shows "Voice message" and any other
        // type shows "Image". A missing last message, or one with neither attachment nor text,
        // gets the placeholder.
        if (lastMessage?.attachment != null ){
            if (chat.lastMessage?.attachment?.type == VoiceMessage.typeKey) {
                    holder.userLastMessage.text = "Voice message"
            } else{
                holder.userLastMessage.text = "Image"
            }
        }else if (chat.lastMessage?.attachment == null && chat.lastMessage?.text == null){
            holder.userLastMessage.text = "No messages in this chat yet…"
        } else {
            holder.userLastMessage.text = chat.lastMessage?.text
        }

        // The listener is set again on each bind, so a recycled row reports the chat it now shows.
        holder.chatItem.setOnClickListener { adapterInteraction.onChatItemClicked(chat) }

        if (chat.users?.size ?: 0 > 0) {
            val avatar = chat.users?.get(0)?.avatar?.createResultPhotoUrl(400, 400)
            Glide.with(context).load(avatar).into(holder.userAvatar)
        } else {
            // With no users, clear stops any pending load and empties the image, so the row does
            // not keep an earlier avatar.
            Glide.with(context).clear(holder.userAvatar)
        }

        holder.timeTV.text = chat.lastMessDateOrTimeString


        // Both branches set visibility and time colour, so a recycled row never keeps an earlier
        // chat's unread state.
        if (chat.unreadCount == 0L || chat.unreadCount == null) {
            holder.unreadContainer.visibility = View.GONE
            holder.timeTV.setTextColor(ContextCompat.getColor(context, R.color.color_3))
        }
        else {
            // Counts above 9 are shown as "9+"
            val count = Math.min(9, chat.unreadCount!!).toString()
            // For a count of 12, min gives "9" and this gives "9+". For a count of 5 it gives "5".
            val countText = if (chat.unreadCount!! > 9) "$count+" else count
            holder.timeTV.setTextColor(ContextCompat.getColor(context, R.color.color_7))
            holder.unreadContainer.visibility = View.VISIBLE
            holder.unreadMessages.text = countText
        }
    }

    /**
     * The live list is returned. Changes made through it reach the screen only after a notify
     * call.
     */
    fun getSourceList(): ArrayList<BBCChat> {
        return dataSet
    }


    override fun getItemCount(): Int {
        return dataSet.size
    }
}
