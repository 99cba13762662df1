package com.dorderio.app.utilities

import com.dorderio.core.util.logException
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.share.Sharer

/**
 * Result of FacebookShareActivity's share dialog: the screen exists only to share, so it closes
 * whatever the outcome; a failure is logged and shown first.
 */
internal class ShareCallback(private val activity: FacebookShareActivity) : FacebookCallback<Sharer.Result> {
    override fun onSuccess(result: Sharer.Result) {
        activity.finish()
    }

    override fun onCancel() {
        activity.finish()
    }

    override fun onError(error: FacebookException) {
        logException(5, error)
        activity.showError()
        activity.finish()
    }
}
