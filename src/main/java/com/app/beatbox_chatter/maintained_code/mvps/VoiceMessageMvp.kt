package com.app.beatbox_chatter.maintained_code.mvps

import java.io.FileNotFoundException

/**
 * Voice Message Mvp
 *
 * MVP to record voice messages
 *
 */
interface VoiceMessageMvp {
    /**
     * View
     *
     * An interface for the view
     *
     */
    interface View {
        /**
         * Show Record State
         *
         * Show a state to start recording a voice message
         *
         */
        fun showRecordState()

        /**
         * Show Recording State
         *
         * Show a state that a voice message is recording
         *
         */
        fun showRecordingState()

        /**
         * Show Recorded State
         *
         * Show a state that a voice message is recorded
         *
         */
        fun showRecordedState()

        /**
         * Show Loader
         *
         * Show a loading spinner to the user
         *
         */
        fun showLoader()

        /**
         * Show Error
         *
         * Show an error to the user
         *
         * @param message The error message
         */
        fun showError(message: String)

        /**
         * Hide Loader
         *
         * Hide the loader from the user
         *
         */
        fun hideLoader()

        /**
         * Navigate back
         *
         */
        fun navigateBack()

        /**
         * Navigate back with Confirmation
         *
         * Navigate back with a confirmation message
         *
         */
        fun navigateBackWithConfirmation()

        /**
         * Set result
         *
         * Sets the result for the previous fragment to handle
         *
         * @param recordingUrl The url to the audio file
         */
        fun setResult(recordingUrl: String)

        /**
         * Is audio permission granted
         *
         * Returns if audio permissions are granted to the user
         *
         * @return true If permission for audio is granted
         * @return false If permission for audio is denied
         */
        fun isAudioPermissionGranted(): Boolean

        /**
         * Request audio permission
         *
         * Request a audio permission to the user
         *
         */
        fun requestAudioPermission()
    }

    /**
     * Model
     *
     * An interface for the model
     *
     */
    interface Model {
        /**
         * Start recording
         *
         * Starts the recording for the model
         *
         */
        fun startRecording()

        /**
         * Stop recording
         *
         * Stops the recording for the model
         *
         */
        fun stopRecording()

        /**
         * Save recording
         *
         * Saves the recording to a local file
         *
         * @return path to the local file
         */
        @Throws(FileNotFoundException::class)
        suspend fun saveRecording(): String
    }

    /**
     * Presenter
     *
     * Interface to interact with
     *
     */
    interface Presenter {
        /**
         * Handles needed set up to present a voice message
         *
         */
        fun onCreate()

        /**
         * Handles on record button pressed
         *
         */
        fun onRecordPressed()

        /**
         * Handles on stop recording button pressed
         *
         */
        fun onStopRecordingPressed()

        /**
         * Handles on re record button pressed
         *
         */
        fun onReRecordPressed()

        /**
         * Handle on send button pressed
         *
         */
        fun onSendPressed()

        /**
         * Handle on back pressed
         *
         */
        fun onBackPressed()

        /**
         * Handle on permission granted
         *
         */
        fun onPermissionGranted()
    }
}
