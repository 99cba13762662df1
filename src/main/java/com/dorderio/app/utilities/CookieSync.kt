package com.dorderio.app.utilities

import android.content.Context

/**
 * Brings the web view cookies in line with the session: with a signed-in or guest session the
 * session cookies are set (Cookies.kt setCookies), without one they are cleared.
 */
@Suppress("UNUSED_PARAMETER")
fun syncCookies(hasSession: Boolean, context: Context?) {
    if (hasSession)
        setCookies()
    else
        clearCookies()
}

fun syncCookies(context: Context?, hasSession: Boolean) = syncCookies(hasSession, context)
