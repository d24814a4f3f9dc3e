/*
 * An Attachment whose type is always "image"; typeKey returns the same string.
 */
package com.app.beatbox_chatter.maintained_code.models

class Image(url: String) : Attachment(url, "image") {
    companion object {
        val typeKey: String
            get() = "image"
    }
}
