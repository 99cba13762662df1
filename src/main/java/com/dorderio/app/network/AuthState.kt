package com.dorderio.app.network

/** What the app knows about the user's authentication in this process. */
object AuthState {
    /** The signed-in user has just confirmed their identity again (a re-authentication sign-in). */
    @Volatile
    var reauthenticated = false
}
