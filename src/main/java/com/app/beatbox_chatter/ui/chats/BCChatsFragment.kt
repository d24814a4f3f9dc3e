/*
 * Shows a list of chats, lets the user filter it by the name of each chat's first user, and opens
 * a chat when one is tapped. onCreateView binds the views, attaches the listeners and registers a
 * broadcast receiver. onActivityCreated then creates BCChatsViewModel, subscribes to its three
 * LiveData streams, builds the RecyclerView and requests the chats. The results come back through
 * the chatsResult observer, which sorts them and appends them to BCChatsAdapter. Resuming, closing
 * search and an incoming "new_message" broadcast each clear the adapter before asking the view
 * model to reload, because the observer appends rather than replaces.
 */
package com.app.beatbox_chatter.ui.chats

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.app.beatbox_chatter.BCChatActivity
import com.app.beatbox_chatter.BCSignInActivity
import com.app.beatbox_chatter.R
import com.app.beatbox_chatter.analitics.BBCAnalytics
import com.app.beatbox_chatter.analitics.BBCAnalyticsCustomValues
import com.app.beatbox_chatter.customviews.BCCustomFontEditTextView
import com.app.beatbox_chatter.customviews.BCCustomFontTextView
import com.app.beatbox_chatter.interfaces.BBCChatInterface
import com.app.beatbox_chatter.models.BBCChat
import com.app.beatbox_chatter.models.BBCMessage
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import org.json.JSONObject
import java.util.Locale

class BCChatsFragment : Fragment(), BCChatsAdapter.OnChatItemClickListener,
    BBCChatInterface {
    /**
     * Created in createChatReceiver and kept so that onDestroyView can unregister the same
     * instance.
     */
    private var chatResultBroadcastReceiver: BBCAnnouncementChatResultReceiver? = null
    private lateinit var viewModel: BCChatsViewModel
    /**
     * Backing list handed to the adapter; it is assigned only in initChatsRecycler.
     */
    private var chatData: ArrayList<BBCChat>? = null
    private var adapter: BCChatsAdapter? = null
    private var layoutManager: LinearLayoutManager? = null
    private var isSearchMode = false
    /**
     * Snapshot of the adapter's chats taken when search opens. The filter always starts from this
     * copy, so widening a query restores matches: typing "ann" and then deleting back to "an"
     * brings back "Dana".
     */
    private var sourceList = ArrayList<BBCChat>()
    private lateinit var mFirebaseAnalytics: FirebaseAnalytics

    private lateinit var title: BCCustomFontTextView
    private lateinit var searchET: BCCustomFontEditTextView
    private lateinit var searchClose: ImageView
    private lateinit var searchButton: ImageView
    private lateinit var chatsRecycler: RecyclerView
    private lateinit var searchContainer: RelativeLayout
    private lateinit var noChatsContainer: RelativeLayout
    private lateinit var noSearchChatsContainer: RelativeLayout

    companion object {
        fun newInstance() = BCChatsFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.chats_fragment, container, false)

        initViews(view)

        initListeners()
        createChatReceiver()

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity!!.applicationContext)

        if (activity != null) {
            BBCAnalytics.screenEvent(
                activity!!,
                BBCAnalyticsCustomValues.LIST_OF_CHATS.customTitle,
                mFirebaseAnalytics
            )
        }

        return view
    }

    private fun initViews(view: View) {
        title = view.findViewById(R.id.welcome)
        searchET = view.findViewById(R.id.search_et)
        searchClose = view.findViewById(R.id.search_close_btn)
        searchButton = view.findViewById(R.id.search_button_ic)
        chatsRecycler = view.findViewById(R.id.chats_rv)
        searchContainer = view.findViewById(R.id.search_container)
        noChatsContainer = view.findViewById(R.id.no_chats_container)
        noSearchChatsContainer = view.findViewById(R.id.no_search_chats_container)
    }

    private fun initListeners() {
        // Closing search reloads from the server instead of restoring sourceList.
        searchClose.setOnClickListener {
            isSearchMode = false
            adapter?.removeAllUsers()

            // Setting the text fires the afterTextChanged filter at once with an empty query. That
            // filter matches every chat in sourceList that has at least one user and puts those
            // chats back into the adapter.
            searchET.setText("")

            needShowSearchBar(isSearchMode)
            title.visibility = View.VISIBLE
            searchButton.visibility = View.VISIBLE

            hideSoftKeyboard(searchET)

            viewModel.getChatsListFromServer(null, activity!!.applicationContext)

            // Hides the "no results" placeholder, which the empty-query filter above may have
            // changed.
            needShowSearchPlaceholder(false)
        }

        searchButton.setOnClickListener {
            // Clear before copying so that repeated searches don't pile up earlier snapshots.
            sourceList.clear()
            sourceList.addAll(adapter?.getSourceList() ?: ArrayList())

            isSearchMode = true
            needShowSearchBar(isSearchMode)
            title.visibility = View.GONE
            searchButton.visibility = View.GONE

            showSoftKeyboard(searchET)
        }

        // Filter chats by the name of their first user
        searchET.afterTextChanged { text: String ->
            val dataList: ArrayList<BBCChat> = ArrayList()
            for (chat: BBCChat in sourceList) {
                // Chats with no users are never matched, even by an empty query.
                if (chat.users?.size ?: 0 > 0) {
                    // Both sides are lowercased with the default locale, so the query "AN" matches
                    // the name "Dana".
                    val userName: String = chat.users?.get(0)?.name?.toLowerCase(Locale.getDefault()) ?: ""

                    if (userName.contains(text.toLowerCase(Locale.getDefault())))
                        dataList.add(chat)
                }
            }

            adapter?.removeAllUsers()
            adapter?.addChatsToList(dataList)

            // An empty result shows the search placeholder. The no-chats placeholder is hidden in
            // both branches, so only one placeholder is visible at a time.
            if (dataList.size == 0) {
                needShowSearchPlaceholder(true)
                needShowPlaceholder(false)
            } else {
                needShowSearchPlaceholder(false)
                needShowPlaceholder(false)
            }
        }

    }

    private fun createChatReceiver() {
        chatResultBroadcastReceiver = BBCAnnouncementChatResultReceiver(this)
        // Only broadcasts with this action and the default category reach
        // BBCAnnouncementChatResultReceiver.
        val filter = IntentFilter("com.app.beatbox_chatter.chat.ANNOUNCEMENT_RESPONSE")
        filter.addCategory(Intent.CATEGORY_DEFAULT)
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app. The
        // receiver is registered on the activity with each view and unregistered in onDestroyView.
        ContextCompat.registerReceiver(
            activity!!,
            chatResultBroadcastReceiver,
            filter,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    private fun needShowSearchBar(needShow: Boolean) {
        if (needShow) {
            searchContainer.visibility = View.VISIBLE
        } else {
            searchContainer.visibility = View.GONE
        }
    }

    private fun hideSoftKeyboard(view: View) {
        val imm = activity!!.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    private fun showSoftKeyboard(view: View) {
        // The keyboard is requested only if the field actually took focus.
        if (view.requestFocus()) {
            val imm = activity!!.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Scoped to this fragment, so the view model survives configuration changes for as long as
        // the fragment does.
        viewModel = ViewModelProvider(this).get(BCChatsViewModel::class.java)

        subscribe()
        initChatsRecycler()

        viewModel.getChatsListFromServer(null, activity!!.applicationContext)
    }

    private fun subscribe() {
        // A non-empty list is copied, so the sort does not reorder the LiveData's own value. It is
        // then sorted newest first, for example 100, 300, 200 becomes 300, 200, 100. An empty list
        // only shows the placeholder and leaves the adapter untouched.
        viewModel.chatsResult.observe(viewLifecycleOwner, Observer {
            it?.let {
                if (it.isEmpty())
                    needShowPlaceholder(true)
                else {
                    needShowPlaceholder(false)
                    val chatList = ArrayList<BBCChat>()
                    chatList.addAll(it)

                    if (chatList.size > 1)
                        chatList.sortByDescending { e -> e.lastMessDateInMilliseconds }

                    // Appends to whatever the adapter already holds; each reload path calls
                    // removeAllUsers first.
                    adapter?.addChatsToList(chatList)
                }
            }
        })

        viewModel.errorResult.observe(viewLifecycleOwner, Observer {
            it?.let { message: String ->
                Toast.makeText(
                    activity!!.applicationContext, message,
                    Toast.LENGTH_LONG
                ).show()
            }
        })

        // Only a true value acts: it opens sign-in and finishes the host activity so Back cannot
        // return here.
        viewModel.needLogout.observe(viewLifecycleOwner, Observer {
            it?.let {
                if (it) {
                    startActivity(Intent(activity, BCSignInActivity::class.java))
                    activity?.finish()
                }
            }
        })
    }

    private fun needShowPlaceholder(needShow: Boolean) {
        if (needShow) {
            noChatsContainer.visibility = View.VISIBLE
        } else {
            noChatsContainer.visibility = View.GONE
        }
    }

    private fun needShowSearchPlaceholder(needShow: Boolean) {
        if (needShow) {
            noSearchChatsContainer.visibility = View.VISIBLE
        } else {
            noSearchChatsContainer.visibility = View.GONE
        }
    }


    private fun initChatsRecycler() {
        activity?.let { fragmentActivity ->
            val context = fragmentActivity.applicationContext

            context?.let { appContext ->
                with(chatsRecycler) {
                    setHasFixedSize(true)
                    // Inside with(chatsRecycler), a bare layoutManager means the RecyclerView's
                    // property, so the fragment's field needs the this@ qualifier.
                    this@BCChatsFragment.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
                    // Keeps at most one off-screen item view cached for reuse without rebinding.
                    setItemViewCacheSize(1)
                    layoutManager =
                        this@BCChatsFragment.layoutManager
                    val dividerItemDecoration =
                        DividerItemDecoration(context, RecyclerView.VERTICAL)
                    dividerItemDecoration.setDrawable(
                        context.resources.getDrawable(R.drawable.divider, null)
                    )
                    this.addItemDecoration(dividerItemDecoration)
                    this.itemAnimator = DefaultItemAnimator()
                }

                // Starts empty; the chatsResult observer fills the adapter after the load request
                // in onActivityCreated.
                chatData = ArrayList()
                adapter = BCChatsAdapter(
                    chatData!!,
                    appContext,
                    this@BCChatsFragment
                )
                chatsRecycler.adapter = adapter
            }
        }
    }

    override fun messagesRead() {
    }

    override fun onChatItemClicked(chat: BBCChat?) {
        val chatIntent = Intent(activity!!.applicationContext, BCChatActivity::class.java)
        chatIntent.putExtra("chatId", chat?.id)
        // Tapping a chat that has no users does nothing. Otherwise the opponent id and teacher
        // flag are taken from the first user, and the chat is started for a result with request
        // code 1111.
        if ((chat?.users?.size ?: 0) > 0) {
            chatIntent.putExtra("opponentId", chat?.users?.get(0)?.id)
            chatIntent.putExtra("isTeacher", chat?.users?.get(0)?.isTeacher)
            startActivityForResult(chatIntent, 1111)
        }
    }

    /**
     * Adapts TextWatcher to a single lambda. Only afterTextChanged forwards anything, and it
     * passes the whole current text.
     */
    private fun BCCustomFontEditTextView.afterTextChanged(function: (text: String) -> Unit) {
        this.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(text: Editable?) {
                function.invoke(text.toString())
            }
        })
    }

    /**
     * A nested class, not an inner class, so it reaches the fragment only through the
     * BBCChatInterface passed in.
     */
    class BBCAnnouncementChatResultReceiver(chatInterface: BBCChatInterface) : BroadcastReceiver() {
        private var interfaceOfChat: BBCChatInterface = chatInterface

        override fun onReceive(context: Context?, intent: Intent?) {
            // If the "message" extra is missing, "{}" is used; optString then returns an empty
            // string and the broadcast is ignored.
            val data: String = intent?.getStringExtra("message") ?: "{}"
            if(JSONObject(data).optString("type") == "new_message") {
                // The payload is parsed a second time. getJSONObject throws if a "new_message"
                // payload has no "data" object.
                val jsonObject: JSONObject = JSONObject(data).getJSONObject("data")

                // Gson maps the "data" object onto BBCMessage; the raw JSON is forwarded as well.
                val message: BBCMessage = Gson().fromJson(jsonObject.toString(), BBCMessage::class.java)

                interfaceOfChat.messageIncoming(message, jsonObject)
            }
        }
    }

    /**
     * The message content is not used here; any new message triggers a full reload so ordering and
     * previews come from the server.
     */
    override fun messageIncoming(message: BBCMessage, stringJSON: JSONObject) {
        adapter?.removeAllUsers()
        viewModel.getChatsListFromServer(null, activity!!.applicationContext)
    }

    /**
     * On first display this runs after the load in onActivityCreated. Clearing the adapter first
     * keeps the list from holding both results.
     */
    override fun onResume() {
        super.onResume()
        adapter?.removeAllUsers()
        viewModel.getChatsListFromServer(null, activity!!.applicationContext)
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered.
     * The exception is caught and logged so that view teardown still reaches super.onDestroyView.
     */
    override fun onDestroyView() {
        try {
            activity?.unregisterReceiver(chatResultBroadcastReceiver)
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }
        super.onDestroyView()
    }
}
