/*
 * Runs the voice recorder as the view half of a view–presenter pair. The activity owns the widgets
 * and the system calls and forwards every tap, the back key and the permission answer to
 * VoiceMessagePresenter. The presenter drives the screen back through the VoiceMessageMvp.View
 * methods: one of three button states, the loader, errors, leaving, and the result. The presenter
 * is built in onCreate, after the views and listeners, with a model that uploads through
 * FileUploader.
 */
package com.app.beatbox_chatter.maintained_code

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.app.beatbox_chatter.R
import com.app.beatbox_chatter.customviews.BCCustomButton
import com.app.beatbox_chatter.maintained_code.api.FileUploader
import com.app.beatbox_chatter.maintained_code.api.services.MessagesServiceImpl
import com.app.beatbox_chatter.maintained_code.mvps.VoiceMessageMvp

/**
 * Records a voice message for the chat with "user_name", uploads it and returns its URL as
 * "recording_url".
 */
class VoiceMessageActivity : AppCompatActivity(), VoiceMessageMvp.View {

    private lateinit var presenter: VoiceMessagePresenter
    private lateinit var recordButton: BCCustomButton
    private lateinit var stopButton: BCCustomButton
    private lateinit var reRecordButton: BCCustomButton
    private lateinit var sendButton: BCCustomButton
    private lateinit var backButton: ImageButton
    private lateinit var loader: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.voice_message_activity)
        supportActionBar?.hide()
        initViews()
        // The click lambdas read presenter when a click happens, not when they are set, so setting
        // them before presenter is assigned works.
        initListeners()

        presenter = VoiceMessagePresenter(this, VoiceMessageModel(FileUploader(MessagesServiceImpl()), this))
        // Called after the views exist, because the presenter may at once call the show…State
        // methods that touch the buttons.
        presenter.onCreate()
    }

    private fun initViews() {
        findViewById<TextView>(R.id.user_name).text = intent.getStringExtra("user_name")
        recordButton = findViewById(R.id.record_button)
        stopButton = findViewById(R.id.stop_button)
        reRecordButton = findViewById(R.id.re_record_button)
        sendButton = findViewById(R.id.send_button)
        backButton = findViewById(R.id.back_button)
        loader = findViewById(R.id.loader)
    }

    private fun initListeners() {
        recordButton.setOnClickListener { presenter.onRecordPressed() }
        stopButton.setOnClickListener { presenter.onStopRecordingPressed() }
        reRecordButton.setOnClickListener { presenter.onReRecordPressed() }
        sendButton.setOnClickListener { presenter.onSendPressed() }
        backButton.setOnClickListener { presenter.onBackPressed() }
    }

    /**
     * super is not called, so the back key closes the screen only through navigateBack or the
     * confirmation dialog the presenter asks for.
     */
    override fun onBackPressed() {
        presenter.onBackPressed()
    }

    /**
     * Sets all four action buttons each time: the ones passed are shown and the rest are GONE, so
     * each state fully replaces the last. For example, showRecordedState shows re-record and send
     * and hides record and stop. The back button and the loader are left alone.
     */
    private fun showButtons(vararg shown: View) {
        for (button in listOf(recordButton, stopButton, reRecordButton, sendButton)) {
            button.visibility = if (button in shown) View.VISIBLE else View.GONE
        }
    }

    override fun showRecordState() = showButtons(recordButton)

    override fun showRecordingState() = showButtons(stopButton)

    override fun showRecordedState() = showButtons(reRecordButton, sendButton)

    override fun showLoader() {
        loader.visibility = View.VISIBLE
    }

    override fun hideLoader() {
        loader.visibility = View.GONE
    }

    override fun showError(message: String) {
        // An error also ends any progress shown by the loader.
        hideLoader()
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    override fun navigateBack() {
        finish()
    }

    override fun navigateBackWithConfirmation() {
        // "Yes" finishes through navigateBack; "No" only dismisses the dialog and keeps the
        // recording screen.
        AlertDialog.Builder(this)
            .setTitle("Discard the voice message?")
            .setPositiveButton("Yes") { _, _ -> navigateBack() }
            .setNegativeButton("No", null)
            .show()
    }

    /**
     * Only stores RESULT_OK with the URL under "recording_url"; the screen stays open until
     * navigateBack calls finish.
     */
    override fun setResult(recordingUrl: String) {
        setResult(Activity.RESULT_OK, Intent().putExtra("recording_url", recordingUrl))
    }

    override fun isAudioPermissionGranted(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    override fun requestAudioPermission() {
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO), AUDIO_PERMISSION_REQUEST)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Any answer to request 120 reaches presenter.onPermissionGranted; grantResults are not
        // read here.
        if (requestCode == AUDIO_PERMISSION_REQUEST) {
            presenter.onPermissionGranted()
        }
    }

    companion object {
        /**
         * The only request code this activity reacts to in onRequestPermissionsResult.
         */
        private const val AUDIO_PERMISSION_REQUEST = 120
    }
}
