/*
 * Robolectric tests of the chats tab against the test backend. Each test builds chats through
 * Backend calls, opens the tab with openChats and compares rows as lists of visible texts without
 * the time. They cover order, unread badges and the click that opens a chat, the empty placeholder
 * and the sign-in redirect for an unknown token, search, a reload from the announcement channel,
 * and failed reloads with closing the tab's Realm.
 */
package com.app.beatbox_chatter

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.app.beatbox_chatter.chat.BBCChatIntentService
import com.app.beatbox_chatter.ui.chats.BCChatsFragment
import com.app.beatbox_chatter.ui.chats.BCChatsViewModel
import com.app.beatbox_chatter.utils.BBCPreferencesHelper
import com.google.android.material.bottomnavigation.BottomNavigationView
import io.realm.Realm
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

class BBCChatsTest : BBCTest() {
    /**
     * Five digits of the clock keep names short and distinct between runs.
     */
    private val tag = System.nanoTime() % 100000

    /** Each row's visible texts but its time. */
    private fun rows(activity: Activity): List<List<String>> {
        val list = activity.findViewById<RecyclerView>(R.id.chats_rv)
        // Only attached children are read, so rows lists what is laid out.
        return (0 until list.childCount).map { list.getChildAt(it) }
            .map { row -> texts(row) - row.findViewById<TextView>(R.id.time_tv).text.toString() }
    }

    private fun shown(activity: Activity, id: Int) = activity.findViewById<View>(id).isShown

    /**
     * Sends an attachment whose media URL ends in the type; the row then shows a label for the
     * file_type, "Voice message" or "Image".
     */
    private fun sendMedia(from: Account, chat: Int, type: String) = Backend.call("POST", "/conversations/$chat/messages",
        JSONObject().put("attachment", JSONObject().put("media_url", "${Backend.url}/f/$tag.$type").put("file_type", type)), from.token)

    @Test
    fun listShowsChatsNewestFirstWithBadgesAndOpensAChat() {
        val me = Account.create("Me$tag")
        Account.create("Quiet$tag").conversationWith(me)
        val teacher = Account.create("Teacher$tag")
        Backend.server.certifyTeacher(teacher.id)
        val voiceChat = teacher.conversationWith(me)
        sendMedia(teacher, voiceChat, "voice")
        val chatty = Account.create("Chatty$tag")
        val chat = chatty.conversationWith(me)
        // Ten unread messages show as the badge "9+".
        repeat(10) { chatty.send(chat, "Hi $it") }
        // The photo is sent by me, so its chat has no unread badge; being the newest, it is listed
        // first.
        sendMedia(me, me.conversationWith(Account.create("Photo$tag")), "image")

        val activity = openChats(me)
        waitUntil("chats") { rows(activity).size == 4 }
        // Newest first; an unread count leads its row, the teacher's row adds "Teacher", and a
        // chat with no messages shows the placeholder text.
        assertEquals(listOf(listOf("Photo$tag", "Image"), listOf("9+", "Chatty$tag", "Hi 9"),
            listOf("1", "Teacher$tag", "Teacher", "Voice message"), listOf("Quiet$tag", "No messages in this chat yet…")), rows(activity))
        assertTrue(!shown(activity, R.id.no_chats_container))

        // Row 2 is the teacher's chat, so the started intent carries its chat id, the opponent's
        // id and the teacher flag.
        activity.findViewById<RecyclerView>(R.id.chats_rv).getChildAt(2).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(BCChatActivity::class.java.name, started.component?.className)
        assertEquals(voiceChat, started.getIntExtra("chatId", -1))
        assertEquals(teacher.id, started.getIntExtra("opponentId", -1))
        assertTrue(started.getBooleanExtra("isTeacher", false))
    }

    @Test
    fun noChatsShowPlaceholderAndUnknownTokenOpensSignIn() {
        val activity = openChats(Account.create("Lonely$tag"))
        waitUntil("placeholder") { shown(activity, R.id.no_chats_container) }
        assertTrue(texts(activity).contains(app.getString(R.string.no_chats)))

        // With an unknown bearer token, the main screen finishes and opens sign-in.
        BBCPreferencesHelper(app).bearerToken = "Bearer unknown"
        val stale = Robolectric.buildActivity(BCMainActivity::class.java).setup().get()
        waitUntil("sign-in") { stale.isFinishing }
        assertEquals(BCSignInActivity::class.java.name, shadowOf(stale).nextStartedActivity.component?.className)
    }

    @Test
    fun searchFiltersByNameShowsNoMatchAndReloadsOnClose() {
        val me = Account.create("Me$tag")
        for (name in listOf("Alice$tag", "Bob$tag")) Account.create(name).let { it.send(it.conversationWith(me), "From $name") }
        val activity = openChats(me)
        waitUntil("chats") { rows(activity).size == 2 }

        activity.findViewById<View>(R.id.search_button_ic).performClick()
        val search = activity.findViewById<EditText>(R.id.search_et)
        // "aLI" matches Alice, so the filter ignores case and matches part of a name.
        search.setText("aLI")
        // Lets the filter apply before the rows are read.
        idle()
        assertEquals(listOf(listOf("1", "Alice$tag", "From Alice$tag")), rows(activity))
        search.setText("zed")
        idle()
        assertEquals(0, rows(activity).size)
        assertTrue(shown(activity, R.id.no_search_chats_container))

        val carol = Account.create("Carol$tag")
        carol.send(carol.conversationWith(me), "New one")
        // Carol's chat is created while search is open; closing search reloads from the server, so
        // she appears on top.
        activity.findViewById<View>(R.id.search_close_btn).performClick()
        waitUntil("reloaded") { rows(activity).size == 3 }
        assertEquals(listOf("Carol$tag", "Bob$tag", "Alice$tag"), rows(activity).map { it[1] })
        assertTrue(!shown(activity, R.id.no_search_chats_container) && !shown(activity, R.id.search_et))
    }

    @Test
    fun messageOnAnnouncementChannelReloadsTheList() {
        val me = Account.create("Me$tag")
        val activity = openChats(me)
        waitUntil("placeholder") { shown(activity, R.id.no_chats_container) }

        // Robolectric only records started services; run the one the main screen started.
        val intent = shadowOf(app).nextStartedService
        assertEquals(BBCChatIntentService::class.java.name, intent.component?.className)
        Robolectric.buildService(BBCChatIntentService::class.java, intent).create().startCommand(0, 1)
        waitUntil("announcement channel") {
            ShadowLog.getLogsForTag("BeatboxerLog").any { it.msg.contains("BBCAnnouncementChannel subscription.onConnected") }
        }

        val dave = Account.create("Dave$tag")
        dave.send(dave.conversationWith(me), "Live hello")
        // The new chat appears without a manual reload.
        waitUntil("live chat") { rows(activity) == listOf(listOf("1", "Dave$tag", "Live hello")) }
        // The payload goes to this app's receivers only.
        assertEquals(setOf(app.packageName), shadowOf(app).broadcastIntents
            .filter { it.action == BBCChatIntentService.actionAnnouncementMainIntentService }.map { it.`package` }.toSet())
    }

    @Test
    fun failedReloadShowsAnErrorAndLeavingTheTabClosesItsStore() {
        val activity = openChats(Account.create("Me$tag"))
        val model = ViewModelProvider(activity.supportFragmentManager.findFragmentByTag(BCChatsFragment::class.java.name)!!)
            .get(BCChatsViewModel::class.java)
        // A gateway's HTML page, then JSON without the "error" key.
        for ((code, body) in listOf(502 to "<html><body>Bad Gateway</body></html>", 404 to "{}")) {
            Backend.server.failNext("GET conversations", code, body)
            // Opening and closing search forces a reload, which fails with the queued code.
            activity.findViewById<View>(R.id.search_button_ic).performClick()
            activity.findViewById<View>(R.id.search_close_btn).performClick()
            // The toast must name the status code for both the HTML body and the JSON without the
            // key.
            waitUntil("error $code shown") { ShadowToast.getTextOfLatestToast()?.contains("$code") == true }
        }
        // Switching to the profile tab leaves the chats tab; its view model's private realm must
        // then be closed.
        activity.findViewById<BottomNavigationView>(R.id.navigationView).selectedItemId = R.id.navigation_profile
        idle()
        val realm = BCChatsViewModel::class.java.getDeclaredField("realm").apply { isAccessible = true }.get(model) as Realm
        assertTrue(realm.isClosed)
    }
}
