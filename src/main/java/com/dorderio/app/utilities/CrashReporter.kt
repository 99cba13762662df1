/*
 * Keeps one lazily fetched Crashlytics instance. initialize creates it and turns collection on or
 * off, and log, recordException and setUser pass through to it but do nothing until initialize has
 * run. After a crash on the previous run, initialize also warns the user and sets
 * Dorderio.activityCallback to open the feedback form.
 */
package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.app.Dorderio
import com.dorderio.core.util.logDebug
import com.dorderio.core.util.localeLanguage
import com.dorderio.core.base.currentLocale
import com.dorderio.core.util.showMessage
import com.dorderio.presentations.R
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.onesignal.OneSignal
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.isDebugDevice

object CrashReporter {

    /**
     * reportedErrors returns this same instance, so additions made through it are kept here.
     */
    private val seenMessages = mutableSetOf<String>()

    /** Messages already reported during this session; each is reported once. */
    val reportedErrors: MutableSet<String> get() = seenMessages

    var crashlytics: FirebaseCrashlytics? = null

    /**
     * Initiate the crash reporting SDK for Crashlytics.
     */
    fun initialize(ctx: Context, checkCrash: Boolean) {
        // Because && binds tighter than ||, this means !isTester && (consent || not a debug
        // device); a non-tester on a non-debug device is enabled even without consent, and a
        // tester never is.
        val crashlyticsEnabled = !isTester && OneSignal.userProvidedPrivacyConsent() || !isTester && !ctx.isDebugDevice
        if (crashlytics == null)
            crashlytics = FirebaseCrashlytics.getInstance()
        crashlytics!!.setCrashlyticsCollectionEnabled(crashlyticsEnabled)
        if (crashlyticsEnabled)
            crashlytics!!.checkForUnsentReports()
        if (checkCrash && crashlytics!!.didCrashOnPreviousExecution()) {
            Analytics.log("App start after crash", "red")
            ctx.showMessage(
                    R.string.something_went_terribly_wrong_please_open_the_app_and_help_us_help_you)
            if (Dorderio.activityCallback == null) {
                // Only set when no callback is pending, so an existing one is not overwritten.
                Dorderio.activityCallback = { it.showFeedbackForm(Support.CRASH) }
            } else
                log("doOnLogin already used for something else - need to handle this")
        }
    }

    fun log(msg: String) {
        crashlytics?.log(msg)
    }

    fun recordException(throwable: Throwable) {
        crashlytics?.recordException(throwable)
    }

    fun setUser(uid: String?) {
        try {
            // If userLanguage is "de" and userCountry is "AT", this gives "de_AT"; a null part
            // falls back to the current locale.
            val locale = "${userLanguage ?: currentLocale().localeLanguage}_${userCountry ?: currentLocale().country}"

            crashlytics?.setUserId(if (uid.isNullOrEmpty()) "dummy" else uid)

            crashlytics?.setCustomKey("locale", locale)

            logDebug("Crashlytics set uid: $uid, locale: $locale")
        } catch (e: Throwable) {
            CrashReporter.recordException(e)
        }
    }
}
