package com.dorderio.app.utilities

import android.content.Context

/** Points the app at the server [environment] (an override address) chosen at sign-in. */
fun switchEnvironment(context: Context, environment: String, showToast: Boolean) =
    context.setEnvironmentOverride(environment, showToast)
