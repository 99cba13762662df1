/*
 * A dialog step whose radio group maps to the AppCompat night modes. On first open it checks the
 * button that matches the stored theme setting. Pressing Done reads the checked button, shows the
 * main progress and sends the choice as default_ui. It then hands the outcome to the success or
 * error handler.
 */
package com.dorderio.app.fragments.tour

import android.os.Bundle
import android.view.View
import android.widget.RadioGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import com.dorderio.app.DialogScreen
import com.dorderio.app.utilities.updateUserDetails
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.defaultPrefs
import com.dorderio.core.base.readString
import com.dorderio.presentations.R

/**
 * Set-up step that lets the user pick the app theme (follow the system, light or dark). The choice
 * is sent with the user details, then [SetupAppThemeSubmitAction] applies it.
 */
class SetupAppTheme : SetupDialogBase() {
    override fun dialogScreen() = DialogScreen.SETUP_APP_THEME

    override fun layoutId() = R.layout.dialog_setup_app_theme

    /** The night mode stored in the theme setting when the step opened. */
    val initialTheme: Int by lazy {
        // A missing setting yields "-1", which parses to -1, and only non-numeric text falls back
        // to follow-system. Both cases end up checking the system button in onViewsReady.
        defaultPrefs(null).readString(R.string.prefsKeyTheme, "-1").toIntOrNull() ?: AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
    }

    val toolbarActivity: ToolbarActivity? get() = activity as? ToolbarActivity

    private val rgTheme get() = view?.findViewById<RadioGroup>(R.id.rgTheme)

    fun mainProgressVisibility(visibility: Int) = setMainProgressVisibility(visibility)

    override fun onCreateButtons(b: AlertDialog.Builder) {
        b.setPositiveButton(R.string.done, null)
    }

    override fun onViewsReady(savedInstanceState: Bundle?) {
        // Runs only on first creation, so after a restore the radio group keeps the choice the
        // user had made.
        if (savedInstanceState == null)
            rgTheme?.check(
                when (initialTheme) {
                    AppCompatDelegate.MODE_NIGHT_NO -> R.id.rbLight
                    AppCompatDelegate.MODE_NIGHT_YES -> R.id.rbDark
                    else -> R.id.rbSystem
                }
            )
    }

    override fun onShowDialog(d: AlertDialog) {
        // This replaces the null listener given to the builder, so Done no longer dismisses the
        // dialog by itself. submit does not dismiss it either.
        d.getButton(AlertDialog.BUTTON_POSITIVE)?.setOnClickListener { submit() }
    }

    fun submit() {
        val context = activity ?: return
        // With no checked button or no view, the id is null and falls to the else branch, which
        // sends "system" with MODE_NIGHT_FOLLOW_SYSTEM.
        val (theme, value) = when (rgTheme?.checkedRadioButtonId) {
            R.id.rbLight -> AppCompatDelegate.MODE_NIGHT_NO to "light"
            R.id.rbDark -> AppCompatDelegate.MODE_NIGHT_YES to "dark"
            else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM to "system"
        }

        mainProgressVisibility(View.VISIBLE)
        // Nothing here applies the theme. The mode and its name go to the success handler, while
        // the error handler gets only this fragment.
        context.updateUserDetails(
            "default_ui" to value,
            onError = SetupAppThemeSubmitResponse(this),
            onSuccess = SetupAppThemeSubmitAction(theme, value, this, context)
        )
    }
}
