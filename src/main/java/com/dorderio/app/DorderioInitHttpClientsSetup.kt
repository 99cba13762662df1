package com.dorderio.app

import android.app.Application
import com.dorderio.app.utilities.CrashReporter as CrashlyticsLogger
import com.dorderio.core.base.getChromeVersion
import io.sentry.Sentry

class DorderioInitHttpClientsSetup(private val dorderio: Dorderio) : (Application) -> Unit {
  override fun invoke(p1: Application) {
    // Sentry is initialised only when already started, marking app frames as in-app.
    if (dorderio.sentryStarted)
      Sentry.init { options ->
        options.addInAppInclude("com.dorderio.app")
      }

    // Set the Chrome version
    CrashlyticsLogger.crashlytics?.setCustomKey("chrome_version", getChromeVersion().toString())
  }
}
