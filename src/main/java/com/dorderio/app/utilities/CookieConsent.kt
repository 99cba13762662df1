package com.dorderio.app.utilities

import android.content.Context

/**
 * Records the user's answer to the cookie (data usage) consent and applies it: push, crash
 * reporting and analytics as [provideUserConsent] sets them up.
 */
fun setCookieConsent(context: Context, consent: Boolean) = context.provideUserConsent(consent)
