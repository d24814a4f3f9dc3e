/*
 * Binds a reused chat row to a voice message: it sets the sender name and time, resolves the audio
 * link and its length once per message id, and wires play, stop and seek input to the chat
 * screen's audio listener. The listener holds the player state. The row only registers a
 * VoiceMessageController under the message id, and the listener uses it to push stopped, playing,
 * paused and progress updates back. Rows are reused, so the view's id is set to the message id
 * first, and every async result or controller call checks it before touching views.
 */
package com.app.beatbox_chatter.maintained_code.ui

import android.media.MediaMetadataRetriever
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import androidx.appcompat.widget.AppCompatTextView
import com.app.beatbox_chatter.R
import com.app.beatbox_chatter.maintained_code.api.TimeUtils
import com.app.beatbox_chatter.maintained_code.api.services.MessagesServiceImpl
import com.app.beatbox_chatter.models.BBCIMessage
import com.app.beatbox_chatter.ui.chat.BCChatFragment
import com.app.beatbox_chatter.utils.BBCDateUtils
import com.app.beatbox_chatter.utils.BBCPreferencesHelper
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

interface VoiceMessageHolder {

    interface VoiceMessageController {
        fun setStoppedState()
        fun setPlayingState()
        fun setPausedState()
        fun setSeekBarProgress(progress: Int)
    }

    fun bindHolder(
        view: View,
        listener: BCChatFragment.AudioMessageListener,
        data: BBCIMessage
    ) {
        // data.id must parse as an Int, or toInt throws. The later guards compare
        // view.id.toString() with data.id, so they pass only when the id round-trips unchanged,
        // e.g. "42" -> 42 -> "42".
        view.id = data.id.toInt()

        val duration = view.findViewById<AppCompatTextView>(R.id.duration_txt)
        val time = view.findViewById<AppCompatTextView>(R.id.messageTime)
        val play = view.findViewById<ImageView>(R.id.play_btn)
        val stop = view.findViewById<ImageView>(com.stfalcon.chatkit.R.id.stop_btn)
        val name = view.findViewById<AppCompatTextView>(R.id.name_txt)
        val progressBar = view.findViewById<SeekBar>(R.id.seekbar)

        val subtitle = view.findViewById<AppCompatTextView>(R.id.subtitle_txt)
        name.text = data.user.name
        time.text = BBCDateUtils.getStringTimeFromDateAMFormat(data.createdAt)

        // Each message's resolved link and duration is fetched once and cached by id; later binds
        // read the cache without network work. A failed fetch (network, unreadable source, no
        // duration) leaves the row without a duration instead of crashing the app.
        if (listener.linksDurationsMap[data.id] == null) {
            GlobalScope.launch(Dispatchers.IO + CoroutineExceptionHandler { _, e -> e.printStackTrace() }) {
                // A message with no voiceUrl ends the coroutine here, so nothing is cached and the
                // row shows no duration; the next bind tries again.
                val link = data.voiceUrl ?: return@launch

                val bbcPreferencesHelper = BBCPreferencesHelper(listener.context)

                // The stored bearer token is sent with the raw link, and the returned URL is what
                // the retriever reads and what gets cached with the duration.
                val voiceUrl = MessagesServiceImpl().getAudioMessageLink(
                    bbcPreferencesHelper.bearerToken,
                    link
                )

                val mediaMetadataRetriever = MediaMetadataRetriever()
                // The retriever is released whether or not the source could be read.
                val messageDuration = try {
                    mediaMetadataRetriever.setDataSource(voiceUrl, mapOf())

                    // The duration comes back as a string of milliseconds or null; the !! turns
                    // null into an exception that the coroutine's handler prints, which skips the
                    // cache write and the UI update.
                    mediaMetadataRetriever.extractMetadata(
                        MediaMetadataRetriever.METADATA_KEY_DURATION
                    )!!
                } finally {
                    mediaMetadataRetriever.release()
                }
                listener.linksDurationsMap[data.id] =
                    Pair(voiceUrl, messageDuration.toLong())

                // Update UI components according to received audio parameters
                withContext(Dispatchers.Main) {
                    // Skip the update if this view has since been rebound to another message.
                    if (view.id.toString() != data.id) return@withContext
                    // The seek bar's range is the clip length in milliseconds, so a 12500 ms clip
                    // gives max 12500, and positions passed to onSeekBarInteraction are in that
                    // unit.
                    progressBar.max = messageDuration.toInt()
                    duration.text = TimeUtils.formatVoiceMessageLength(messageDuration.toLong())
                }
            }
        } else {
            // Update UI components according to received audio parameters
            val messageDuration = listener.linksDurationsMap[data.id]!!.second
            progressBar.max = messageDuration.toInt()
            duration.text = TimeUtils.formatVoiceMessageLength(messageDuration)
        }

        // Each bind makes a new controller that captures this row's views and message. The view
        // may later show another message, so each method first checks the id and does nothing on a
        // mismatch.
        val messageController = object : VoiceMessageController {
            override fun setStoppedState() {
                if (view.id.toString() != data.id) return

                play.visibility = View.VISIBLE
                stop.visibility = View.GONE
                progressBar.visibility = View.GONE
                subtitle.visibility = View.VISIBLE
            }

            override fun setPlayingState() {
                if (view.id.toString() != data.id) return


                play.visibility = View.GONE
                stop.visibility = View.VISIBLE
                progressBar.visibility = View.VISIBLE
                subtitle.visibility = View.INVISIBLE

            }

            // Paused differs from playing only in showing play instead of stop; the seek bar stays
            // visible so the paused position remains on screen.
            override fun setPausedState() {
                if (view.id.toString() != data.id) return

                play.visibility = View.VISIBLE
                stop.visibility = View.GONE
                progressBar.visibility = View.VISIBLE
                subtitle.visibility = View.INVISIBLE
            }

            override fun setSeekBarProgress(progress: Int) {
                if (view.id.toString() != data.id) return

                progressBar.progress = progress
            }
        }
        // The controller is registered under the message id so the listener can drive this row by
        // id.
        listener.addMessageController(messageController, data.id)

        progressBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // setSeekBarProgress also fires this callback. Only user touches are forwarded, so
                // player-driven updates don't come back to the listener as seeks.
                if (!fromUser) return

                listener.onSeekBarInteraction(progress, data.id)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}

            override fun onStopTrackingTouch(seekBar: SeekBar?) {}

        })


        play.setOnClickListener {
            listener.onPlayPressed(data.id)
        }

        stop.setOnClickListener {
            listener.onStopPressed(data.id)
        }

        // Set message state according to current player state
        when (listener.getPlayerState(data.id)) {
            BCChatFragment.PlayerState.STOPPED -> messageController.setStoppedState()
            BCChatFragment.PlayerState.PLAYING -> messageController.setPlayingState()
            BCChatFragment.PlayerState.PAUSED -> messageController.setPausedState()
        }
    }
}
