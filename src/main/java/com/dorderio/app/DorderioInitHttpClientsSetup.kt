package com.dorderio.app

import android.app.Application
import com.dorderio.app.utilities.CrashReporter as CrashlyticsLogger
import com.dorderio.core.base.getChromeVersion
import io.sentry.android.core.SentryAndroid

class DorderioInitHttpClientsSetup(private val dorderio: Dorderio) : (Application) -> Unit {
  override fun invoke(p1: Application) {
    // Sentry is initialised only when already started, marking app frames as in-app. SentryAndroid
    // reads the manifest's settings, as Dorderio's first init does.
    if (dorderio.sentryStarted)
      SentryAndroid.init(p1) { options ->
        options.addInAppInclude("com.dorderio.app")
      }

    // Set the Chrome version
    CrashlyticsLogger.crashlytics?.setCustomKey("chrome_version", getChromeVersion().toString())
  }
}
