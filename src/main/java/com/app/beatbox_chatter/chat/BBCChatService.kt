/*
 * Process-wide registry of open chat connections keyed by room id, with the announcement channel
 * under -1, that also listens to all of them. Both the instance and the map live in the companion,
 * so they outlast any Context or service that uses them. The add methods create a channel only
 * when its key is absent, and constructing a channel starts its connection. Removal happens only
 * on a chat room disconnect, on announcement failure or through disconnectAllChats, each of which
 * stops the subscription before deleting the entry.
 */
package com.app.beatbox_chatter.chat

import android.content.Context

import java.util.HashMap

class BBCChatService(val context: Context) :
    BBCChatChannel.ChatRoomInteraction,
    BBCAnnouncementChannel.AnnouncementInteraction {

    companion object {

        /**
         * Created on the first getInstance call; the context passed on later calls is ignored.
         */
        private var instance: BBCChatService? = null

        /**
         * Values are Any because two channel types share the map, and callers cast according to
         * the key.
         */
        private var activeChatRoomsMap: HashMap<Int, Any> = hashMapOf()

        fun getInstance(context: Context): BBCChatService? {
            if (instance == null) {
                instance = BBCChatService(context)
            }
            return instance
        }
    }

    override fun onChatRoomConnected(chatRoomId: Int?) {}
    override fun onChatRoomRejected(chatRoomId: Int?) {}
    override fun onChatRoomReceived(chatRoomId: Int?) {}

    /**
     * Drops the room from the map so a later addChatChannelToMap builds a fresh channel.
     */
    override fun onChatRoomDisconnected(chatRoomId: Int?) {
        this.disconnectChat(chatRoomId ?: -1)
    }

    override fun onChatRoomFailed(chatRoomId: Int?) {}

    override fun onAnnouncementConnected() {}
    override fun onAnnouncementRejected() {}
    override fun onAnnouncementReceived() {}

    override fun onAnnouncementDisconnected() {}
    override fun onAnnouncementFailed() {
        this.disconnectAnnouncement()
    }

    private fun disconnectChat(chatRoomId: Int) {
        if (activeChatRoomsMap.containsKey(chatRoomId)) {
            val chatChannel = activeChatRoomsMap[chatRoomId] as BBCChatChannel
            chatChannel.stopSubscription()
            deleteChatRoom(chatRoomId)
        }
    }

    fun disconnectAllChats() {
        // This loops over a snapshot, because deleteChatRoom removes entries during the loop. The
        // announcement channel under -1 is no chat room and is skipped.
        for (chatRoom in activeChatRoomsMap.toList()) {
            // The safe cast skips entries that are not chat channels instead of throwing.
            val chatChannel = activeChatRoomsMap[chatRoom.first] as? BBCChatChannel ?: continue
            chatChannel.stopSubscription()
            deleteChatRoom(chatChannel.chatRoomId)
        }
    }

    /**
     * A duplicate id keeps the existing channel and starts no new connection; the shared map
     * itself is returned.
     */
    fun addChatChannelToMap(chatRoomId: Int): HashMap<Int, Any> {
        if (!activeChatRoomsMap.containsKey(chatRoomId)) {
            activeChatRoomsMap[chatRoomId] = BBCChatChannel(context, chatRoomId, this)
        }

        return activeChatRoomsMap
    }

    // The announcement channel is kept under the key -1
    fun addAnnouncementChatChannelToMap(): HashMap<Int, Any> {
        if (!activeChatRoomsMap.containsKey(-1)) {
            activeChatRoomsMap[-1] = BBCAnnouncementChannel(context, this)
        }

        return activeChatRoomsMap
    }

    private fun disconnectAnnouncement() {
        if (activeChatRoomsMap.containsKey(-1)) {
            val chatChannel = activeChatRoomsMap[-1] as BBCAnnouncementChannel
            chatChannel.stopSubscription()
            deleteChatRoom(-1)
        }
    }

    /**
     * Removing an absent key leaves the map unchanged.
     */
    private fun deleteChatRoom(chatRoomId: Int?): HashMap<Int, Any> {
        if (activeChatRoomsMap.containsKey(chatRoomId)) {
            activeChatRoomsMap.remove(chatRoomId)
        }

        return activeChatRoomsMap
    }
}
