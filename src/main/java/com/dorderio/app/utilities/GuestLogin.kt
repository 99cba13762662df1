package com.dorderio.app.utilities

import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.Prefs

/**
 * Enters guest mode once the terms were accepted: guest mode is stored for the device, a guest
 * entering on its own (not for an immediate action) counts as a new user, consent is given, then
 * [andDo] runs. The same steps as the guest consent dialog's (GuestModeConsentListener).
 */
fun ToolbarActivity.doGuestLogin(forImmediateAction: Boolean, andDo: () -> Unit) {
    Prefs.putBoolean(Prefs.deviceSpecific(null), "offline_mode", true)

    if (!forImmediateAction)
        Prefs.putBoolean(userPreferences, "prefsKeyNew", true)

    provideUserConsent(this, true)

    Analytics.logEvent("Continue as guest", true, true)

    andDo()
}
