/*
 * Holds a message author as both a Gson mapping and a Realm object keyed by id, filling the
 * BBCBaseUser properties from snake_case JSON keys such as avatar_url and user_role.
 */
package com.app.beatbox_chatter.models

import com.google.gson.annotations.SerializedName
import io.realm.RealmList
import io.realm.RealmModel
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

/**
 * The messages list has no SerializedName, so Gson reads it only from a key named messages; an
 * absent key leaves the empty default RealmList.
 */
@RealmClass
open class BBCMessageAuthor(

    var messages : RealmList<BBCMessage> = RealmList(),

    @SerializedName("avatar_url")
    override var avatarURLPath : String? = null,

    @SerializedName("email")
    override var email : String? = null,

    @SerializedName("name")
    override var name: String? = null,

    @SerializedName("id")
    @PrimaryKey
    override var id: Int? = null,

    @SerializedName("user_role")
    override var userRole: String? = null,

    @SerializedName("status")
    override var status: String? = null,

    @SerializedName("lat")
    override var lat: Double? = null,

    @SerializedName("lon")
    override var lon: Double? = null,

    @SerializedName("distance")
    override var distance: Double? = null,

    @SerializedName("avatar")
    override var avatar: BBCMedia? = null,

    @SerializedName("certified_teacher")
    override var isTeacher: Boolean? = null

) : RealmModel, BBCBaseUser
