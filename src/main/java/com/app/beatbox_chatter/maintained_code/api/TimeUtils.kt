package com.app.beatbox_chatter.maintained_code.api

object TimeUtils {
    // Formats a length in milliseconds as m:ss, dropping whole hours
    fun formatVoiceMessageLength(time: Long): String {
        val seconds = time / 1000
        // Example: 3,725,000 ms is 3725 s. Dropping the hour leaves 125 s, shown as "2:05".
        return "${(seconds - (seconds / 3600) * 3600) / 60}:${
            ((seconds - (seconds / 3600) * 3600) - ((seconds - (seconds / 3600) * 3600) / 60) * 60).toString().padStart(2, '0')
        }"
    }
}
