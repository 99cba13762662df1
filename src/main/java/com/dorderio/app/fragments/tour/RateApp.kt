package com.dorderio.app.fragments.tour

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.onRatedHighly
import com.dorderio.app.utilities.rateApp
import com.dorderio.app.utilities.userPreferences
import com.dorderio.core.base.Prefs
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.presentations.R
import java.util.Calendar

/**
 * Asks the user to rate the app in the store. Shown at most once a day ("prefsKeySeenRatingDate"
 * holds the day of the year it was last shown); rating it, or declining, stops it for good
 * ("prefsKeyDoNotShowRating").
 */
class RateApp : DialogScreenFragment() {

    override val screenName = "Rate App"

    override val layoutRes: Int
        get() = R.layout.dialog_rate_app

    override val title: CharSequence?
        get() = getString(R.string.rate_s, getString(R.string.app_name))

    override fun configureAlert(builder: AlertDialog.Builder) {
        builder.setPositiveButton(R.string.rate) { _, _ ->
            Analytics.logEvent("Rate app", mapOf("choice" to "rate"))
            Prefs.putBoolean(userPreferences, "prefsKeyDoNotShowRating", true)
            onRatedHighly()
            activity?.rateApp()
        }
        // Asked again on another day
        builder.setNeutralButton(R.string.skip) { _, _ ->
            Analytics.logEvent("Rate app", mapOf("choice" to "skip"))
        }
        builder.setNegativeButton(R.string.no_thanks) { _, _ ->
            Analytics.logEvent("Rate app", mapOf("choice" to "never"))
            Prefs.putBoolean(userPreferences, "prefsKeyDoNotShowRating", true)
        }
    }

    override fun initContent(savedInstanceState: Bundle?) {
        contentView?.findViewById<TextView>(R.id.tvMessage)?.setText(R.string.rate_app_message)

        // Seen today: not asked again until tomorrow
        userPreferences.edit().putInt("prefsKeySeenRatingDate", Calendar.getInstance()[Calendar.DAY_OF_YEAR]).apply()
    }
}
