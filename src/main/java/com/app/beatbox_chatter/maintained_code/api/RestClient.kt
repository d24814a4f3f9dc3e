/*
 * Holds one lazily built Retrofit instance with a Gson converter and the MessagesRepository
 * created from it; the base URL comes from the bbc.server system property, or the default when
 * unset.
 */
package com.app.beatbox_chatter.maintained_code.api

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RestClient {

    private val BASE_URL = System.getProperty("bbc.server") ?: "https://api.voice-notes.example"

    internal val retrofit: Retrofit by lazy {
        createRetrofit()
    }

    internal fun createRetrofit(): Retrofit {
        return Retrofit.Builder()
            .addConverterFactory(GsonConverterFactory.create())
            .baseUrl(BASE_URL).build()
    }

    val messagesRepository: MessagesRepository by lazy {
        retrofit.create(MessagesRepository::class.java)
    }
}
