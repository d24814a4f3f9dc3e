/*
 * Turns the voice-message screen's events into view states and model calls. Audio permission is
 * read from the view on create and again after a grant; until then a record press only asks for
 * permission. Stop, re-record and send act on the one recording the model holds. Sending uploads
 * it on a background dispatcher and switches back to the main thread before touching the view.
 */
package com.app.beatbox_chatter.maintained_code

import com.app.beatbox_chatter.maintained_code.mvps.VoiceMessageMvp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VoiceMessagePresenter(
    private val view: VoiceMessageMvp.View,
    private val model: VoiceMessageMvp.Model
) : VoiceMessageMvp.Presenter {
    /**
     * Set on the first record press and never cleared, so back asks for confirmation even after
     * re-recording.
     */
    var hasRecorded = false
    var hasAudioPermission = false

    override fun onCreate() {
        view.showRecordState()
        hasAudioPermission = view.isAudioPermissionGranted()
    }

    override fun onRecordPressed() {
        if (hasAudioPermission) {
            hasRecorded = true
            view.showRecordingState()
            model.startRecording()
        } else {
            view.requestAudioPermission()
        }
    }

    override fun onStopRecordingPressed() {
        view.showRecordedState()
        model.stopRecording()
    }

    /**
     * Unlike onRecordPressed, this checks no permission and leaves hasRecorded unchanged.
     */
    override fun onReRecordPressed() {
        view.showRecordingState()
        model.startRecording()
    }

    override fun onBackPressed() {
        if (hasRecorded) {
            view.navigateBackWithConfirmation()
        } else {
            view.navigateBack()
        }
    }

    override fun onSendPressed() {
        view.showLoader()
        GlobalScope.launch(Dispatchers.IO) {
            try {
                val result = model.saveRecording()
                withContext(Dispatchers.Main) {
                    view.hideLoader()
                    view.setResult(result)
                    view.navigateBack()
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
                withContext(Dispatchers.Main) {
                    view.hideLoader()
                    view.showError("Something went wrong.")
                }
            }
        }
    }

    override fun onPermissionGranted() {
        // Re-reads the view rather than assuming a grant, so the flag matches the actual
        // permission.
        hasAudioPermission = view.isAudioPermissionGranted()
    }
}
