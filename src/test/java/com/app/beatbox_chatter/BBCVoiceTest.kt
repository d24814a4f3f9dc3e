/*
 * Tests voice messages in a chat. One test records and sends through VoiceMessageActivity, and the
 * other plays voice rows in BCChatFragment. Each audio URL is given a 5 s duration in the media
 * shadows, so a row that fetched its duration shows "0:05". The test starts the voice activity
 * itself from the intent the chat asked for, then hands its result back to the chat. Playback
 * checks read the fragment's player and the visibility of each row's play, stop and seek-bar
 * views. They also cover the cached durations and a failed duration fetch.
 */
package com.app.beatbox_chatter

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.media.MediaMetadataRetriever
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.SeekBar
import androidx.recyclerview.widget.RecyclerView
import com.app.beatbox_chatter.maintained_code.VoiceMessageActivity
import com.app.beatbox_chatter.models.BBCIMessage
import com.app.beatbox_chatter.ui.chat.BCChatFragment
import com.stfalcon.chatkit.commons.ViewHolder
import com.stfalcon.chatkit.messages.MessagesListAdapter
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.net.URL
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

class BBCVoiceTest : BBCTest() {

    /** Robolectric's media shadows stand for the decoder and the player: a known source lasts 5 s. */
    private fun knownAudio(url: String) {
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_DURATION, "5000")
        // MediaInfo(5000, 0) gives the player a 5000 ms clip with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(5000, 0))
    }

    /** The row at the adapter position (0 is the newest), once laid out. */
    private fun row(chat: Activity, position: Int): View? =
        chat.findViewById<RecyclerView>(R.id.messagesList).findViewHolderForAdapterPosition(position)?.itemView

    /** Which of play, stop and seek bar the row shows. */
    private fun state(row: View) = listOf(R.id.play_btn, R.id.stop_btn, R.id.seekbar)
        .joinToString("") { if (row.findViewById<View>(it).visibility == View.VISIBLE) "1" else "0" }

    @Test
    fun recordingIsUploadedAndSentAsVoiceMessage() {
        val me = Account.create("Me${System.nanoTime()}")
        val other = Account.create("Other${System.nanoTime()}")
        val chatId = me.conversationWith(other)
        val chat = openChatFromList(me)
        chatInput(chat, "Record a voice message").performClick()
        // Tapping the record input starts an activity for a result with the chat's voice request
        // code.
        val started = shadowOf(chat).nextStartedActivityForResult
        assertEquals(BCChatFragment.VOICE_MESSAGE_REQUEST, started.requestCode)
        // Robolectric does not launch the started activity, so the test builds it from the
        // recorded intent.
        val voice = Robolectric.buildActivity(VoiceMessageActivity::class.java, started.intent).setup().get()
        assertEquals(listOf(other.name, "Record"), texts(voice))
        fun click(id: Int) = voice.findViewById<View>(id).performClick()

        // The first tap only asks for microphone permission; the test grants it and delivers the
        // result by hand.
        click(R.id.record_button)
        val asked = shadowOf(voice).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), asked.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        voice.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))

        // Robolectric's recorder writes nothing; the test writes what the microphone would have.
        val recording = File(voice.filesDir, "recording.mp4")
        click(R.id.record_button)
        recording.writeText("first take")
        click(R.id.stop_button)
        // After a take, the screen offers to record again or to send.
        assertEquals(listOf(other.name, "Record again", "Send"), texts(voice))
        click(R.id.re_record_button)
        recording.writeText("second take")
        click(R.id.stop_button)

        click(R.id.back_button)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Discard the voice message?", shadowOf(dialog).title)
        // The negative button keeps the recording, so sending can go ahead.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        click(R.id.send_button)
        waitUntil("upload") { voice.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(voice).resultCode)
        val url = shadowOf(voice).resultIntent.getStringExtra("recording_url")!!
        // Downloading the uploaded file gives the second take, so re-recording replaced the first.
        assertEquals("second take", URL(url).readText())

        // Registered before the result is delivered, so the new row can show "0:05".
        knownAudio(url)
        shadowOf(chat).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(voice).resultIntent)
        waitUntil("voice row with its duration") { row(chat, 0)?.let { "0:05" in texts(it) } == true }
        // The other user sees exactly one message, and its attachment is the uploaded URL marked
        // as voice.
        val sent = serverMessages(other, chatId).single().getJSONObject("attachment")
        assertEquals(url to "voice", sent.getString("media_url") to sent.getString("file_type"))
    }

    /**
     * Sends a voice message as another client would. It asks for upload links, puts an empty body
     * at the presigned URL, which Backend.call uses unchanged because it starts with "http",
     * registers the clip's duration, then posts the attachment.
     */
    private fun sendVoice(account: Account, chatId: Int) {
        val links = Backend.call("POST", "/attachments", JSONObject().put("filename", "voice.mp4"), account.token).second
            .getJSONObject("attachment")
        Backend.call("PUT", links.getString("presigned_url"), JSONObject())
        knownAudio(links.getString("public_url"))
        val attachment = JSONObject().put("media_url", links.getString("public_url")).put("file_type", "voice")
        Backend.call("POST", "/conversations/$chatId/messages", JSONObject().put("attachment", attachment), account.token)
    }

    @Test
    fun voiceRowsPlayPauseSeekAndStopOnOnePlayer() {
        val me = Account.create("Me${System.nanoTime()}")
        val other = Account.create("Other${System.nanoTime()}")
        val chatId = me.conversationWith(other)
        sendVoice(other, chatId)
        // Sent last, so this message is the newest, at position 0, and the other user's is at 1.
        sendVoice(me, chatId)
        val chat = openChatFromList(me)
        val fragment = chat.supportFragmentManager.fragments.single() as BCChatFragment
        // Waits until both rows are laid out and show their durations.
        waitUntil("durations") { (0..1).all { p -> row(chat, p)?.let { "0:05" in texts(it) } == true } }
        val (mine, theirs) = row(chat, 0)!! to row(chat, 1)!!

        theirs.findViewById<View>(R.id.play_btn).performClick()
        val player = fragment.player
        // state reads play, stop and seek bar as digits: "011" means playing, "101" paused with
        // the bar kept, and "100" idle.
        assertEquals(true to "011", player.isPlaying to state(theirs))
        theirs.findViewById<View>(R.id.stop_btn).performClick()
        assertEquals(false to "101", player.isPlaying to state(theirs))
        val seekBar = theirs.findViewById<SeekBar>(R.id.seekbar)
        // Four right-key presses on the bar; the player is expected at 1000 ms afterwards.
        repeat(4) { seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)) }
        // Runs the seek work posted to the main looper.
        idle()
        assertEquals(1000, player.currentPosition)
        theirs.findViewById<View>(R.id.play_btn).performClick()
        // Resuming the same row reuses the same player from the seeked position.
        assertSame(player, fragment.player)
        assertEquals(true to 1000, player.isPlaying to player.currentPosition)

        // Another row takes over: the first stops and a fresh player plays the second to its end.
        mine.findViewById<View>(R.id.play_btn).performClick()
        assertNotSame(player, fragment.player)
        assertEquals(listOf(true, "100", "011"), listOf(fragment.player.isPlaying, state(theirs), state(mine)))
        // Advancing the clock 5 s plays the 5 s clip to its end, which returns the row to idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals("100", state(mine))

        // A row rebound while another message's duration is fetched keeps the duration of the one it shows.
        val list = chat.findViewById<RecyclerView>(R.id.messagesList)
        // The adapter's items include entries that are not messages; the filter keeps the
        // messages, newest first.
        val (newest, older) = (list.adapter as MessagesListAdapter<*>).dataset.mapNotNull { it.item as? BBCIMessage }
        @Suppress("UNCHECKED_CAST") val holder = list.findViewHolderForAdapterPosition(0) as ViewHolder<BBCIMessage>
        // The older message now reports 9000 ms, so a misplaced result would show as "0:09".
        ShadowMediaMetadataRetriever.addMetadata(older.voiceUrl, MediaMetadataRetriever.METADATA_KEY_DURATION, "9000")
        // Removing the cached duration makes the next bind fetch it again.
        fragment.messagesLinksDurations.remove(older.id)
        holder.onBind(older)
        // The row is rebound to the newest message before the older one's fetch finishes.
        holder.onBind(newest)
        waitUntil("older duration") { fragment.messagesLinksDurations[older.id] != null }
        // Gives a late result up to a second to overwrite the row; runCatching absorbs the
        // expected timeout.
        runCatching { waitUntil(timeoutMs = 1000) { "0:05" !in texts(mine) } }
        assertEquals(listOf("0:05"), texts(mine).filter { it == "0:05" || it == "0:09" })

        // A failed fetch leaves the row without a duration instead of crashing the app.
        val crashes = CopyOnWriteArrayList<Throwable>()
        val appHandler = Thread.getDefaultUncaughtExceptionHandler()
        // Collects uncaught exceptions instead of letting them end the run.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        try {
            // The stub fails the next download-link request, which the duration fetch needs.
            Backend.server.failNext("GET attachments/download_link")
            fragment.messagesLinksDurations.remove(older.id)
            holder.onBind(older)
            // Waits up to 2 s for any crash; the timeout is the expected outcome.
            runCatching { waitUntil(timeoutMs = 2000) { crashes.isNotEmpty() } }
            assertEquals(emptyList<Throwable>(), crashes.toList())
        } finally {
            // The app's handler is restored even when the assertion fails.
            Thread.setDefaultUncaughtExceptionHandler(appHandler)
        }
    }
}
