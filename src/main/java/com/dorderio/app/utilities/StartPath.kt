package com.dorderio.app.utilities

import android.content.Context
import android.view.View
import android.webkit.CookieManager
import com.dorderio.core.base.hideKeyboard

/*
 * Names that the app's start (Dorderio, LandingActivity, SignIn) uses and that this package did not yet
 * declare.
 */

/** The app's own main flavour, the one that shows the animated app logo (not the PDF, video or background remover app). */
fun isFlagshipFlavor(): Boolean = isDorderioFlavor

/** A micro app, built and shipped as an app of its own. */
fun isStandaloneFlavor(): Boolean = hasMicroAppFlavor

/** Signs the Google account out of this app's Google sign-in client. */
fun GoogleAuthentication.Companion.signOut(context: Context) {
    createSignInClient(context).signOut()
}

/** Brings up the soft keyboard for this view, or hides it. */
fun View.showKeyboard(show: Boolean) {
    if (show)
        context.showKeyboard(this)
    else
        hideKeyboard(null)
}

/** Writes the web views' cookies, held in memory, to storage. */
fun flushCookies() {
    CookieManager.getInstance().flush()
}
