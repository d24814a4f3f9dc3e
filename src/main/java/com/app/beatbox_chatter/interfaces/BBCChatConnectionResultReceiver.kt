/*
 * Logs the result code it receives on the given handler's thread and does not read the bundle. The
 * nested enum pairs a result name with its integer code, 1 for created.
 */
package com.app.beatbox_chatter.interfaces

import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver
import android.util.Log

/**
 * Receives BBCChatIntentService's answer to a connect request on the handler's thread.
 */
class BBCChatConnectionResultReceiver(handler: Handler) : ResultReceiver(handler) {

    override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
        Log.i("BeatboxerLog", "BBCChatConnectionResultReceiver onReceiveResult $resultCode")
    }

    enum class FFReceiverResult(private val resultType: Int) {
        RESULT_CODE_CREATED(1);

        fun getResultType(): Int = resultType
    }
}
