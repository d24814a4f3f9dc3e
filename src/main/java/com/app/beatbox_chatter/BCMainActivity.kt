/*
 * Runs the main bottom-navigation screen: it swaps three tab fragments into one container and,
 * once the user has started a search (a flag kept in preferences), tracks device location and
 * sends position updates through the view model. The location setup runs in a fixed order:
 * startLocationTracking builds the client and callback, createLocationRequest builds the request
 * and checks the device settings, then startLocationUpdates either asks for permission or
 * subscribes. onPause unsubscribes and onResume subscribes again. Results from the permission
 * dialogs (codes 1 and 3), the settings resolution dialog (code 2), and image picking and cropping
 * come back through the activity callbacks and reach fragments that are looked up by their
 * class-name tags. On creation it also registers the messaging token with the server and starts
 * the chat service.
 */
package com.app.beatbox_chatter

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.app.beatbox_chatter.chat.BBCChatIntentService
import com.app.beatbox_chatter.interfaces.BBCChatInterface
import com.app.beatbox_chatter.maintained_code.GiveLocationFragment
import com.app.beatbox_chatter.maintained_code.api.RestClient
import com.app.beatbox_chatter.maintained_code.models.PushConfiguration
import com.app.beatbox_chatter.managers.BCUtils
import com.app.beatbox_chatter.models.BBCMessage
import com.app.beatbox_chatter.ui.chats.BCChatsFragment
import com.app.beatbox_chatter.ui.nearby.BCNearbyFragment
import com.app.beatbox_chatter.ui.profile.BCProfileFragment
import com.app.beatbox_chatter.utils.BBCPreferencesHelper
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.LocationSettingsStates
import com.google.android.gms.location.SettingsClient
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.theartofdev.edmodo.cropper.CropImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import net.alhazmy13.mediapicker.Image.ImagePicker
import org.json.JSONObject

/**
 * Fragments read location state and re-trigger tab setup through the two interaction interfaces
 * implemented here.
 */
class BCMainActivity : AppCompatActivity(), BCProfileFragment.OnProfileInteraction, BCNearbyFragment.OnNearbyInteraction {

    /**
     * Found in initViews and null until then, so every use goes through a safe call.
     */
    private var bottomNavigation: BottomNavigationView? = null
    /**
     * Tab opened at start and remembered by openTab; initListeners and checkPermission assign it
     * back to the navigation view, which fires the listener again.
     */
    private var selectedItemId = R.id.navigation_chatter
    /**
     * Replaced on every startLocationTracking call and null before the first one, so update
     * requests made earlier are silently skipped.
     */
    private var fusedLocationClient: FusedLocationProviderClient? = null
    private lateinit var viewModel: BBCMainViewModel
    /**
     * Updated by location availability callbacks, failed settings checks and the settings dialog
     * result; the nearby fragment reads it through isGPSDeviceEnabled.
     */
    private var isGPSEnabled: Boolean = false
    /**
     * Set when a fix arrives or permission is granted, and cleared on denial; onResume uses it to
     * decide whether to subscribe again.
     */
    private var isLocationPermissionGranted: Boolean = false
    /**
     * Set only by startLocationTracking, which runs only after the search flag is set, so onPause
     * has to handle the case where it was never initialized.
     */
    private lateinit var locationCallback: LocationCallback
    /**
     * Set only by createLocationRequest; startLocationUpdates and the permission result both pass
     * it to the client.
     */
    private lateinit var locationRequest: LocationRequest
    /**
     * Last position sent through updateUser; BCUtils.needRequest compares it with each new fix to
     * decide whether to send again, and getLocation exposes it.
     */
    private var savedLocation: Location? = null

    /**
     * Returns openTab's result, so an unknown item id returns false and the item is not selected.
     */
    private val onNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener {
        return@OnNavigationItemSelectedListener openTab(it.itemId)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        supportActionBar?.hide()

        // Lets content draw behind a fully transparent status bar instead of a translucent one.
        window.apply {
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            statusBarColor = Color.TRANSPARENT

        }

        initViews()

        // Must be created before subscribe and before any location fix arrives, because the
        // location callback calls updateUser on it.
        viewModel = ViewModelProvider(this).get(BBCMainViewModel::class.java)

        subscribe()

        val prefHelper = BBCPreferencesHelper(applicationContext)
        // Tracking is created before the request because a successful settings check calls
        // startLocationUpdates, which needs the client and callback.
        if (prefHelper.isStartSearchButtonClicked) {
            startLocationTracking()
            createLocationRequest()
        }

        // Setting the selected item here fires the listener, which opens the first tab and may
        // restart location tracking a second time.
        initListeners()
        bindToChatService()
        postPushToken()
    }

    /**
     * Fetches the messaging token asynchronously and returns quietly if that fails. With a token
     * it builds a PushConfiguration from ANDROID_ID, the platform "android" and the token, then
     * posts it with the stored bearer token on the IO dispatcher. GlobalScope keeps the request
     * running apart from the activity lifecycle, and any exception is only printed.
     */
    private fun postPushToken() {
        FirebaseMessaging.getInstance().token.addOnCompleteListener(OnCompleteListener { task ->
            if (!task.isSuccessful) {
                return@OnCompleteListener
            }
            // Get new FCM registration token
            val token = task.result

            val androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)

            val preferencesHelper = BBCPreferencesHelper(applicationContext)
            val pushConfiguration = PushConfiguration(androidId, "android", token)

            val messagesRepository = RestClient.messagesRepository

            GlobalScope.launch(Dispatchers.IO) {
                try {
                    val bearerToken = preferencesHelper.bearerToken
                    messagesRepository.postPushesToken(bearerToken, pushConfiguration)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        })
    }

    private fun subscribe() {
        // Only a true value triggers sign-in; null and false are ignored.
        viewModel.needRelogin.observe(this, Observer {
            if (it != null && it == true) {
                startLogin()
            }
        })
    }

    /**
     * Finishes this activity after launching sign-in so that Back does not return to the main
     * screen.
     */
    private fun startLogin() {
        val intent = Intent(this, BCSignInActivity::class.java)
        startActivity(intent)
        finish()
    }

    private fun startLocationTracking() {
        // Each call replaces both the client and the callback used for later removal, so the
        // callback it replaces stops first.
        if (::locationCallback.isInitialized) {
            fusedLocationClient?.removeLocationUpdates(locationCallback)
        }
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        // Fixes are delivered to this callback only after startLocationUpdates or the permission
        // result subscribes it with locationRequest.
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                Log.i("BeatboxerLog" , "startLocationTracking onLocationResult")
                super.onLocationResult(locationResult)
                isLocationPermissionGranted = true

                // The first fix is always sent once. For example, with savedLocation null a fix A
                // is stored and sent, and needRequest then compares A with A.
                if (savedLocation == null) {
                    savedLocation = locationResult.lastLocation
                    Log.i("BeatboxerLog" , "startLocationTracking onLocationResult savedLocation == null updateUser")
                    viewModel.updateUser(applicationContext, savedLocation)
                }

                // Falls back to the new fix only when savedLocation is still null, which happens
                // if the result carried no last location.
                if (BCUtils.needRequest(savedLocation ?: locationResult.lastLocation, locationResult.lastLocation,
                        applicationContext)
                ) {
                    Log.i("BeatboxerLog" , "startLocationTracking onLocationResult BCUtils.needRequest = true updateUser")
                    savedLocation = locationResult.lastLocation
                    viewModel.updateUser(applicationContext, savedLocation)
                } else {
                    // When no update is needed, the nearby list is loaded once. The flag is
                    // cleared only while the nearby fragment is shown, so later fixes try again
                    // until it is.
                    if (BBCPreferencesHelper(applicationContext).needFirstRequest) {
                        val fragmentTag = BCNearbyFragment::class.java.name
                        val fragment = supportFragmentManager.findFragmentByTag(fragmentTag)
                        if (fragment is BCNearbyFragment) {
                            Log.i("BeatboxerLog" , "startLocationTracking onLocationResult needFirstRequest = true updateUser")
                            BBCPreferencesHelper(applicationContext).needFirstRequest = false
                            fragment.firstListUpdate()
                        }
                    }
                }
            }

            // Any availability report, including a null one, sets isGPSEnabled, and the nearby
            // list is refreshed each time location becomes available.
            override fun onLocationAvailability(locationAvailability: LocationAvailability?) {
                super.onLocationAvailability(locationAvailability)
                isGPSEnabled = locationAvailability?.isLocationAvailable == true
                Log.i("BeatboxerLog" , "startLocationTracking onLocationAvailability isLocationAvailable = ${locationAvailability?.isLocationAvailable ?: false}")
                if (isGPSEnabled) {
                    val fragmentTag = BCNearbyFragment::class.java.name
                    val fragment = supportFragmentManager.findFragmentByTag(fragmentTag)
                    if (fragment is BCNearbyFragment) {
                        Log.i("BeatboxerLog", "onLocationAvailability ")
                        fragment.firstListUpdate()
                    }

                }
            }
        }
    }

    private fun initViews() {
        bottomNavigation = findViewById(R.id.navigationView)
    }

    private fun initListeners() {
        bottomNavigation?.setOnNavigationItemSelectedListener(onNavigationItemSelectedListener)
        bottomNavigation?.selectedItemId = selectedItemId
    }

    /**
     * Every known tab replaces the container fragment, records the id and restarts tracking and
     * the settings check if the search has started. The profile tab also checks storage
     * permission.
     */
    private fun openTab(itemId: Int): Boolean {
        when (itemId) {
            R.id.navigation_chatter -> {
                val fragmentTag = BCChatsFragment::class.java.name
                openFragment(BCChatsFragment.newInstance(), fragmentTag)
                selectedItemId = R.id.navigation_chatter
                val prefHelper = BBCPreferencesHelper(applicationContext)
                if (prefHelper.isStartSearchButtonClicked) {
                    startLocationTracking()
                    createLocationRequest()
                }
                return true
            }

            R.id.navigation_nearby -> {
                val fragmentTag = BCNearbyFragment::class.java.name
                openFragment(BCNearbyFragment.newInstance(), fragmentTag)
                selectedItemId = R.id.navigation_nearby
                val prefHelper = BBCPreferencesHelper(applicationContext)
                if (prefHelper.isStartSearchButtonClicked) {
                    startLocationTracking()
                    createLocationRequest()
                }
                return true
            }

            R.id.navigation_profile -> {
                val fragmentTag = BCProfileFragment::class.java.name
                openFragment(BCProfileFragment.newInstance(), fragmentTag)
                selectedItemId = R.id.navigation_profile
                val prefHelper = BBCPreferencesHelper(applicationContext)
                if (prefHelper.isStartSearchButtonClicked) {
                    startLocationTracking()
                    createLocationRequest()
                }

                isStoragePermissionGranted()
                return true
            }

            else -> {
                return false
            }
        }
    }

    /**
     * Chats and nearby open only when both coarse and fine location are granted, and any other tag
     * opens whatever its permissions. For example, nearby with only coarse granted shows
     * GiveLocationFragment under its own tag. commitNow makes the new fragment findable by tag as
     * soon as this returns.
     */
    private fun openFragment(fragment: Fragment, fragmentTag: String) {
        if ((checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            || (fragmentTag != BCNearbyFragment::class.java.name && fragmentTag != BCChatsFragment::class.java.name)
        ) {
            supportFragmentManager.beginTransaction().replace(R.id.container, fragment, fragmentTag).commitNow()
        } else {
            supportFragmentManager.beginTransaction().replace(R.id.container, GiveLocationFragment(),
                GiveLocationFragment::class.java.name).commitNow()
        }
    }

    /**
     * Code 1 comes from startLocationUpdates asking for fine location, and code 3 from
     * isStoragePermissionGranted; only the first result in grantResults is checked.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            (1) -> {
                // Check if the only required permission has been granted
                val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED

                if (granted) {
                    Log.i("BeatboxerLog", "onRequestPermissionsResult  isLocationPermissionGranted = true")
                    isLocationPermissionGranted = true
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this,
                            Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    ) {
                        Log.i("BeatboxerLog", "onRequestPermissionsResult  DO NOTHING")
                        return
                    }
                    Log.i("BeatboxerLog", "onRequestPermissionsResult  requestLocationUpdates")
                    // Subscribes directly with the request and callback that already exist,
                    // without running the settings check again.
                    fusedLocationClient?.requestLocationUpdates(locationRequest, locationCallback, null)
                } else {
                    // Permission request was denied.
                    Log.i("BeatboxerLog", "onRequestPermissionsResult  isLocationPermissionGranted = false")
                    // On denial the nearby fragment, if shown, hides the settings and no-nearby
                    // alerts and shows the start-search prompt.
                    isLocationPermissionGranted = false
                    val fragmentTag = BCNearbyFragment::class.java.name
                    val fragment = supportFragmentManager.findFragmentByTag(fragmentTag)
                    if (fragment is BCNearbyFragment) {
                        Log.i("BeatboxerLog", "onRequestPermissionsResult  showStartSearchAlert(true)")
                        fragment.showSettingsAlert(false)
                        fragment.showStartSearchAlert(true)
                        fragment.showNoNearAlert(false)
                    }
                }
            }
            // The storage result is only logged; nothing waits on it.
            3 -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) { //resume tasks needing this permission
                    Log.i("BeatboxerLog", "Permission is granted. Continue the action or workflow in your app.")
                } else {
                    Log.i("BeatboxerLog", "Explain to the user that the feature is unavailable because\n" +
                            " the features requires a permission that the user has denied.\n At the " +
                            "same time, respect the user's decision. Don't link to\n  system " +
                            "settings in an effort to convince the user to change their decision.")
                }
            }
            else -> {
                // Ignore all other requests.
            }
        }
    }

    /**
     * Only WRITE_EXTERNAL_STORAGE decides the result. If it is granted, true is returned without
     * checking the other two; otherwise all three are requested under code 3 and false is
     * returned. Below API 23, permissions are granted at install.
     */
    private fun isStoragePermissionGranted(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val permissionsStorage = arrayOf(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA
            )
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                true
            } else {
                ActivityCompat.requestPermissions(this, permissionsStorage, 3)
                false
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            Log.i("BeatboxerLog", "Permission is granted")
            true
        }
    }

    private fun createLocationRequest() {
        // A fresh request each call, asking for updates every 60 000 ms but accepting them as
        // often as every 5 000 ms at balanced power.
        locationRequest = LocationRequest()
        locationRequest.apply {
            interval = 1 * 1000 * 60 // 1 minute
            fastestInterval = 5000
            priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
        }

        val builder = LocationSettingsRequest.Builder().addLocationRequest(locationRequest)

        val client: SettingsClient = LocationServices.getSettingsClient(this)
        // Checks whether the device settings meet the request. Success leads to
        // startLocationUpdates, and only resolvable failures are handled; others are ignored.
        val task: Task<LocationSettingsResponse> = client.checkLocationSettings(builder.build())

        task.apply {
            addOnSuccessListener {
                startLocationUpdates()
            }

            // Shows the settings alert in the nearby fragment, if present, and opens the system
            // dialog under code 2, whose answer arrives in onActivityResult.
            addOnFailureListener { exception ->
                if (exception is ResolvableApiException) {
                    val fragmentTag = BCNearbyFragment::class.java.name
                    val fragment = supportFragmentManager.findFragmentByTag(fragmentTag)
                    if (fragment is BCNearbyFragment) {
                        isGPSEnabled = false
                        fragment.showSettingsAlert(true)
                        fragment.showStartSearchAlert(false)
                        fragment.showNoNearAlert(false)
                    }

                    try {
                        // Show the dialog by calling startResolutionForResult(),
                        // and check the result in onActivityResult().
                        exception.startResolutionForResult(this@BCMainActivity, 2)
                    } catch (sendEx: IntentSender.SendIntentException) {
                        Log.i("BeatboxerLog", "Ignore the error.")
                    }
                }
            }
        }
    }

    /**
     * Checks only fine location. Without it, permission is requested under code 1 and subscribing
     * continues in onRequestPermissionsResult.
     */
    private fun startLocationUpdates() {
        val permission = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 1)
            return
        }
        isLocationPermissionGranted = true
        fusedLocationClient?.requestLocationUpdates(locationRequest, locationCallback, null)
    }

    override fun onResume() {
        super.onResume()

        // Updates removed in onPause start again once they have been requested with permission.
        if (isLocationPermissionGranted) {
            startLocationUpdates()
        }

        // If both permissions are now granted while the placeholder fills the container, for
        // example after granting them in system settings, the selected tab is reopened so the real
        // fragment replaces it.
        if (checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
            && checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        ) {
            val fr = supportFragmentManager.findFragmentByTag(GiveLocationFragment::class.java.name)
            if (fr is GiveLocationFragment) {
                selectedItemId = bottomNavigation?.selectedItemId!!
                openTab(selectedItemId)
            }
        }
    }


    /**
     * Stops fix delivery while paused; onResume subscribes again.
     */
    override fun onPause() {
        super.onPause()
        try {
            fusedLocationClient?.removeLocationUpdates(locationCallback)
        } catch (e: UninitializedPropertyAccessException) { }
    }

    /**
     * The three request checks are independent ifs; each handles only its own code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The first picked path is parsed to a Uri and handed to the profile fragment to start
        // cropping.
        if (requestCode == ImagePicker.IMAGE_PICKER_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                val photos = data?.getStringArrayListExtra("EXTRA_IMAGE_PATH")

                if (photos?.size ?: 0 > 0) {
                    val uri = Uri.parse(photos?.get(0))
                    val fragmentTag = BCProfileFragment::class.java.name
                    val fragment = supportFragmentManager.findFragmentByTag(fragmentTag)
                    fragment as BCProfileFragment
                    fragment.startCropPreview(uri)
                }
            }
        }

        // The cropped image's Uri goes to the profile fragment for preview.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            val result = CropImage.getActivityResult(data)
            if (resultCode == Activity.RESULT_OK) {
                val resultUri = result.uri
                val fragmentTag = BCProfileFragment::class.java.name
                val fragment = supportFragmentManager.findFragmentByTag(fragmentTag)
                fragment as BCProfileFragment
                fragment.setPhotoPreview(resultUri)
            }
        }

        // Answer from the location settings dialog opened in createLocationRequest.
        if (requestCode == 2) {

            val states = LocationSettingsStates.fromIntent(data)
            when (resultCode) {
                Activity.RESULT_OK -> {
                    val fragmentTag = BCNearbyFragment::class.java.name
                    val fragment = supportFragmentManager.findFragmentByTag(fragmentTag)
                    if (fragment is BCNearbyFragment) {
                        isGPSEnabled = true
                        fragment.showSettingsAlert(false)
                        // Assigning the selected tab again reruns openTab, which restarts tracking
                        // and the settings check now that location is on.
                        checkPermission()
                    }
                }
                Activity.RESULT_CANCELED -> {
                    // The alert is shown only when the settings states still report GPS as
                    // unusable.
                    if (!states.isGpsUsable) {
                        val fragmentTag = BCNearbyFragment::class.java.name
                        val fragment = supportFragmentManager.findFragmentByTag(fragmentTag)
                        if (fragment is BCNearbyFragment) {
                            isGPSEnabled = false
                            fragment.showSettingsAlert(true)
                            fragment.showStartSearchAlert(false)
                            fragment.showNoNearAlert(false)
                        }

                    }
                }
            }

        }
    }

    /**
     * Returns the last position sent to the server, which is null until the first fix.
     */
    override fun getLocation(): Location? {
        return savedLocation
    }

    /**
     * Assigning the current id again fires the navigation listener, so the tab is rebuilt and its
     * permission-dependent fragment and location setup run again.
     */
    override fun checkPermission() {
        bottomNavigation?.selectedItemId = selectedItemId
    }

    override fun isGPSDeviceEnabled() = isGPSEnabled

    override fun isDeviceLocationPermissionGranted() = isLocationPermissionGranted

    /**
     * A failure to start the chat service is printed and the activity carries on.
     */
    private fun bindToChatService() {
        try {
            BBCChatIntentService.startAnnouncementServiceForChat(applicationContext)
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
    }


    /**
     * Passes incoming chat broadcasts to the given interface.
     */
    class BBCChatResultReceiver(private var interfaceOfChat: BBCChatInterface) : BroadcastReceiver() {

        /**
         * Reads the "message" extra as JSON, takes the object at chat.message, parses it with Gson
         * into BBCMessage, and passes both the parsed message and that raw JSON object on.
         */
        override fun onReceive(context: Context?, intent: Intent?) {
            val objectStr = intent?.getStringExtra("message")
            val messageJSONObject = JSONObject(objectStr).getJSONObject("chat").getJSONObject("message")
            val message = Gson().fromJson(messageJSONObject.toString(), BBCMessage::class.java)

            interfaceOfChat.messageIncoming(message, messageJSONObject)
        }
    }

    companion object
}
