/*
 * Robolectric tests of the chat screen against the test backend. Accounts and messages are set up
 * through Backend calls, the screen is opened from the chats list with openChatFromList, and its
 * rows are compared as short strings. rows turns each bound row into a side mark plus its visible
 * texts with times as "t", and assertRows polls until they match, giving live updates time to
 * arrive. The tests cover the header, history order and the read mark, the empty placeholder and
 * sending, live messages and reconnects, and error reporting, a recreated view and closing the
 * Realm.
 */
package com.app.beatbox_chatter

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.app.beatbox_chatter.chat.BBCChatIntentService
import com.app.beatbox_chatter.chat.BBCChatService
import com.app.beatbox_chatter.holders.BBCCustomIncomingMessageViewHolder
import com.app.beatbox_chatter.holders.BBCCustomOutcomingMessageViewHolder
import com.app.beatbox_chatter.ui.chat.BBCChatViewModel
import com.app.beatbox_chatter.ui.chat.BCChatFragment
import com.makeramen.roundedimageview.RoundedDrawable
import com.makeramen.roundedimageview.RoundedImageView
import com.squareup.picasso.Picasso
import com.stfalcon.chatkit.messages.MessageInput
import io.realm.Realm
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.Duration
import javax.imageio.ImageIO

/** Signs in, taps the only chat of the chats tab and waits for its conversation channel, as a user would. */
internal fun BBCTest.openChatFromList(me: Account): BCChatActivity {
    val main = openChats(me)
    val chats = main.findViewById<RecyclerView>(R.id.chats_rv)
    waitUntil("chat listed") { chats.childCount > 0 }
    chats.getChildAt(0).findViewById<View>(R.id.chat_item).performClick()
    // Clicking a row only records the intent; the chat activity is built here from that recorded
    // intent.
    val chat = Robolectric.buildActivity(BCChatActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    // Android would run the services the screens start; Robolectric only records them.
    while (true) {
        val service = shadowOf(app).nextStartedService ?: break
        // startCommand(0, 1) delivers the recorded intent as a start with no flags and start id 1.
        Robolectric.buildService(BBCChatIntentService::class.java, service).create().startCommand(0, 1)
    }
    // The screen is returned only after its room's channel logs a connection, so messages sent
    // afterwards by the tests can be expected live.
    waitUntil("conversation channel") {
        ShadowLog.getLogsForTag("BeatboxerLog").any { it.msg.startsWith("BBCChatChannel subscription.onConnected") }
    }
    return chat
}

/** A view of the message input bar by its description: "Message", "Send", "Record a voice message". */
internal fun chatInput(chat: Activity, description: String): View = chat.findViewById<MessageInput>(R.id.input)
    .let { input -> (0 until input.childCount).map { input.getChildAt(it) }.first { it.contentDescription == description } }

/**
 * The conversation's messages as the server lists them for this account's token; the tests treat
 * first() as the newest.
 */
internal fun serverMessages(account: Account, chatId: Int) =
    Backend.call("GET", "/conversations/$chatId/messages", token = account.token).second.getJSONArray("messages")
        .let { list -> (0 until list.length()).map { list.getJSONObject(it) } }

/** A tall screen, so a short history is laid out whole. */
@Config(qualifiers = "h900dp")
class BBCChatTest : BBCTest() {

    /**
     * Matches the row times, e.g. "9:05 PM" or "12:30AM", so rows can replace them with "t".
     */
    private val time = Regex("\\d{1,2}:\\d{2}\\s?[AP]M")

    /** The rows newest first: "<" incoming, ">" outgoing, a time as "t", "?" not laid out yet. */
    private fun rows(chat: Activity): List<String> {
        val list = chat.findViewById<RecyclerView>(R.id.messagesList)
        return (0 until list.adapter!!.itemCount).map { position ->
            val holder = list.findViewHolderForAdapterPosition(position) ?: return@map "?"
            // Only text message holders get a side mark; the date header gives just its text, e.g.
            // "Today".
            val side = when (holder) { is BBCCustomIncomingMessageViewHolder -> "< "; is BBCCustomOutcomingMessageViewHolder -> "> "; else -> "" }
            side + texts(holder.itemView).joinToString(" ") { if (it.matches(time)) "t" else it }
        }
    }

    private fun assertRows(chat: Activity, vararg expected: String) {
        // A timeout in the wait is swallowed so that the assert below reports the actual rows
        // instead of a bare timeout.
        runCatching { waitUntil { rows(chat) == expected.toList() } }
        assertEquals(expected.toList(), rows(chat))
    }

    private fun readBy(reader: Account, chatId: Int, message: JSONObject) =
        Backend.call("PUT", "/conversations/$chatId/messages/${message.getInt("id")}/read", JSONObject(), reader.token)

    private fun setAvatar(account: Account) {
        // Uploads an avatar the way a client does: asks for an attachment, PUTs a 64×64 PNG to its
        // presigned URL, then sets the public URL as the avatar.
        val links = Backend.call("POST", "/attachments", JSONObject().put("filename", "face.png"), account.token).second
            .getJSONObject("attachment")
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "png", it) }
        Backend.http.newCall(Request.Builder().url(links.getString("presigned_url"))
            .put(RequestBody.create(MediaType.parse("image/png"), png.toByteArray())).build()).execute().close()
        Backend.call("POST", "/users/${account.id}/avatar", JSONObject().put("media_url", links.getString("public_url")), account.token)
    }

    /** The shown image's width (the placeholder's is 48); Picasso hands results over after a delay, so time moves on. */
    private fun imageWidth(view: RoundedImageView): Int? {
        // Lets 100 ms of main-looper time pass so Picasso's delayed delivery can run; callers poll
        // this inside waitUntil.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // The width of the bitmap behind a rounded drawable; null for any other drawable.
        return (view.drawable as? RoundedDrawable)?.sourceBitmap?.width
    }

    @Test
    fun chatScreenShowsHeaderHistoryAndReadMark() {
        // The clock in the names keeps accounts distinct between tests.
        val me = Account.create("Me${System.nanoTime()}")
        val other = Account.create("Other${System.nanoTime()}")
        other.put(JSONObject().put("name", other.name).put("status", "Beatboxing all day"))
        setAvatar(other)
        // Makes the opponent a teacher, so the header's teacher badge is expected visible.
        Backend.server.certifyTeacher(other.id)
        val chatId = me.conversationWith(other)
        me.send(chatId, "first")
        // Only "second" is read by the opponent, so the expected rows put "Read" on it and not on
        // the newer "third".
        readBy(other, chatId, me.send(chatId, "second"))
        me.send(chatId, "third")
        other.send(chatId, "hello")

        val chat = openChatFromList(me)
        assertEquals(other.name, chat.findViewById<TextView>(R.id.user_name).text.toString())
        assertEquals("Beatboxing all day", chat.findViewById<TextView>(R.id.user_status).text.toString())
        assertEquals(View.VISIBLE, chat.findViewById<View>(R.id.teacher_badge).visibility)
        waitUntil("header avatar") { imageWidth(chat.findViewById(R.id.user_nearby_avatar)) == 40 }
        // Newest first: the incoming "hello" on top and the date header last.
        assertRows(chat, "< hello t", "> third t", "> second t Read", "> first t", "Today")
        val hello = chat.findViewById<RecyclerView>(R.id.messagesList).findViewHolderForAdapterPosition(0)!!.itemView
        waitUntil("row avatar") { imageWidth(hello.findViewById(R.id.messageUserAvatar)) == 400 }
        assertEquals(View.GONE, chat.findViewById<View>(R.id.no_messages_placeholder).visibility)
        // Opening the chat marks the opponent's newest message as read on the server.
        waitUntil("hello read on the server") { serverMessages(other, chatId).first().getBoolean("read_status") }
        // The screen's own read of "hello" leaves the mark where the opponent read; "bye" comes after any answer to it.
        other.send(chatId, "bye")
        assertRows(chat, "< bye t", "< hello t", "> third t", "> second t Read", "> first t", "Today")
    }

    @Test
    fun emptyChatShowsPlaceholderUntilASentMessageArrives() {
        val me = Account.create("Me${System.nanoTime()}")
        val other = Account.create("Other${System.nanoTime()}")
        val chatId = me.conversationWith(other)

        val chat = openChatFromList(me)
        val placeholder = chat.findViewById<View>(R.id.no_messages_placeholder)
        // An empty history shows the placeholder; this opponent is not certified, so there is no
        // teacher badge.
        waitUntil("placeholder") { placeholder.visibility == View.VISIBLE }
        assertEquals(View.GONE, chat.findViewById<View>(R.id.teacher_badge).visibility)

        (chatInput(chat, "Message") as EditText).setText("Hi there")
        chatInput(chat, "Send").performClick()
        // The sent message appears under the "Today" header and the placeholder is hidden.
        assertRows(chat, "> Hi there t", "Today")
        assertEquals(View.GONE, placeholder.visibility)
        // The message is stored on the server once, as the opponent sees it.
        assertEquals(listOf("Hi there"), serverMessages(other, chatId).map { it.getString("text") })
        // The service's end stops the room's channel; the announcement channel (-1) stays.
        Robolectric.buildService(BBCChatIntentService::class.java).create().destroy()
        // activeChatRoomsMap is private and static, so it is read by reflection with a null
        // receiver.
        assertEquals(setOf(-1), (BBCChatService::class.java.getDeclaredField("activeChatRoomsMap")
            .apply { isAccessible = true }.get(null) as Map<*, *>).keys)
    }

    @Test
    fun liveMessagesAppearAndTheReadMarkMoves() {
        val me = Account.create("Me${System.nanoTime()}")
        val other = Account.create("Other${System.nanoTime()}")
        val chatId = me.conversationWith(other)
        // "one" is read before the screen opens and "two" after, so the mark is seen to move from
        // one message to the other.
        readBy(other, chatId, me.send(chatId, "one"))
        val two = me.send(chatId, "two")

        val chat = openChatFromList(me)
        assertRows(chat, "> two t", "> one t Read", "Today")
        readBy(other, chatId, two)
        assertRows(chat, "> two t Read", "> one t", "Today")
        other.send(chatId, "live")
        assertRows(chat, "< live t", "> two t Read", "> one t", "Today")
        // The screen reports "live" as read before the connection is dropped.
        waitUntil("live read on the server") { serverMessages(other, chatId).first().getBoolean("read_status") }

        // Each dropped connection is made again after a pause; a message then still comes once.
        fun connects() = ShadowLog.getLogsForTag("BeatboxerLog").count { it.msg == "BBCChatChannel subscription.onConnected chatRoomId = $chatId" }
        // connects() starts at 1 from opening, so after drop n it must exceed n to prove one more
        // connection than drops.
        for (drop in 1..2) {
            Backend.server.dropCables()
            // Each poll lets a second of main-looper time pass, so the pause before reconnecting
            // can elapse.
            waitUntil("connected again") { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); connects() > drop }
        }
        other.send(chatId, "again")
        // "again" shows in exactly one row after two reconnects.
        assertRows(chat, "< again t", "< live t", "> two t Read", "> one t", "Today")
    }

    @Test
    fun failedAnswersReportErrorsRecreatedViewShowsEachMessageOnceAndLeavingClosesTheStore() {
        val me = Account.create("Me${System.nanoTime()}")
        val other = Account.create("Other${System.nanoTime()}")
        val chatId = me.conversationWith(other)
        // The first load of the messages fails, and its toast is expected to name status 502.
        Backend.server.failNext("GET conversations/#/messages")
        val chat = openChatFromList(me)
        waitUntil("load error shown") { ShadowToast.getTextOfLatestToast()?.contains("502") == true }
        val fragment = chat.supportFragmentManager.findFragmentByTag(BCChatFragment::class.java.name)!!
        val model = ViewModelProvider(fragment).get(BBCChatViewModel::class.java)
        // The send fails with 404 and an empty JSON body; the code must still reach
        // sendMessageResultError.
        Backend.server.failNext("POST conversations/#/messages", 404, "{}")
        (chatInput(chat, "Message") as EditText).setText("lost")
        chatInput(chat, "Send").performClick()
        waitUntil("send error") { model.sendMessageResultError.value?.contains("404") == true }

        // Detaching and attaching rebuilds the fragment's view while its view model stays, so an
        // empty reload followed by a single "once" row shows no message is bound twice.
        chat.supportFragmentManager.beginTransaction().detach(fragment).commitNow()
        chat.supportFragmentManager.beginTransaction().attach(fragment).commitNow()
        waitUntil("reloaded") { chat.findViewById<View>(R.id.no_messages_placeholder).visibility == View.VISIBLE }
        other.send(chatId, "once")
        assertRows(chat, "< once t", "Today")

        // Removing the fragment clears its view model; its private realm is read by reflection and
        // must then be closed.
        chat.supportFragmentManager.beginTransaction().remove(fragment).commitNow()
        val realm = BBCChatViewModel::class.java.getDeclaredField("realm").apply { isAccessible = true }.get(model) as Realm
        assertTrue(realm.isClosed)
    }
}
