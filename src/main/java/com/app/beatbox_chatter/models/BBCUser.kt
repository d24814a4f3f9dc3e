/*
 * Stores a user as a Realm object keyed by id and a Gson mapping implementing BBCBaseUser,
 * alongside BBCMessageAuthor.
 */
package com.app.beatbox_chatter.models

import com.google.gson.annotations.SerializedName
import io.realm.RealmModel
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

/**
 * Unlike BBCMessageAuthor, avatarURLPath and userRole use camelCase keys, so JSON with avatar_url
 * or user_role leaves them null here; every property defaults to null, giving Realm its required
 * no-argument constructor.
 */
@RealmClass
open class BBCUser (
    @PrimaryKey
    @SerializedName("id")
    override var id: Int? = null,

    @SerializedName("email")
    override var email: String? = null,

    @SerializedName("status")
    override var status: String? = null,

    @SerializedName("name")
    override var name : String? = null,

    @SerializedName("lat")
    override var lat: Double? = null,

    @SerializedName("lon")
    override var lon: Double? = null,

    @SerializedName("avatarURLPath")
    override var avatarURLPath: String?  = null,

    @SerializedName("userRole")
    override var userRole: String? = null,

    @SerializedName("distance")
    override var distance: Double? = null,

    @SerializedName("avatar")
    override var avatar: BBCMedia? = null,

    @SerializedName("certified_teacher")
    override var isTeacher: Boolean? = null

) :  RealmModel, BBCBaseUser
