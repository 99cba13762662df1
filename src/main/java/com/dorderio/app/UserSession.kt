package com.dorderio.app

import com.dorderio.app.utilities.Session
import com.dorderio.core.base.appContextOrNull

/** The app session as the signed-in user sees it. */
class UserSession private constructor() {

    /** A user has signed in: a new session starts, so that it counts for that user. */
    fun onLogin() {
        appContextOrNull?.let { Session.start(it) }
    }

    companion object {
        val instance: UserSession by lazy { UserSession() }
    }
}
