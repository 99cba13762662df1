package com.dorderio.app.fragments.create

import com.google.gson.annotations.SerializedName

/** The Instagram sign-in the photo picker keeps (user preference "prefsKeyInstagramUser", JSON). */
object InstagramAuth {

    /** The stored authorisation; [accessToken] is sent with the picker's media requests. */
    class Token {
        @SerializedName("access_token")
        var accessToken: String? = null
    }
}
