/*
 * Callback that restarts the app through the settings activity.
 */
package com.dorderio.app.activity.main

internal class SetupPreferencesRestartApp(private val activity: SettingsActivity) : () -> Unit {
    override fun invoke() {
        activity.restartApp()
    }
}
