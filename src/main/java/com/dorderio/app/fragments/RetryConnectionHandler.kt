/*
 * Second step of the retry chain: when connected it pings with a result callback, and otherwise it
 * hides progress and asks the user to check the connection.
 */
package com.dorderio.app.fragments

import android.view.View
import com.dorderio.app.utilities.pingInternalWithCallback
import com.dorderio.core.util.toast
import com.dorderio.presentations.R

class RetryConnectionHandler(val outer: RetryHandler) : (Boolean) -> Unit {

    override fun invoke(isConnected: Boolean) {
        if (isConnected)
            // outer.outer.outer is the CreateProjectFromTemplateHandler, reached through
            // RetryHandler and CreateProjectFailureDialog. With no activity the ping is skipped
            // and progress stays visible.
            outer.outer.outer.templates.lifecycleActivity?.pingInternalWithCallback(callback = RetryConnectionResultHandler(this))
        else {
            outer.outer.outer.templates.setProgressState(View.GONE)
            outer.outer.outer.templates.toast(R.string.please_check_your_connection)
        }
    }
}
