package com.dorderio.app.activity

import android.content.Context
import androidx.activity.contextaware.OnContextAvailableListener

/** Injects the activity as soon as it has a context, before its onCreate. */
class AccountSetupActivityInjectionListener(private val activity: Hilt_AccountSetupActivity) : OnContextAvailableListener {
    override fun onContextAvailable(context: Context) = activity.injectIfNeeded()
}
