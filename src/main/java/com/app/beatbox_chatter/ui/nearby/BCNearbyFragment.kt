/*
 * Shows a list of nearby users fetched page by page through BCNearbyViewModel, lets the user
 * filter it by name, and opens a chat when a row is tapped. The hosting activity must implement
 * OnNearbyInteraction, which onAttach stores, because GPS and permission checks are passed to it.
 * onCreateView binds views and listeners, and onActivityCreated then builds the view model, the
 * recycler and the LiveData observers. Requests start from five places: first load,
 * firstListUpdate, pull-to-refresh, search text edits and the adapter's onNextPage. All but
 * onNextPage clear the adapter and ask for page 1. Responses come back through usersResult and
 * createChatResult.
 */
package com.app.beatbox_chatter.ui.nearby

import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Bundle
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.app.beatbox_chatter.BCChatActivity
import com.app.beatbox_chatter.R
import com.app.beatbox_chatter.analitics.BBCAnalytics
import com.app.beatbox_chatter.analitics.BBCAnalyticsCustomValues
import com.app.beatbox_chatter.customviews.BCCustomButton
import com.app.beatbox_chatter.customviews.BCCustomFontEditTextView
import com.app.beatbox_chatter.customviews.BCCustomFontTextView
import com.app.beatbox_chatter.models.BBCUser
import com.app.beatbox_chatter.utils.BBCPreferencesHelper
import com.google.firebase.analytics.FirebaseAnalytics
import com.softrunapps.paginatedrecyclerview.PaginatedAdapter

import io.realm.Realm

class BCNearbyFragment : Fragment(), BCNearbyAdapter.OnNearbyUserItemClickListener {

    /**
     * Latest text from the search field, sent as the name filter with every request; it stays null
     * until the field's text first changes.
     */
    private var searchedUserName: String? = null
    /**
     * Only decides whether subscribe shows or hides the "no searched users" panel; it has no
     * effect on the request itself.
     */
    private var isSearchMode: Boolean = false
    /**
     * Stays -1 until onActivityCreated reads the stored id, so requests depend on that step having
     * run.
     */
    private var userId = -1
    private lateinit var mListener: OnNearbyInteraction
    private lateinit var searchET: BCCustomFontEditTextView
    private lateinit var searchClose: ImageView
    lateinit var searchButton: ImageView
    private lateinit var usersRecycler: RecyclerView
    /**
     * Nullable because initNearbyRecycler creates it only while an activity is attached; callers
     * use safe calls.
     */
    private var adapter: BCNearbyAdapter? = null
    private lateinit var searchContainer: RelativeLayout
    private var swipeContainer: SwipeRefreshLayout? = null
    private lateinit var viewModel: BCNearbyViewModel
    private var layoutManager: LinearLayoutManager? = null
    lateinit var startSearchContainer: RelativeLayout
    private lateinit var settingsContainer: RelativeLayout
    lateinit var startSearchButton: BCCustomButton
    lateinit var settingsButton: BCCustomButton
    lateinit var noNearContainer: RelativeLayout
    lateinit var noSearchedNearContainer: RelativeLayout
    lateinit var title: BCCustomFontTextView
    private var mFirebaseAnalytics: FirebaseAnalytics? = null

    /**
     * The view is returned with listeners attached, but viewModel is assigned later in
     * onActivityCreated, so the listeners only touch it when they fire.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.nearby_fragment, container, false)
        initViews(view)
        initListeners()
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity!!.applicationContext)
        if (activity != null) {
            BBCAnalytics.screenEvent(activity!!, BBCAnalyticsCustomValues.NEARBY.customTitle, mFirebaseAnalytics)
        }
        return view
    }

    /**
     * Like the three alert methods below it, showing the panel also hides the list, but hiding the
     * panel leaves the list hidden; callers such as firstListUpdate must set swipeContainer
     * visible themselves.
     */
    fun showSettingsAlert(needShow: Boolean) {
        if (needShow) {
            swipeContainer?.visibility = View.GONE
            settingsContainer.visibility = View.VISIBLE
        } else {
            settingsContainer.visibility = View.GONE
        }
    }

    fun showStartSearchAlert(needShow: Boolean) {
        if (needShow) {
            swipeContainer?.visibility = View.GONE
            startSearchContainer.visibility = View.VISIBLE
        } else {
            startSearchContainer.visibility = View.GONE
        }
    }

    fun showNoNearAlert(needShow: Boolean) {
        if (needShow) {
            swipeContainer?.visibility = View.GONE
            noNearContainer.visibility = View.VISIBLE
        } else {
            noNearContainer.visibility = View.GONE
        }
    }

    private fun showNoSearchedNearAlert(needShow: Boolean) {
        if (needShow) {
            swipeContainer?.visibility = View.GONE
            noSearchedNearContainer.visibility = View.VISIBLE
        } else {
            noSearchedNearContainer.visibility = View.GONE
        }
    }

    /**
     * Fails fast with a RuntimeException when the host context does not implement
     * OnNearbyInteraction, so every later mListener call can assume a listener.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnNearbyInteraction) {
            mListener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnNearbyInteraction")
        }
    }

    /**
     * Must run before initListeners, which reads these lateinit views.
     */
    private fun initViews(view: View) {
        swipeContainer = view.findViewById(R.id.swipeContainer)
        swipeContainer?.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light)
        searchET = view.findViewById(R.id.search_et)
        searchClose = view.findViewById(R.id.search_close_btn)
        title = view.findViewById(R.id.welcome)
        searchButton = view.findViewById(R.id.search_button_ic)
        usersRecycler = view.findViewById(R.id.peoples_rv)
        startSearchContainer = view.findViewById(R.id.start_search_near_container)
        settingsContainer = view.findViewById(R.id.start_settings_container)
        startSearchButton = view.findViewById(R.id.search_button)
        noNearContainer = view.findViewById(R.id.no_near_container)
        noSearchedNearContainer = view.findViewById(R.id.no_searched_near_container)
        searchContainer = view.findViewById(R.id.search_container)
        settingsButton = view.findViewById(R.id.settings_button)
    }

    private fun initListeners() {
        // Leaving search mode. setText("") fires afterTextChanged, which sets searchedUserName to
        // "" and, once start-search has been clicked, requests page 1 with an empty name. That
        // reload follows the clear and page reset done here.
        searchClose.setOnClickListener {
            isSearchMode = false
            adapter?.clear()
            adapter?.startPage = 1
            searchET.setText("")
            needShowSearchBar(isSearchMode)
            title.visibility = View.VISIBLE
            searchButton.visibility = View.VISIBLE
            hideSoftKeyboard(searchET)
            showNoSearchedNearAlert(false)
        }
        // Search mode opens only when GPS is on and location permission is granted; otherwise the
        // tap does nothing.
        searchButton.setOnClickListener {
            if (mListener.isGPSDeviceEnabled()) {
                if (mListener.isDeviceLocationPermissionGranted()) {
                    BBCAnalytics.searchRequestEvent(mFirebaseAnalytics)
                    isSearchMode = true
                    needShowSearchBar(isSearchMode)
                    title.visibility = View.GONE
                    searchButton.visibility = View.GONE
                    showSoftKeyboard(searchET)
                }
            }
        }
        // Setting the stored flag makes later refreshes and text edits send requests instead of
        // showing the start-search panel again.
        startSearchButton.setOnClickListener {
            swipeContainer?.visibility = View.VISIBLE
            showStartSearchAlert(false)
            BBCPreferencesHelper(activity!!.applicationContext).isStartSearchButtonClicked = true
            mListener.checkPermission()
        }
        // Opens the system location settings only when the GPS provider is off; the permission
        // check runs in both cases.
        settingsButton.setOnClickListener {
            val manager = activity!!.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                startActivity(intent)
            }
            mListener.checkPermission()
        }

        // Before start-search has been clicked, a pull only stops the spinner and shows the
        // start-search panel; after it, the list is reset and page 1 is requested with the current
        // filter.
        swipeContainer!!.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                if (!BBCPreferencesHelper(activity!!.applicationContext).isStartSearchButtonClicked) {
                    swipeContainer?.isRefreshing = false
                    showStartSearchAlert(true)
                } else {
                    // No query or an empty one still requests; a single-character one does not
                    if (searchedUserName?.length == 1) {
                        swipeContainer?.isRefreshing = false
                        return
                    }
                    adapter?.clear()
                    adapter?.startPage = 1
                    swipeContainer?.visibility = View.VISIBLE
                    Log.i("BeatboxerLog", "Start request swipeContainer!!.setOnRefreshListener")
                    viewModel.nearbyUsersFromServer(activity!!.applicationContext, Realm.getDefaultInstance(), userId, 1, searchedUserName)
                }
            }
        })
        searchET.afterTextChanged {
            searchedUserName = it
            if (!BBCPreferencesHelper(activity!!.applicationContext).isStartSearchButtonClicked) {
                showStartSearchAlert(true)
            } else {
                // Skips the request for null or one-character text. Traces: "" gives 0 != 0,
                // false, so it requests; "a" gives 1 != 0 and 1 <= 1, so it returns; "ab" fails 2
                // <= 1, so it requests.
                if (searchedUserName?.length != 0 && (searchedUserName?.length ?: 0) <= 1) {
                    return@afterTextChanged
                }
                adapter?.clear()
                adapter?.startPage = 1
                swipeContainer?.visibility = View.VISIBLE
                Log.i("BeatboxerLog", "Start request searchET.afterTextChanged")
                viewModel.nearbyUsersFromServer(activity!!.applicationContext, Realm.getDefaultInstance(), userId, 1, searchedUserName)
            }
        }
    }

    /**
     * Resets every panel except the "no searched users" one, shows the refresh spinner and reloads
     * page 1 with the current filter.
     */
    fun firstListUpdate() {
        showStartSearchAlert(false)
        showSettingsAlert(false)
        showNoNearAlert(false)
        swipeContainer?.visibility = View.VISIBLE
        swipeContainer?.isRefreshing = true
        adapter?.clear()
        adapter?.startPage = 1
        Log.i("BeatboxerLog", "Start request firstListUpdate")
        viewModel.nearbyUsersFromServer(activity?.applicationContext!!, Realm.getDefaultInstance(), userId, 1, searchedUserName)
    }

    private fun needShowSearchBar(needShow: Boolean) {
        if (needShow) {
            searchContainer.visibility = View.VISIBLE
        } else {
            searchContainer.visibility = View.GONE
        }
    }

    /**
     * viewModel has to exist before initNearbyRecycler and subscribe, because the pagination
     * callbacks and the observers use it. The first load runs only when start-search was clicked
     * earlier, GPS is on and permission is granted; in any other case the list stays hidden.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProvider(this).get(BCNearbyViewModel::class.java)
        initNearbyRecycler()
        subscribe()
        val preferencesHelper = BBCPreferencesHelper(activity!!.applicationContext)
        userId = preferencesHelper.userId
        if (!preferencesHelper.isStartSearchButtonClicked) {
            showStartSearchAlert(true)
        } else {
            showStartSearchAlert(false)
            if (mListener.isGPSDeviceEnabled()) {
                if (mListener.isDeviceLocationPermissionGranted()) {
                    swipeContainer?.visibility = View.VISIBLE
                    swipeContainer?.isRefreshing = true
                    Log.i("BeatboxerLog", "Start request onActivityCreated")
                    viewModel.nearbyUsersFromServer(activity!!.applicationContext, Realm.getDefaultInstance(), userId, 1, searchedUserName)
                } else {
                    swipeContainer?.visibility = View.GONE
                }
            } else {
                swipeContainer?.visibility = View.GONE
            }
        }
    }

    /**
     * Everything is skipped when no activity is attached, which leaves adapter null and makes
     * every later adapter?. call a no-op.
     */
    private fun initNearbyRecycler() {
        if (activity != null && activity!!.applicationContext != null) {
            val appContext = activity!!.applicationContext
            usersRecycler.setHasFixedSize(true)
            layoutManager = LinearLayoutManager(appContext, LinearLayoutManager.VERTICAL, false)
            // Keeps just one off-screen row view cached before rows are recycled.
            usersRecycler.setItemViewCacheSize(1)
            usersRecycler.layoutManager = layoutManager
            val decoration = DividerItemDecoration(appContext, DividerItemDecoration.VERTICAL)
            decoration.setDrawable(appContext.resources.getDrawable(R.drawable.divider, null))
            usersRecycler.addItemDecoration(decoration)
            usersRecycler.itemAnimator = DefaultItemAnimator()
            adapter = BCNearbyAdapter(appContext, this)
            adapter?.startPage = 1
            // Each page holds up to 100 users, starting from page 1.
            adapter?.pageSize = 100
            adapter!!.setRecyclerView(usersRecycler)
            adapter!!.setOnPaginationListener(object : PaginatedAdapter.OnPaginationListener {
                override fun onCurrentPage(page: Int) {
                    Log.i("BeatboxerLog", "onCurrentPage")
                    // Elvis binds tighter than the comparison, so this reads (itemCount ?: 0) > 0;
                    // a null adapter counts as 0 and shows the empty panel.
                    if (adapter?.itemCount ?: 0 > 0) {
                        showNoNearAlert(false)
                    } else {
                        showNoNearAlert(true)
                    }
                }

                // The adapter supplies the page number, so page 2 and later use the same userId
                // and current filter as the first request.
                override fun onNextPage(page: Int) {
                    Log.i("BeatboxerLog", "onNextPage")
                    Log.i("BeatboxerLog", "Start request onNextPage")
                    viewModel.nearbyUsersFromServer(activity!!.applicationContext, Realm.getDefaultInstance(), userId, page, searchedUserName)
                }

                // Same empty-list check as onCurrentPage, run when the adapter reports it has
                // finished paging.
                override fun onFinish() {
                    Log.i("BeatboxerLog", "onFinish")
                    if (adapter?.itemCount ?: 0 > 0) {
                        showNoNearAlert(false)
                    } else {
                        showNoNearAlert(true)
                    }
                }
            })
        }
    }

    /**
     * A null user sends -1 as the opponent id; the resulting chat arrives through createChatResult
     * in subscribe.
     */
    override fun onUserItemClicked(user: BBCUser?) {
        BBCAnalytics.createNewChatEvent(mFirebaseAnalytics)
        viewModel.createChat(activity!!.applicationContext, user?.id ?: -1, Realm.getDefaultInstance())
    }

    companion object {
        fun newInstance(): BCNearbyFragment {
            return BCNearbyFragment()
        }
    }

    /**
     * Both observers are tied to viewLifecycleOwner, so they stop when the fragment's view is
     * destroyed.
     */
    private fun subscribe() {
        viewModel.usersResult.observe(viewLifecycleOwner, Observer { users ->
            if (users == null) return@Observer
            // Any non-null response also sets the start-search flag, so later refreshes and text
            // edits send requests.
            BBCPreferencesHelper(activity!!.applicationContext).isStartSearchButtonClicked = true
            swipeContainer?.isRefreshing = false
            // The response is copied into a new mutable list before it goes to the adapter.
            val resultList: MutableList<BBCUser> = mutableListOf()
            resultList.addAll(users)
            adapter?.submitItems(resultList)
            // The empty check runs after submitItems; if adapter is null, null == 0 is false and
            // the else branch runs. Outside search mode neither branch changes a panel, and the
            // pagination callbacks handle the empty state.
            if (adapter?.itemCount == 0) {
                if (isSearchMode) {
                    showNoSearchedNearAlert(true)
                    showNoNearAlert(false)
                }
            } else {
                if (isSearchMode) {
                    showNoSearchedNearAlert(false)
                }
            }
        })
        // The first user in the chat's user list is passed as the opponent; if that list is null,
        // both opponent extras are null. The chat screen starts with request code 1111.
        viewModel.createChatResult.observe(viewLifecycleOwner, Observer { chat ->
            if (chat == null) return@Observer
            val intent = Intent(activity!!.applicationContext, BCChatActivity::class.java)
            intent.putExtra("chatId", chat.id)
            intent.putExtra("opponentId", chat.users?.get(0)?.id)
            intent.putExtra("isTeacher", chat.users?.get(0)?.isTeacher)
            startActivityForResult(intent, 1111)
        })
    }

    private fun hideSoftKeyboard(view: View) {
        val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * The keyboard is requested only if the field actually takes focus.
     */
    private fun showSoftKeyboard(view: View) {
        if (view.requestFocus()) {
            val imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    /**
     * Passes on only the text after each change, as a String; a null Editable would arrive as the
     * text "null".
     */
    private fun BCCustomFontEditTextView.afterTextChanged(afterTextChanged: (String) -> Unit) {
        this.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                afterTextChanged.invoke(editable.toString())
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {}
        })
    }

    /**
     * Host contract: the two queries gate searching and the first load, and checkPermission is
     * called after the start-search or settings buttons are pressed.
     */
    interface OnNearbyInteraction {
        fun isDeviceLocationPermissionGranted(): Boolean
        fun isGPSDeviceEnabled(): Boolean
        fun checkPermission()
    }
}
