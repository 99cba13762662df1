package com.dorderio.app.fragments.tour

import android.os.Bundle
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.isSignedIn
import com.dorderio.app.utilities.onRatedHighly
import com.dorderio.app.utilities.rateApp
import com.dorderio.app.utilities.userPreferences
import com.dorderio.core.base.Prefs
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.alertCompatInit
import com.dorderio.core.util.showDialog
import com.dorderio.core.util.showToastRes
import com.dorderio.presentations.R
import java.util.Calendar

/**
 * Asks the user to rate the app. Shown at most once a day ("prefsKeySeenRatingDate" holds the day
 * of the year it was last shown); a rating, or declining, stops it for good
 * ("prefsKeyDoNotShowRating"). A high rating leads to the store. A low one asks what to improve,
 * and RateAppSubmitImprovement acts on the answer (feedback form, or performance tips).
 */
class RateApp : DialogScreenFragment() {

    companion object {
        /** Ratings from this many stars lead to the store. */
        const val HIGH_RATING = 4f

        /** The improvements offered after a low rating. Contact is offered for the first and the last. */
        val improvementOptions = listOf(
            R.string.add_more_features,
            R.string.fix_crashes_or_errors,
            R.string.make_it_faster,
            R.string.something_else
        )
    }

    override val screenName = "Rate App"

    override val layoutRes: Int
        get() = R.layout.dialog_rate_app

    override val title: CharSequence?
        get() = getString(R.string.rate_s, getString(R.string.app_name))

    /** Whether the feedback forms opened from here may offer to contact the user: only with an account to answer. */
    val allowContact: Boolean
        get() = isSignedIn()

    private val ratingBar: RatingBar?
        get() = contentView?.findViewById(R.id.rbRating)

    override fun configureAlert(builder: AlertDialog.Builder) {
        // The button's listener is replaced once shown, so that submitting without stars keeps the dialog open
        builder.setPositiveButton(R.string.submit, null)
        // Asked again on another day
        builder.setNeutralButton(R.string.skip) { _, _ ->
            Analytics.logEventWithData("Rate app", mapOf("choice" to "skip"))
        }
        builder.setNegativeButton(R.string.no_thanks) { _, _ ->
            Analytics.logEventWithData("Rate app", mapOf("choice" to "never"))
            Prefs.putBoolean(userPreferences, "prefsKeyDoNotShowRating", true)
        }
    }

    override fun onAlertShown(dialog: AlertDialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setOnClickListener { submit() }
    }

    override fun initContent(savedInstanceState: Bundle?) {
        contentView?.findViewById<TextView>(R.id.tvMessage)?.setText(R.string.rate_app_message)

        // Seen today: not asked again until tomorrow
        userPreferences.edit().putInt("prefsKeySeenRatingDate", Calendar.getInstance()[Calendar.DAY_OF_YEAR]).apply()
    }

    private fun submit() {
        val rating = ratingBar?.rating ?: return
        // No star chosen yet
        if (rating <= 0f) return

        val activity = activity ?: return
        Analytics.logEventWithData("Rate app", mapOf("choice" to "rate", "rating" to rating.toInt().toString()))
        Prefs.putBoolean(userPreferences, "prefsKeyDoNotShowRating", true)
        dismiss()

        if (rating >= HIGH_RATING) {
            onRatedHighly()
            activity.showToastRes(R.string.great_let_other_people_know_of_your_opinion)
            activity.rateApp()
        } else {
            val performanceDialog = activity.alertCompat(R.string.make_it_faster_tips, R.string.make_it_faster)
                ?.also(RateAppSubmitPerformanceDialogOkButton) ?: return
            val options = improvementOptions

            activity.alertCompatInit {
                titleResource = R.string.what_should_we_improve
                items(options.map { activity.getString(it) }) { _, _, index ->
                    RateAppSubmitImprovement(options, activity, performanceDialog, this@RateApp).invoke(index)
                }
            }.showDialog()
        }
    }
}
