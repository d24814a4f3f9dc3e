package com.app.beatbox_chatter.maintained_code

import android.content.Context
import android.media.MediaRecorder
import com.app.beatbox_chatter.maintained_code.api.FileUploader
import com.app.beatbox_chatter.maintained_code.mvps.VoiceMessageMvp
import com.app.beatbox_chatter.utils.BBCPreferencesHelper
import java.io.File
import java.io.FileNotFoundException
import okhttp3.MediaType

class VoiceMessageModel(private val fileUploader: FileUploader, private val context: Context) :
    VoiceMessageMvp.Model {
    companion object {
        private const val MIME_TYPE = "audio/mp4"
    }

    private var audioRecorder: MediaRecorder? = null
    /**
     * Every recording uses this one file in app-private storage, so a new recording overwrites the
     * last one and an upload sends whatever was written most recently.
     */
    private val recordingFile: File by lazy { File(context.filesDir.toString() + "/recording.mp4")}

    override fun startRecording() {
        // MediaRecorder needs the source set before the format, the format before the encoder, and
        // all of them before prepare and start.
        audioRecorder = MediaRecorder().apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setAudioEncodingBitRate(256000)
            setAudioSamplingRate(96000)
            setOutputFile(recordingFile.path)
            prepare()
            start()
        }
    }

    override fun stopRecording() {
        // Stop finalizes the MP4 file before release. Clearing the reference makes a repeated stop
        // call do nothing. Stop throws when no audio has arrived yet, e.g. right after start; the
        // file is then unusable and is deleted, and the recorder is released all the same.
        audioRecorder?.apply {
            try {
                stop()
            } catch (e: RuntimeException) {
                recordingFile.delete()
            }
            release()
        }
        audioRecorder = null
    }

    @Throws(FileNotFoundException::class)
    override suspend fun saveRecording(): String {
        val bearerToken = BBCPreferencesHelper(context).bearerToken
        val mimeType = MediaType.parse(MIME_TYPE)
        // parse returns null only for a malformed type, and this constant is well formed.
        return fileUploader.uploadFile(recordingFile, mimeType!!, bearerToken)
    }
}
