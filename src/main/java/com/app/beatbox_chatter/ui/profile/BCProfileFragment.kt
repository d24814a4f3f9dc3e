/*
 * Shows and edits the signed-in user's profile: name, status, avatar, email and a teacher badge.
 * When the view is created, the current user is fetched on an IO coroutine and written into the
 * fields on the main thread, and the loaded name and status become the baseline for change
 * detection. Text watchers compare both fields with that baseline to enable or dim the done
 * button. Pressing it sends the edits, plus a location from the host activity, to
 * BCProfileViewModel, whose LiveData results reset the baseline, toggle progress or show a
 * name-taken dialog. Avatar changes run from picker to crop to preview and upload, and logout
 * clears the stored session before opening sign-in.
 */
package com.app.beatbox_chatter.ui.profile

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.app.beatbox_chatter.BCSignInActivity
import com.app.beatbox_chatter.R
import com.app.beatbox_chatter.analitics.BBCAnalytics
import com.app.beatbox_chatter.analitics.BBCAnalyticsCustomValues
import com.app.beatbox_chatter.customviews.BCCustomFontEditTextView
import com.app.beatbox_chatter.customviews.BCCustomFontTextView
import com.app.beatbox_chatter.maintained_code.api.RestClient
import com.app.beatbox_chatter.maintained_code.api.services.MessagesService
import com.app.beatbox_chatter.maintained_code.api.services.MessagesServiceImpl
import com.app.beatbox_chatter.utils.BBCPreferencesHelper
import com.bumptech.glide.Glide
import com.google.firebase.analytics.FirebaseAnalytics
import com.makeramen.roundedimageview.RoundedImageView
import com.theartofdev.edmodo.cropper.CropImage

import io.realm.Realm

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import net.alhazmy13.mediapicker.Image.ImagePicker

/**
 * The hosting activity must implement OnProfileInteraction, or onAttach throws; the done button
 * relies on it to supply a location.
 */
class BCProfileFragment : Fragment() {

    companion object {
        fun newInstance() = BCProfileFragment()
    }

    internal lateinit var userAvatar: RoundedImageView
    internal lateinit var userName: BCCustomFontEditTextView
    internal lateinit var userStatus: BCCustomFontEditTextView
    internal lateinit var userEmail: BCCustomFontTextView
    internal lateinit var teacherBadge: ViewGroup

    /**
     * Baseline for the done button's change check, set from the server user in fillUi and from the
     * field text after each successful save.
     */
    internal var initialNameValue = ""
    internal var initialStatusValue = ""


    private lateinit var doneButton: BCCustomFontTextView
    private lateinit var editAvatar: ImageView
    private lateinit var logoutButton: BCCustomFontTextView
    private lateinit var progressBar: ProgressBar
    private lateinit var doneProgressBar: ProgressBar


    private lateinit var mListener: OnProfileInteraction
    private lateinit var mFirebaseAnalytics: FirebaseAnalytics
    /**
     * Opened when the fragment is constructed and closed in onDestroy.
     */
    private var realm: Realm = Realm.getDefaultInstance()

    /**
     * Written by setLocation just before each save, so the values sent are the host's location at
     * click time.
     */
    private var latitude = 0.0
    private var longitude = 0.0

    private lateinit var viewModel: BCProfileViewModel


    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        val view = inflater.inflate(R.layout.profile_fragment, container, false)
        // initViews must run first, because fillUi and initListeners use the lateinit views it
        // assigns.
        initViews(view)
        fillUi()
        initListeners()
        // The button starts disabled and dimmed until a field differs from the baseline.
        initDoneButton(false)

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity!!.applicationContext)

        if (activity != null) {
            BBCAnalytics.screenEvent(activity!!, BBCAnalyticsCustomValues.PROFILE.customTitle, mFirebaseAnalytics)
        }
        return view
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Keeping the context as the listener lets getLocation be called later without any cast.
        if (context is OnProfileInteraction) {
            mListener = context
        } else {
            throw RuntimeException("$context must implement BCProfileFragment")
        }
    }

    private fun initViews(view: View) {
        doneButton = view.findViewById(R.id.done_button)
        editAvatar = view.findViewById(R.id.edit_avatar)
        progressBar = view.findViewById(R.id.photo_progress)
        doneProgressBar = view.findViewById(R.id.done_progress)
        userAvatar = view.findViewById(R.id.user_avatar)
        userEmail = view.findViewById(R.id.email_tv)
        userName = view.findViewById(R.id.input_name)
        userStatus = view.findViewById(R.id.input_status)
        logoutButton = view.findViewById(R.id.logout_button)
        teacherBadge = view.findViewById(R.id.teacher_badge)
    }

    private fun setLocation(location: Location?) {
        // A null location yields the pair (0.0, 0.0).
        latitude = location?.latitude ?: 0.0
        longitude = location?.longitude ?: 0.0
    }

    /**
     * Reads the device's ANDROID_ID and asks the server to remove that device's push registration
     * with the given token on an IO coroutine; any exception is only printed, so logout continues
     * either way.
     */
    internal fun disablePushes(auth: String) {
        val androidId = Settings.Secure.getString(
                activity?.contentResolver,
                Settings.Secure.ANDROID_ID
        )
        val messagesRepository = RestClient.messagesRepository
        GlobalScope.launch(Dispatchers.IO) {
            try {
                messagesRepository.deletePushDevice(auth,androidId)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

    }


    private fun initListeners() {
        editAvatar.setOnClickListener { startPhotoPickerIntent() }
        logoutButton.setOnClickListener {

            val builder = AlertDialog.Builder(context).create();
            // Not cancelable, so the dialog closes only through one of its two buttons.
            builder.setCancelable(false)
            builder.setTitle("Logout")
            builder.setMessage("Are you sure you want to logout?")
            builder.setButton(AlertDialog.BUTTON_POSITIVE, "Logout") { dialog, _ ->
                dialog.dismiss()
                var helper = BBCPreferencesHelper(activity!!.applicationContext)
                // The token is read and passed before it is cleared on the next lines, so the
                // removal request still carries the old value.
                disablePushes(helper.bearerToken)
                helper.sessionToken = ""
                helper.bearerToken = ""
                // -1 is stored as the user id once logged out.
                helper.userId = -1
                var intent = Intent(activity, BCSignInActivity::class.java)
                startActivity(intent)
                // Finishing the activity after starting sign-in keeps Back from returning to this
                // profile.
                activity?.finish()
            }
            builder.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel") { dialog, _ ->
                dialog.dismiss()
            }
            builder.show()

        }


        // Both watchers apply the same rule: enabled if either field differs from its baseline,
        // disabled if both match. With baseline "Ann", typing "Anna" enables the button and
        // deleting back to "Ann" dims it again.
        userName.afterTextChanged {
            if (userName.text.toString() != initialNameValue || userStatus.text.toString() != initialStatusValue) {
                initDoneButton(true)
            } else if (userName.text.toString() == initialNameValue && userStatus.text.toString() == initialStatusValue) {
                initDoneButton(false)
            }
        }
        userStatus.afterTextChanged {
            if (userName.text.toString() != initialNameValue || userStatus.text.toString() != initialStatusValue) {
                initDoneButton(true)
            } else if (userName.text.toString() == initialNameValue && userStatus.text.toString() == initialStatusValue) {
                initDoneButton(false)
            }
        }

        doneButton.setOnClickListener {
            // With no change only the save progress is hidden; otherwise the host's location is
            // captured and updateUser is called with both fields.
            if (userName.text.toString() == initialNameValue && userStatus.text.toString() == initialStatusValue) {
                doneProgressBar.visibility = View.GONE
            } else {
                doneProgressBar.visibility = View.VISIBLE
                setLocation(mListener.getLocation())
                // viewModel is assigned in onActivityCreated, which follows onCreateView, before
                // the user can tap.
                viewModel.updateUser(
                        activity!!.applicationContext,
                        userName.text.toString(),
                        userStatus.text.toString(),
                        latitude,
                        longitude
                )
            }
        }
    }

    /**
     * Color is applied only while attached to an activity, but isEnabled is set in both cases.
     */
    private fun initDoneButton(isActive: Boolean) {
        if (isActive) {
            activity?.let { doneButton.setTextColor(it.getColor(R.color.color_1)) }
            doneButton.isEnabled = true
        } else {
            activity?.let { doneButton.setTextColor(it.getColor(R.color.color_1_1)) }
            doneButton.isEnabled = false
        }
    }

    private fun fillUi() {
        // The helper is built on the calling thread; the token read and the user request happen on
        // the IO dispatcher, and the view updates switch back to the main thread.
        val helper = BBCPreferencesHelper(activity!!.applicationContext)
        val service: MessagesService = MessagesServiceImpl()
        GlobalScope.launch(Dispatchers.IO) {
            val token = helper.bearerToken
            val user = service.getCurrentUser(token)
            withContext(Dispatchers.Main) {
                // Null email, name or status show as empty text, and a null isTeacher hides the
                // badge.
                userEmail.text = user.email ?: ""
                if (user.isTeacher == true) {
                    teacherBadge.visibility = View.VISIBLE
                } else {
                    teacherBadge.visibility = View.GONE
                }
                // Each baseline is assigned before its setText, so the watcher fired by setText
                // finds the field equal to its baseline and keeps the button dimmed.
                initialNameValue = user.name ?: ""
                userName.setText(initialNameValue)
                initialStatusValue = user.status ?: ""
                userStatus.setText(initialStatusValue)
                // The avatar is requested at 400x400. With no avatar, or once the user has left the
                // screen, the view is left unchanged.
                val photoUrl = user.avatar?.createResultPhotoUrl(400, 400)
                if (photoUrl != null && activity != null) {
                    Glide.with(activity!!.applicationContext)
                            .load(photoUrl)
                            .into(userAvatar)
                }
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The ViewModel is scoped to this fragment, and subscribe observes with viewLifecycleOwner
        // so updates stop when the view is destroyed.
        viewModel = ViewModelProvider(this).get(BCProfileViewModel::class.java)
        subscribe()
    }

    override fun onDestroy() {
        super.onDestroy()
        realm.close()
    }

    private fun subscribe() {
        viewModel.userResult.observe(viewLifecycleOwner, Observer { user ->
            if (user != null) {
                initDoneButton(false)
                initialNameValue = userName.text.toString()
                initialStatusValue = userStatus.text.toString()
                Toast.makeText(activity!!.applicationContext, "All changes are saved", Toast.LENGTH_SHORT)
                        .show()
            }
        })

        viewModel.needShowProgress.observe(viewLifecycleOwner, Observer { isShow ->
            if (isShow != null) {
                if (isShow) {
                    doneProgressBar.visibility = View.VISIBLE
                } else {
                    doneProgressBar.visibility = View.GONE
                }
            }
        })

        viewModel.userNameError.observe(viewLifecycleOwner, Observer { isError ->
            isError?.let {
                if (it) {
                    val builder = AlertDialog.Builder(context).create();
                    builder.setCancelable(false)
                    builder.setTitle("This username already exists")
                    builder.setMessage("Please try another one")
                    builder.setButton("Yes") { dialog, _ ->
                        dialog.dismiss()
                    }
                    builder.show()

                }
            }

        })
    }

    interface OnProfileInteraction {
        /**
         * A null result is saved as latitude and longitude 0.0.
         */
        fun getLocation(): Location?
    }

    private fun startPhotoPickerIntent() {
        // Opens a picker offering camera or gallery for a single image, saved as PNG, scaled to
        // 1080 by 1080 with medium compression.
        ImagePicker
                .Builder(activity)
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
        // Shows the avatar progress bar, then opens the crop screen for the file at the Uri's
        // path, started from the activity.
        progressVisibility(true)
        myUri.path?.let {
            CropImage
                    .activity(Uri.fromFile(File(it)))
                    .start(activity!!)
        }
    }

    private fun progressVisibility(needShow: Boolean) {
        if (needShow) {
            progressBar.visibility = View.VISIBLE
        } else {
            progressBar.visibility = View.GONE
        }
    }

    fun setPhotoPreview(myUri: Uri) {
        // The chosen image is shown at once from the local Uri, then uploaded through the
        // ViewModel with the current bearer token.
        progressVisibility(false)
        Glide.with(activity!!.applicationContext)
                .load(myUri)
                .into(userAvatar)

        val helper = BBCPreferencesHelper(activity!!.applicationContext)
        val token = helper.bearerToken
        viewModel.startUploadPhotoMedia(token, myUri, activity!!.applicationContext)
    }

    /**
     * Only afterTextChanged passes the text on; the other two callbacks do nothing.
     */
    private fun BCCustomFontEditTextView.afterTextChanged(function: (String) -> Unit) {
        this.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                function(editable.toString())
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })
    }
}
