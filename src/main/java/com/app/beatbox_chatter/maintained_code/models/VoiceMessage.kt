package com.app.beatbox_chatter.maintained_code.models

/**
 * Voice Message
 *
 * Attachment for voice messages
 *
 * @constructor
 * Create a voice message
 *
 * @param url The url of the voice message
 */
class VoiceMessage(url: String) : Attachment(url = url, type = "voice") {
    /**
     * Kept equal to the type passed to Attachment above, so both must change together.
     */
    companion object {
        val typeKey = "voice"
    }
}
