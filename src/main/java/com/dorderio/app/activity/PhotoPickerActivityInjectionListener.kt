package com.dorderio.app.activity

import android.content.Context
import androidx.activity.contextaware.OnContextAvailableListener

/** Injects the activity as soon as it has a context, before its onCreate. */
class PhotoPickerActivityInjectionListener(private val activity: Hilt_PhotoPickerActivity) : OnContextAvailableListener {
    override fun onContextAvailable(context: Context) = activity.injectIfNeeded()
}
