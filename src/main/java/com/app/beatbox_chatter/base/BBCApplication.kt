/*
 * Sets up Realm once at process start with a default configuration that deletes the stored
 * database instead of migrating it when the schema changes.
 */
package com.app.beatbox_chatter.base

import android.app.Application
import io.realm.Realm
import io.realm.RealmConfiguration

//TO HANDLE REALM FILE SCHEME CHANGES///
class BBCApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        Realm.init(this)
        val realmConfiguration = RealmConfiguration.Builder().deleteRealmIfMigrationNeeded().build()
        Realm.setDefaultConfiguration(realmConfiguration)
    }
}
