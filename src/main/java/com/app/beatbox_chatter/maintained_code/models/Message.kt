/*
 * Sealed root of message kinds, so a when over a Message can be exhaustive.
 */
package com.app.beatbox_chatter.maintained_code.models

sealed class Message
