package com.dorderio.app

import android.content.Context
import androidx.activity.contextaware.OnContextAvailableListener

/** Injects the landing activity as soon as it has a context, before its onCreate. */
class LandingContextAvailableListener(private val activity: Hilt_LandingActivity) : OnContextAvailableListener {
    override fun onContextAvailable(context: Context) = activity.injectIfNeeded()
}
