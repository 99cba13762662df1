package com.dorderio.app.activity.main

import android.content.Context
import androidx.activity.contextaware.OnContextAvailableListener

/** Injects the activity as soon as it has a context, before its onCreate. */
class MainActivityInjectionListener(private val activity: Hilt_MainActivity) : OnContextAvailableListener {
    override fun onContextAvailable(context: Context) = activity.injectIfNeeded()
}
