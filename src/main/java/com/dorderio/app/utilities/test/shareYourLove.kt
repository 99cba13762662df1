package com.dorderio.app.utilities.test

/**
 * Test keys of the shareYourLove screen; each key is the object path, e.g. "shareYourLove.button".
 */
object shareYourLove {
    object button {
        object followOnTwitter : TestKey()
        object inviteFriendViaOtherApp : TestKey()
        object inviteFriendsByEmail : TestKey()
        object likeOnFacebook : TestKey()
        object likeOnInstagram : TestKey()
        object postOnTwitter : TestKey()
        object shareOnFacebook : TestKey()
        object upgrade : TestKey()
    }
}
