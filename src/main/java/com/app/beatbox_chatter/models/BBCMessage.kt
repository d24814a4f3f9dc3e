/*
 * Maps a chat message between JSON, through Gson key names, and a Realm object keyed by id,
 * linking to its author and an optional media attachment.
 */
package com.app.beatbox_chatter.models

import com.google.gson.annotations.SerializedName
import io.realm.RealmModel
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

/**
 * Realm needs the class open and a no-argument constructor, which the all-default parameters
 * supply; user also reads the key userRealmClass.
 */
@RealmClass
open class BBCMessage(

    @SerializedName("id")
    @PrimaryKey
    var id: Int? = null,

    @SerializedName("conversation_id")
    var conversationId: Int? = null,

    @SerializedName("text")
    var text: String? = null,

    @SerializedName("created_at")
    var createdAt: String? = null,

    @SerializedName("read_status")
    var readStatus: Boolean = false,

    @SerializedName("user_id")
    var userId: Int? = null,

    @SerializedName("user", alternate = ["userRealmClass"])
    var user: BBCMessageAuthor? = null,

    @SerializedName("attachment")
    var attachment: BBCMedia? = null

) : RealmModel
