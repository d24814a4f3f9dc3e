/*
 * Declares the mutable, all-nullable user properties, covering position, role and avatar media,
 * that user models expose.
 */
package com.app.beatbox_chatter.models

interface BBCBaseUser {
    var id: Int?
    var email: String?
    var name: String?
    var distance: Double?
    var isTeacher: Boolean?
    var status: String?
    var avatarURLPath: String?
    var avatar: BBCMedia?
    var lat: Double?
    var lon: Double?
    var userRole: String?
}
