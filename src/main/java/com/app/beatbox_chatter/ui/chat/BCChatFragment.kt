/*
 * Runs one chat conversation: it shows the opponent's profile from Realm, loads and appends
 * history through BBCChatViewModel, takes live new or read updates from a non-exported broadcast
 * receiver, and sends text, photo and voice messages through the view model. View setup must come
 * before listeners, UI filling and the adapter, because those read the lateinit views, while the
 * view model only exists from onActivityCreated. Voice playback is coordinated by an
 * AudioMessageListener handed to the voice holders: one shared MediaPlayer, the per-message
 * controllers in messagesControllers, and playerMessageId as the single source of which message is
 * loaded.
 */
package com.app.beatbox_chatter.ui.chat

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.app.beatbox_chatter.BBCPreviewActivity
import com.app.beatbox_chatter.R
import com.app.beatbox_chatter.analitics.BBCAnalytics
import com.app.beatbox_chatter.chat.BBCChatIntentService
import com.app.beatbox_chatter.customviews.BCCustomFontTextView
import com.app.beatbox_chatter.holders.BBCCustomDateHeaderViewHolder
import com.app.beatbox_chatter.holders.BBCCustomIncomingImageViewHolder
import com.app.beatbox_chatter.holders.BBCCustomIncomingMessageViewHolder
import com.app.beatbox_chatter.holders.BBCCustomOutcomingImageViewHolder
import com.app.beatbox_chatter.holders.BBCCustomOutcomingMessageViewHolder
import com.app.beatbox_chatter.interfaces.BBCChatInterface
import com.app.beatbox_chatter.maintained_code.VoiceMessageActivity
import com.app.beatbox_chatter.maintained_code.models.TextMessage
import com.app.beatbox_chatter.maintained_code.ui.IncomingVoiceMessageHolder
import com.app.beatbox_chatter.maintained_code.ui.OutgoingVoiceMessageHolder
import com.app.beatbox_chatter.maintained_code.ui.VoiceMessageHolder
import com.app.beatbox_chatter.models.BBCChat
import com.app.beatbox_chatter.models.BBCIMessage
import com.app.beatbox_chatter.models.BBCMessage
import com.app.beatbox_chatter.models.BBCUser
import com.app.beatbox_chatter.utils.BBCDateUtils
import com.app.beatbox_chatter.utils.BBCPreferencesHelper
import com.bumptech.glide.Glide
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.makeramen.roundedimageview.RoundedImageView
import com.squareup.picasso.Picasso
import com.stfalcon.chatkit.commons.ImageLoader
import com.stfalcon.chatkit.commons.models.IMessage
import com.stfalcon.chatkit.messages.MessageHolders
import com.stfalcon.chatkit.messages.MessageInput
import com.stfalcon.chatkit.messages.MessagesList
import com.stfalcon.chatkit.messages.MessagesListAdapter
import com.theartofdev.edmodo.cropper.CropImage

import io.realm.Realm

import java.io.File
import java.util.NoSuchElementException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

import net.alhazmy13.mediapicker.Image.ImagePicker

import org.json.JSONObject

/**
 * Chat screen for one conversation. Voice messages share a single MediaPlayer, and only one
 * message, the one whose id is in playerMessageId, is loaded in it at a time.
 */
class BCChatFragment : Fragment() ,MessagesListAdapter.OnViewAttached, BBCChatInterface {
    /**
     * Both ids stay -1 when no arguments are set; when arguments exist but lack a key,
     * Bundle.getInt gives 0 instead.
     */
    private var chatId = -1
    private var opponentId  = -1
    private var chatResultBroadcastReceiver: BBCChatResultReceiver? = null
    /**
     * STOPPED means the message is not the loaded one; PLAYING or PAUSED apply only to the id in
     * playerMessageId, as getPlayerState shows.
     */
    enum class PlayerState {STOPPED, PLAYING, PAUSED}
    private lateinit var inputView: MessageInput
    private lateinit var backButton: FrameLayout
    private lateinit var messagesList: MessagesList
    private var adapter: MessagesListAdapter<BBCIMessage>? = null
    /**
     * Every branch issues the same Picasso request: placeholder image, resized to 400 by 400 and
     * center-cropped, whatever the view id is.
     */
    private var imageLoader: ImageLoader = object : ImageLoader {
        override fun loadImage(imageView: ImageView, url: String?, payload: Any?) {
            when (imageView.id) {
                R.id.image -> {
                    Picasso.get().load(url).placeholder(R.mipmap.image_placeholder).resize(400, 400).centerCrop().into(imageView)
                }
                R.id.messageUserAvatar -> {
                    Picasso.get().load(url).placeholder(R.mipmap.image_placeholder).resize(400, 400).centerCrop().into(imageView)
                }
                else -> {
                    Picasso.get().load(url).placeholder(R.mipmap.image_placeholder).resize(400, 400).centerCrop().into(imageView)
                }
            }
        }
    }
    private lateinit var userAvatar : RoundedImageView
    private lateinit var userStatus : BCCustomFontTextView
    private lateinit var userName: BCCustomFontTextView
    private lateinit var teacherBadge: ConstraintLayout
    private lateinit var viewModel: BBCChatViewModel
    private lateinit var noMesPlaceholder : BCCustomFontTextView
    private var mFirebaseAnalytics: FirebaseAnalytics? = null

    /**
     * Every stop path releases this player and assigns a fresh MediaPlayer, so a released instance
     * is never reused.
     */
    var player: MediaPlayer = MediaPlayer()
    /**
     * Holds the controller of each voice message, keyed by message id, so playback code can update
     * a row's play, pause or stop state and its seek bar.
     */
    val messagesControllers = mutableMapOf<String, VoiceMessageHolder.VoiceMessageController>()
    /**
     * For each message id, first is the audio source passed to setDataSource in onPlayPressed; the
     * second value is not read in this class.
     */
    val messagesLinksDurations = mutableMapOf<String, Pair<String, Long>>()
    var playerMessageId : String? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Keys match those written by newInstance.
        arguments?.also {
            chatId = it.getInt("chatId")
        }

        arguments?.also {
            opponentId = it.getInt("opponentId")
        }
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.chat_fragment, container,false)
        initViews(root)

        initListeners()
        fillUI()

        createChatReceiver()

        // The stored user id becomes the adapter's sender id, which ChatKit compares with each
        // message's user id to pick outcoming over incoming layouts.
        initAdapter(BBCPreferencesHelper(activity!!.applicationContext).userId)

        return root
    }

    private fun fillUI() {
        var user : BBCUser? = null
        val realm = Realm.getDefaultInstance()
        // activity.let runs even when activity is null, since let is called on the nullable value
        // itself; the transaction assigns user as a side effect and the block returns the avatar
        // URL at 400 by 400.
        val userImageUrl : String? = activity.let {
            realm.executeTransaction {
               val chat = it.where(BBCChat::class.java).equalTo("id",chatId).findFirst()
                // Takes the first user of the chat as the one shown in the header.
                user = chat?.users?.get(0)
            }
            user?.avatar?.createResultPhotoUrl(400,400)
        }
        if (userImageUrl != null) Glide.with(activity!!.applicationContext).load(userImageUrl).into(userAvatar)

        // Missing name or status falls back to fixed texts.
        val userNameString = user?.name?:"No Name"
        userName.text = userNameString

        val statusText = user?.status?:"Hi there! I am a beatboxer and you?"
        userStatus.text = statusText
        // Closed only once the stored user has been read.
        realm.close()

        // The flag comes from newInstance; a missing flag hides the badge.
        if(arguments?.getBoolean("isTeacher") == true){
            teacherBadge.visibility = View.VISIBLE
        }else{
            teacherBadge.visibility = View.GONE
        }
    }

    private fun initViews(view: View?) {
        inputView = view!!.findViewById(R.id.input)
        backButton = view.findViewById(R.id.back_raw_container)
        messagesList = view.findViewById(R.id.messagesList)
        userAvatar = view.findViewById(R.id.user_nearby_avatar)
        userName = view.findViewById(R.id.user_name)
        userStatus = view.findViewById(R.id.user_status)
        noMesPlaceholder = view.findViewById(R.id.no_messages_placeholder)
        teacherBadge = view.findViewById(R.id.teacher_badge)
    }

    private fun createChatReceiver() {
        chatResultBroadcastReceiver = BBCChatResultReceiver(this)
        val filter = IntentFilter("com.app.beatbox_chatter.chat.RESPONSE")
        filter.addCategory(Intent.CATEGORY_DEFAULT)
        // Not exported, so only broadcasts from this app arrive. It is registered on the activity
        // with each view, and onDestroyView unregisters it from the same activity.
        ContextCompat.registerReceiver(activity!!, chatResultBroadcastReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    class BBCChatResultReceiver(private val interfaceOfChat: BBCChatInterface): BroadcastReceiver(){
        override fun onReceive(context: Context?, intent: Intent?) {
            // A missing extra becomes an empty JSON object, whose type is an empty string, so
            // neither branch runs.
            val message = intent?.getStringExtra("message")?:"{}"
            val type =  JSONObject(message).optString("type")
            // For "new_message" the "data" object is parsed twice over: by Gson into a BBCMessage
            // and kept raw as JSON, and both go to messageIncoming; "updated_message" only
            // triggers messagesRead, and any other type is ignored.
            if( type == "new_message"){
                val dataJson =  JSONObject(message).getJSONObject("data")
                val incomingMessage = Gson().fromJson(dataJson.toString(), BBCMessage::class.java)
                interfaceOfChat.messageIncoming(incomingMessage, dataJson)
            }else if( type ==  "updated_message"){
                interfaceOfChat.messagesRead()
            }
        }
    }

    override fun onDestroyView() {
        // Pairs with the registration in createChatReceiver; it must come before super so each
        // view creation's receiver is removed once.
        activity?.unregisterReceiver(chatResultBroadcastReceiver)
        super.onDestroyView()
    }

    private fun initListeners() {
        backButton.setOnClickListener {
            activity!!.finish()
        }

        inputView.setVoiceMessageListener {
            val intent = Intent(requireActivity(), VoiceMessageActivity::class.java)
            intent.putExtra("user_name", userName.text.toString())
            // Started on the activity rather than the fragment, so the result with
            // VOICE_MESSAGE_REQUEST arrives in the activity's onActivityResult.
            activity!!.startActivityForResult(intent, VOICE_MESSAGE_REQUEST)
        }

        inputView.setAttachmentsListener {
            startPhotoPickerIntent()
        }

        // Returning true tells ChatKit the text was accepted, which clears the input field.
        inputView.setInputListener {
               viewModel.sendMessagesToServer(activity!!.applicationContext,chatId, TextMessage(it.toString()))
               true
        }
    }

    private fun startPhotoPickerIntent() {
        // build() opens the camera-or-gallery picker for the activity; the picked image comes back
        // through the activity's result handling, not this fragment.
        ImagePicker.Builder(activity)
            .mode(ImagePicker.Mode.CAMERA_AND_GALLERY)
            .compressLevel(ImagePicker.ComperesLevel.MEDIUM)
            .directory(ImagePicker.Directory.DEFAULT)
            .extension(ImagePicker.Extension.PNG)
            .scale(1080, 1080)
            .allowMultipleImages(false)
            .enableDebuggingMode(true)
            .build()
    }

    fun startCropPreview(myUri: Uri) {
        // Only the path of the given Uri is used, rebuilt as a file Uri; with no path nothing
        // starts. The crop result goes to the activity.
        myUri.path?.apply {
            CropImage.activity(Uri.fromFile(File(this)))
                .start(activity!!)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The view model exists only from here, so the input listener and the send methods must
        // not run before this point.
        viewModel = ViewModelProviders.of(this).get(BBCChatViewModel::class.java)

        // Observers are attached before the request so its result is delivered to them.
        subscribe()
        // The trailing arguments are passed through to the view model unchanged.
        viewModel.getMessagesFromServer(activity!!.applicationContext, chatId,null, 2000,opponentId)

        bindToChatService()
    }


    /**
     * Both observers are bound to viewLifecycleOwner, so they stop when the view is destroyed and
     * attach again with the next view.
     */
    private fun subscribe() {
        viewModel.messagesResult.observe(viewLifecycleOwner, Observer<List<BBCMessage>> {
            if(it != null){
                val newMessagesIMessage = getListForChat(it)
                // Results are appended after the current items without clearing, and the
                // placeholder reflects only the size of this batch.
                fillList(newMessagesIMessage, false)
                if(newMessagesIMessage.isEmpty()){
                    noMesPlaceholder.visibility = View.VISIBLE
                }else{
                    noMesPlaceholder.visibility = View.GONE
                }
            }
        })

        viewModel.messagesResultError.observe(viewLifecycleOwner, Observer<String> {
            if(it != null){
                Toast.makeText(activity!!.applicationContext,it,Toast.LENGTH_SHORT).show()
            }
        })
    }

    fun sendPhotoToChat(resultUri: Uri) {
        // The stored bearer token authorizes the upload.
        val token = BBCPreferencesHelper(activity!!.applicationContext).bearerToken
        viewModel.startUploadPhotoMedia(token, resultUri, activity!!.applicationContext, chatId)
    }

    fun sendVoiceMessageToChat(url: String){
        viewModel.sendAudioMessage(url,chatId,activity!!.applicationContext)
    }


    fun startSeekbarUpdates(messageId: String){
        // Updates the seek bar of the playing message every 500 ms while it stays the current one
        GlobalScope.launch(Dispatchers.IO) {
            // The loop checks playerMessageId before each tick, so it ends once another message is
            // loaded or playback is cleared. For example, playing "a" and then "b" sets the id to
            // "b", the "a" loop exits on its next check, and a new loop runs for "b".
            runBlocking {
                while (playerMessageId == messageId) {
                    withContext(Dispatchers.Main) {
                        messagesControllers[playerMessageId]?.setSeekBarProgress(player.currentPosition)
                    }
                    delay(500)
                }
            }
        }
    }

    private fun initAdapter(myId: Int) {

        val listener = object : AudioMessageListener {
            // Exposes the fragment's own map, so holders and onPlayPressed share the same
            // id-to-source entries.
            override val linksDurationsMap: MutableMap<String, Pair<String, Long>> get() = messagesLinksDurations

            override val context: Context? get() = this@BCChatFragment.context

            override fun addMessageController(
                controller: VoiceMessageHolder.VoiceMessageController,
                id: String
            ) {
                messagesControllers[id] = controller
            }

            override fun onPlayPressed(id: String) {
                // Nothing happens for a message that has no entry in messagesLinksDurations yet.
                messagesLinksDurations[id]?.apply {
                    playerMessageId?.apply {
                        // The same message was paused, so it resumes from its position without a
                        // new prepare. Pausing leaves playerMessageId set, so the earlier seek bar
                        // loop is still running and none is started here.
                        if (playerMessageId == id) {
                            messagesControllers[playerMessageId]?.setPlayingState()

                            player.start()

                            player.setOnCompletionListener {
                                messagesControllers[id]?.setStoppedState()
                                playerMessageId = null
                                player.stop()
                                player.release()
                                player = MediaPlayer()
                            }

                            // Returns from onPlayPressed, skipping the new load below.
                            return
                        }

                        // A different message was loaded, so its row is reset and the old player
                        // released before the new one is set up.
                        messagesControllers[playerMessageId]?.setStoppedState()
                        player.stop()
                        player.release()
                        player = MediaPlayer()
                    }


                    playerMessageId = id
                    messagesControllers[playerMessageId]?.setPlayingState()
                    player.setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                            .build()
                    )
                    // first is the stored source of this message; prepare is synchronous and
                    // blocks the calling thread until the source is ready.
                    player.setDataSource(first)
                    player.prepare()

                    player.start()

                    // On natural completion the row resets and the id is cleared, which also ends
                    // the seek bar loop, and the player is replaced.
                    player.setOnCompletionListener {
                        messagesControllers[id]?.setStoppedState()
                        playerMessageId = null
                        player.stop()
                        player.release()
                        player = MediaPlayer()
                    }
                    startSeekbarUpdates(id)
                }
            }

            // While playing, this only pauses and keeps playerMessageId, so pressing play on the same
            // id resumes. Otherwise playback is fully stopped and the player replaced.
            override fun onStopPressed(id: String) {
                // Like onPlayPressed, this acts on the shared player and does not check that id is
                // the loaded message.
                if (player.isPlaying) {
                    player.pause()
                    messagesControllers[id]?.setPausedState()
                } else {
                    messagesControllers[id]?.setStoppedState()
                    playerMessageId = null
                    player.stop()
                    player.release()
                    player = MediaPlayer()
                }
            }

            override fun getPlayerState(id: String): PlayerState {
                return if (playerMessageId != id)
                    PlayerState.STOPPED
                else
                    if (player.isPlaying) PlayerState.PLAYING else PlayerState.PAUSED
            }


            override fun onSeekBarInteraction(progress: Int, id: String) {
                // progress is in milliseconds, the same unit as the currentPosition that
                // startSeekbarUpdates feeds to the seek bar.
                player.seekTo(progress)
            }
        }

        val holdersConfig = MessageHolders().apply {
            setIncomingTextLayout(R.layout.m_item_incoming_text_message)
            setIncomingTextHolder(BBCCustomIncomingMessageViewHolder::class.java,R.layout.m_item_incoming_text_message)
            setIncomingImageLayout(R.layout.m_item_incoming_image_message)
            setIncomingImageHolder(BBCCustomIncomingImageViewHolder::class.java, R.layout.m_item_incoming_image_message)
            setOutcomingTextLayout(R.layout.m_item_outcoming_text_message)
            setOutcomingTextHolder(BBCCustomOutcomingMessageViewHolder::class.java,R.layout.m_item_outcoming_text_message)
            setOutcomingImageLayout(R.layout.m_item_outcoming_image_message)
            setOutcomingImageHolder(BBCCustomOutcomingImageViewHolder::class.java, R.layout.m_item_outcoming_image_message)


            // Voice messages use content type TYPE_VOICE_MESAGE, and both holder directions
            // receive the same listener, so every voice row shares one player.
            registerContentType(
                TYPE_VOICE_MESAGE,
                IncomingVoiceMessageHolder::class.java,
                listener,
                R.layout.item_incoming_voice_message,
                OutgoingVoiceMessageHolder::class.java,
                listener,
                R.layout.item_outgoing_voice_message,
                object : MessageHolders.ContentChecker<IMessage> {
                    override fun hasContentFor(message: IMessage?, type: Byte): Boolean {
                        // Only voice-type checks can fail: for type 0x01 a message qualifies only
                        // when it is a BBCIMessage with a non-null voiceUrl, and for any other
                        // type this returns true.
                        return type != TYPE_VOICE_MESAGE || (message as? BBCIMessage)?.voiceUrl != null
                    }

                }
            )

            setDateHeaderLayout(R.layout.item_custom_date_header)
            setDateHeaderHolder(BBCCustomDateHeaderViewHolder::class.java)

        }

        // The adapter is created once per view, so its dataset starts empty on each onCreateView.
        adapter = MessagesListAdapter(myId.toString(),holdersConfig,imageLoader)

        adapter?.setOnMessageLongClickListener(null)

        adapter?.setOnMessageClickListener { message ->
            val strMessage = message.text
            // Any text containing "http" logs a link visit event; an image message additionally
            // opens the full-screen preview.
            if(strMessage?.contains("http")?: false || strMessage?.contains("https")?: false ){
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity!!.applicationContext)
                if(activity != null){BBCAnalytics.visitLinkEvent(mFirebaseAnalytics)}
            }
            if(message.imageUrl != null ){
                startPreviewImageActivity(message)
            }
        }

        adapter?.setOnViewAttachedListener(this)

        adapter?.setOnMessageViewClickListener(null)

        messagesList.setAdapter(adapter)
    }

    override fun onAttached(message: Any?) {

    }

    override fun onStop() {
        super.onStop()
        // Returns early when no voice message is loaded; otherwise playback is torn down fully,
        // not paused, so nothing plays once the fragment is no longer visible.
        playerMessageId?: return
        if(player.isPlaying){
            player.stop()
        }
        messagesControllers.get(playerMessageId)?.setStoppedState()
        // Clearing the id also stops the seek bar loop of that message.
        playerMessageId = null
        player.stop()
        player.release()
        player = MediaPlayer()
    }

    private fun startPreviewImageActivity(message: BBCIMessage) {
        // The preview receives the image URL and the message time formatted by BBCDateUtils.
        val timeStamp = BBCDateUtils.getStringTimeFromDateUS(message.createdAt)
        val intent = Intent(activity!!.applicationContext,BBCPreviewActivity::class.java)
                .putExtra("image_URL",message.imageUrl)
                .putExtra("message_date",timeStamp)
        startActivity(intent)
    }

    private fun getListForChat(messageFromServer: List<BBCMessage>): List<BBCIMessage> = messageFromServer.map { BBCIMessage.fromMessage(it) }.toList()

    /**
     * addToEnd puts the messages after the current ones with reverse set to false; callers in this
     * class pass false for needClearList, so history is only appended.
     */
    private fun fillList(messages: List<BBCIMessage>, needClearList: Boolean) {
       if(needClearList) adapter?.clear()
       adapter?.addToEnd(messages, false)
    }

    private fun bindToChatService() {
        try {
            // An IllegalStateException from starting the service is printed and ignored, leaving
            // the chat without the live connection the service starts.
            BBCChatIntentService.startServiceForChat(activity!!.applicationContext,chatId)
        } catch (e : IllegalStateException) {
            e.printStackTrace()
        }
    }

    companion object {
          /**
           * Content type id shared by registerContentType and the ContentChecker that filters
           * voice messages.
           */
          const val TYPE_VOICE_MESAGE: Byte = 0x01
          /**
           * Request code for VoiceMessageActivity; the activity matches it because the activity
           * launches it.
           */
          const val VOICE_MESSAGE_REQUEST = 110

          /**
           * Builds the argument bundle that onAttach and fillUI read back; set it before the
           * fragment is attached.
           */
          fun newInstance(chatId: Int,opponentId: Int, isTeacher: Boolean): BCChatFragment {
              val fragment = BCChatFragment()
              val args = Bundle()
              args.putInt("chatId", chatId)
              args.putInt("opponentId", opponentId)
              args.putBoolean("isTeacher", isTeacher)
              fragment.arguments = args
              return fragment
          }
    }

    override fun messagesRead() {
        try {
            // First clears the read flag on every message, so at most one message ends up marked
            // read.
            adapter?.dataset?.forEach {
                val message = it.item as? BBCIMessage
                message?.isRead = false
            }

            // Marks the first message not sent by the opponent as read
            adapter?.dataset?.first {
                val thisMsg = (it.item as? BBCIMessage)
                // Items that are not BBCIMessage or have no user fall back to the opponent id and
                // are skipped. Since addToStart puts new messages at index 0, the match is the
                // newest message not sent by the opponent.
                val thisMsgId = thisMsg?.user?.id?: opponentId.toString()
                thisMsgId != opponentId.toString()
            }?.let {
                (it.item as BBCIMessage).isRead = true
            }
            // If no item matches, first throws before this line, so the cleared flags are not
            // redrawn until the next refresh.
            adapter?.notifyDataSetChanged()
        }  catch (e: NoSuchElementException) {
            // Nothing found matching the predicate
        }
    }

    override fun messageIncoming(message: BBCMessage, stringJSON: JSONObject) {
        // Only messages sent by the opponent are reported as seen; the conversation and message
        // ids are asserted non-null here.
        if(message.userId != null && message.userId == opponentId ){
            val token = BBCPreferencesHelper(context).bearerToken
            viewModel.markMessageSeen(token,message.conversationId!!,message.id!!)
        }
        val iMessage = BBCIMessage.fromMessage(message)
        // New messages go to the start of the list with scroll set to true, and the placeholder is
        // hidden because the list now has content.
        adapter?.addToStart(iMessage,true)
        adapter?.notifyDataSetChanged()
        noMesPlaceholder.visibility = View.GONE
    }

    /**
     * Contract between this fragment and the voice holders: holders register their controllers and
     * read the shared links map, while play, stop and seek requests and state queries go back to
     * the fragment.
     */
    interface AudioMessageListener {
        fun onPlayPressed(id: String)
        fun onStopPressed(id: String)
        fun onSeekBarInteraction(progress: Int, id: String)
        fun addMessageController(controller: VoiceMessageHolder.VoiceMessageController, id: String)
        val context : Context?
        fun getPlayerState(id: String) : PlayerState
        val linksDurationsMap: MutableMap<String, Pair<String, Long>>
    }
}
