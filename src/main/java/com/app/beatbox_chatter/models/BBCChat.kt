/*
 * Chat record stored by Realm and mapped by Gson, holding participants, the last message and the
 * unread count, plus derived date values for display. The millisecond getters convert server date
 * strings through BBCDateUtils. lastMessDateOrTimeString builds on lastMessDateInMilliseconds to
 * pick between a time-only label and a dd.MM.yyyy date.
 */
package com.app.beatbox_chatter.models

import com.app.beatbox_chatter.utils.BBCDateUtils
import com.google.gson.annotations.SerializedName

import io.realm.RealmList
import io.realm.RealmModel
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

/**
 * Open, with a default on every constructor parameter, so Realm can subclass it and create it with
 * no arguments; Gson also accepts the alternate keys for users.
 */
@RealmClass
open class BBCChat(

    @SerializedName("id")
    @PrimaryKey
    var id: Int? = null,

    @SerializedName("created_at")
    var createdAt: String? = null,

    @SerializedName("unread_count")
    var unreadCount: Long? = null,

    @SerializedName(value = "users", alternate = ["users_RealmList", "com.app.beatbox_chatter.models.BBCUser"])
    var users: RealmList<BBCUser>? = null,

    @SerializedName("last_message")
    var lastMessage: BBCMessage? = null,

    @SerializedName("milliseconds")
    var milliseconds: Long? = null
): RealmModel {

    val dateInMilliseconds: Long
        get() = BBCDateUtils.convertServerDateToMiliseconds(createdAt)

    val lastMessDateInMilliseconds: Long
        get() = BBCDateUtils.convertServerDateToMiliseconds(lastMessage?.createdAt)

    /**
     * Today's messages show only the time and older ones show dd.MM.yyyy. The result is empty when
     * there is no last message.
     */
    val lastMessDateOrTimeString: String
        get() {
            if (lastMessage == null) {
                return ""
            }

            // A last message without a timestamp gets a fixed placeholder time rather than an
            // empty string.
            if (lastMessage!!.createdAt == null) {
                return "11:11"
            }

            // Uses the same createdAt as the formatting below, so the today check and the label
            // describe one timestamp.
            val isDateToday = BBCDateUtils.isDateToday(lastMessDateInMilliseconds)
            return if (isDateToday) {
                BBCDateUtils.getTimeFromDate(lastMessage!!.createdAt!!)
            } else {
                // The input must match yyyy-MM-dd'T'HH:mm:ss.
                BBCDateUtils.getFormattedDateString(lastMessage!!.createdAt!!, "yyyy-MM-dd'T'HH:mm:ss",
                        "dd.MM.yyyy")
            }
        }
}
