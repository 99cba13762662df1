package com.dorderio.core.activity

import android.content.Context
import androidx.activity.contextaware.OnContextAvailableListener

/** Injects the activity as soon as it has a context, before its onCreate. */
class ContextAvailableInjector(private val activity: Hilt_ToolbarActivity) : OnContextAvailableListener {
    override fun onContextAvailable(context: Context) = activity.injectIfNeeded()
}
