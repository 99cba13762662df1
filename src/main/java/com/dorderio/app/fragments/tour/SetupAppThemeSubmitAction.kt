/*
 * Runs when the theme setup is submitted. It logs the chosen night mode and UI value and marks the
 * setup incentive done. If the theme is unchanged it only closes the fragment. Otherwise it saves
 * the theme, stores a setup value for the next start and applies the night mode. The change is
 * then finished by relaunching the landing screen, closing the fragment, or restarting the app
 * through the toolbar activity.
 */
package com.dorderio.app.fragments.tour

import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.appcompat.app.AppCompatDelegate
import com.dorderio.app.DrawerItem
import com.dorderio.app.LandingActivity
import com.dorderio.app.model.Incentive
import com.dorderio.app.model.IncentiveProgress
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.hasMicroAppFlavor
import com.dorderio.app.utilities.isDorderioFlavor
import com.dorderio.app.utilities.isGridsOrWattpadFlavor
import com.dorderio.app.utilities.isInCompanyFlow
import com.dorderio.app.utilities.isLogoMicroApp
import com.dorderio.app.utilities.isPdfFlavor
import com.dorderio.app.utilities.isPresentationsUnlocked
import com.dorderio.app.utilities.userPreferences
import com.dorderio.core.base.Prefs
import com.dorderio.core.util.toolbarActivity
import com.dorderio.presentations.R

class SetupAppThemeSubmitAction(
    val theme: Int,
    val value: String,
    val fragment: SetupAppTheme,
    val context: Context
) : () -> Unit {
    override fun invoke() {
        Analytics.logEventWithData("App theme", mapOf("night_mode" to theme.toString()))
        Analytics.logEventWithData("default_ui", mapOf("value" to value))

        IncentiveProgress.setIncentiveDone(Incentive.SETUP_FINISH)

        // Comparing with initialTheme avoids saving and reapplying when the user kept the theme
        // already in use.
        if (theme == fragment.initialTheme) {
            fragment.dismiss()
        } else {
            // The night-mode int is stored as its string form, for example "2".
            Prefs.putStringForKeyRes(Prefs.getPrefs(null), R.string.prefsKeyTheme, theme.toString())
            Prefs.putString(userPreferences, "prefsKeySetupDialogOnStart", "SETUP_TEMPLATES_UNLOCKED")

            AppCompatDelegate.setDefaultNightMode(theme)

            // On Lollipop, or when following the system, the app is restarted in the else branch
            // rather than relying on setDefaultNightMode alone.
            if (Build.VERSION.SDK_INT != Build.VERSION_CODES.LOLLIPOP && theme != AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM) {
                if (isLogoMicroApp()) {
                    val intent = DrawerItem.CREATE.createIntent().setClass(context, LandingActivity::class.java).apply {
                        // CLEAR_TASK together with NEW_TASK removes the existing task, so the
                        // landing activity starts as its only root.
                        addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        // Two terms of 0 or 1 are added, so the page is 0, 1 or 2. For example,
                        // the Dorderio flavor without a micro app flavor, with presentations
                        // unlocked and in the company flow, gives 0 + 0 = 0. If both conditions
                        // fail, the page is 2.
                        putExtra("first_page", (if (isDorderioFlavor && !hasMicroAppFlavor()) 0 else 1) +
                                (if ((isPresentationsUnlocked() || !isPdfFlavor) &&
                                        (isInCompanyFlow() || !isGridsOrWattpadFlavor || isDorderioFlavor)) 0 else 1))
                    }

                    context.startActivity(intent)
                } else {
                    fragment.dismiss()
                }
            } else {
                fragment.toolbarActivity?.restartApp()
            }
        }
    }
}
