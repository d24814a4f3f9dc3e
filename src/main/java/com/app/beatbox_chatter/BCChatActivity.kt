/*
 * Hosts one BCChatFragment for a single chat and hands results from the image picker, the cropper
 * and voice recording back to it. onCreate makes the status bar transparent and logs an open-chat
 * screen event. On first creation it also adds the fragment, tagged with its class name.
 * onActivityResult finds the fragment by that tag: a picked path goes to startCropPreview, a
 * cropped image goes to sendPhotoToChat after an analytics event, and a recording URL goes to
 * sendVoiceMessageToChat. Each forwarding step asserts that the tagged fragment exists.
 */
package com.app.beatbox_chatter

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.app.beatbox_chatter.analitics.BBCAnalytics
import com.app.beatbox_chatter.analitics.BBCAnalyticsCustomValues
import com.app.beatbox_chatter.ui.chat.BCChatFragment
import com.google.firebase.analytics.FirebaseAnalytics
import com.theartofdev.edmodo.cropper.CropImage
import net.alhazmy13.mediapicker.Image.ImagePicker

class BCChatActivity : AppCompatActivity() {

    private lateinit var mFirebaseAnalytics: FirebaseAnalytics

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.chat_activity)
        supportActionBar?.hide()

        // Clear translucent status bar flag
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        // statusBarColor takes effect only with FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set and
        // translucent status cleared, which is why the flags are changed first.
        window.statusBarColor = Color.TRANSPARENT

        // Firebase Analytics
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this.applicationContext)

        // The screen event is sent on every onCreate, including after the activity is recreated.
        BBCAnalytics.screenEvent(this, BBCAnalyticsCustomValues.OPEN_CHAT.customTitle, mFirebaseAnalytics)

        initFragment(savedInstanceState)
    }

    private fun initFragment(savedInstanceState: Bundle?) {

        // Missing extras arrive as -1, -1 and false and are passed to the fragment unchanged.
        val chatId = intent.getIntExtra("chatId", -1)
        val opponentId = intent.getIntExtra("opponentId", -1)
        val isTeacher = intent.getBooleanExtra("isTeacher", false)

        // After recreation the fragment manager restores the tagged fragment, and replacing it
        // again would swap in a fresh instance. commitNow adds it synchronously so that the tag
        // lookups below can find it.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(
                    R.id.container,
                    BCChatFragment.newInstance(chatId, opponentId, isTeacher),
                    BCChatFragment::class.java.name
                )
                .commitNow()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == ImagePicker.IMAGE_PICKER_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {

                // Only the first path in the list is used, so a list of three paths crops just the
                // first one. A null or empty list sends nothing.
                val mResults = data?.getStringArrayListExtra(
                    "EXTRA_IMAGE_PATH"
                )

                if ((mResults?.size ?: 0) > 0) {
                    val imagePath = Uri.parse(mResults?.get(0))

                    // The non-null assertion throws if no fragment carries this tag.
                    val chatFragment = supportFragmentManager.findFragmentByTag(BCChatFragment::class.java.name) as BCChatFragment?
                    chatFragment!!.startCropPreview(imagePath)
                }
            }
        }
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // The crop result is read before resultCode is checked, but its uri is used only on
            // RESULT_OK.
            val result = CropImage.getActivityResult(data)
            if (resultCode == Activity.RESULT_OK) {
                val resultUri = result.uri
                val tag = BCChatFragment::class.java.name
                // The analytics event is logged before the photo is handed to the fragment.
                BBCAnalytics.sendImageToChatEvent(mFirebaseAnalytics)

                val chatFragment: BCChatFragment? =
                    supportFragmentManager.findFragmentByTag(tag) as BCChatFragment?
                    chatFragment!!.sendPhotoToChat(resultUri)
            }
        }

        // VOICE_MESSAGE_REQUEST carries a recording URL. No message is sent when the extra is absent.
        if (requestCode == BCChatFragment.VOICE_MESSAGE_REQUEST && resultCode == Activity.RESULT_OK) {

            val recordingUrl = data?.getStringExtra("recording_url")

            if (recordingUrl != null) {

                val chatFragment = supportFragmentManager.findFragmentByTag(BCChatFragment::class.java.name) as BCChatFragment?
                chatFragment!!.sendVoiceMessageToChat(recordingUrl)
            }
        }
    }
}
