/*
 * Shows a dialog where the user drags a seek bar to rate their experience. The number shown
 * updates while dragging, but the rating is acted on only when the touch is released. On release
 * the rating is logged, the project is marked as rated, and one of three paths runs: low scores
 * ask for written feedback, high scores lead once to the app rating flow, and the rest thank the
 * user and close. When low-score feedback is skipped or its alert is not shown, skipFeedback
 * offers a second alert about sending the file.
 */
package com.dorderio.app.fragments.tour

import android.content.DialogInterface
import android.os.Bundle
import android.widget.SeekBar
import com.dorderio.app.fragments.create.CreateDismissListener
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.Support
import com.dorderio.app.utilities.onRatedHighly
import com.dorderio.app.utilities.rateApp
import com.dorderio.app.utilities.showFeedbackForm
import com.dorderio.app.utilities.test.feedback
import com.dorderio.app.utilities.userPreferences
import com.dorderio.core.base.Prefs
import com.dorderio.core.base.formatInt
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.projectId
import com.dorderio.core.util.showAlert
import com.dorderio.core.util.showToastRes
import com.dorderio.presentations.R
import kotlinx.android.synthetic.main.dialog_rate_experience.*

class RateExperience : DialogScreenFragment(), SeekBar.OnSeekBarChangeListener {
    // Returned as screenName for this dialog.
    private val screenTitle: String = "Rate Experience"

    override val screenName: String
        get() = screenTitle

    override val layoutRes: Int
        get() = R.layout.dialog_rate_experience

    override fun initContent(savedInstanceState: Bundle?) {
        bClose.setOnClickListener { dismiss() }
        // The fragment itself handles the seek bar callbacks below.
        sbRating.setOnSeekBarChangeListener(this)
    }


    // Progress is zero-based, so one is added to show a 1-based score: progress 4 shows "5".
    // fromUser is ignored, so changes made in code update the label too.
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        val rating = progress + 1
        tvRating?.text = formatInt(rating)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) = Unit

    // Handling the rating here rather than in onProgressChanged means it is logged and acted on
    // once per drag, not once for each step passed.
    override fun onStopTrackingTouch(seekBar: SeekBar) {
        val rating = seekBar.progress + 1
        Analytics.logEventWithData("experience_rating", mapOf("item" to "pdf", "app" to "dorderioPres", "rating" to rating.toString()))
        // The key includes projectId, so the rated flag is stored separately for each project.
        Prefs.putBoolean(userPreferences, "prefsKeyProjectWasRated_$projectId", true)

        when {
            // Rating 4 lands here. Ratings 5 to 8 go to the else branch. Ratings of 9 or more take
            // the next branch only while the do-not-show flag is unset, and otherwise also fall to
            // else.
            rating < 5 -> {
                // Stays true unless feedback is sent, so closing the dialog falls back to skipFeedback
                var skipped = true
                alertCompat(R.string.please_explain_what_we_can_do_to_improve_your_experience, R.string.thank_you_for_giving_us_feedback) {
                    positiveButton(R.string.send_feedback) {
                        skipped = false

                        // The activity is captured before dismiss(), so the feedback form can
                        // still be opened once the fragment starts detaching.
                        val activity = activity

                        dismiss()

                        if (activity != null) {
                            showFeedbackForm(activity, Support.UNHAPPY, claimAuthoringCredits = false) {
                                it.put("reason", "bad_pdf").put("project_id", projectId).put("rating", rating)
                            }
                        } else {
                            // With no activity to host the form, the user gets the send-file alert
                            // instead.
                            skipFeedback(rating)
                        }
                    }
                    // Skip leaves skipped true, so the dismiss listener below routes to
                    // skipFeedback.
                    negativeButton(R.string.skip) {}
                }.showAlert(feedback.button.contact.key)?.setOnDismissListener {
                    if (skipped)
                        skipFeedback(rating)
                } ?: skipFeedback(rating)
            }
            rating >= 9 && !Prefs.getBoolean(userPreferences, "prefsKeyDoNotShowRating") -> {
                // The flag is set before the rating flow starts, so this branch runs at most once
                // while the preference stays set.
                Prefs.putBoolean(userPreferences, "prefsKeyDoNotShowRating", true)
                onRatedHighly()
                activity.showToastRes(R.string.great_let_other_people_know_of_your_opinion)
                activity?.rateApp()
                dismiss()
            }
            else -> {
                activity.showToastRes(R.string.thank_you_for_giving_us_feedback)
                dismiss()
            }
        }
    }

    // Shown after low-score feedback is declined. The placeholder positive handler is replaced
    // once the dialog is shown, so tapping Send PDF runs SendPdfClickListener with the rating.
    fun skipFeedback(rating: Int) {
        alertCompat(R.string.can_one_of_our_developers_check_your_file_to_investigate_this_further_q, null) {
            positiveButton(R.string.send_pdf) {}
            negativeButton(android.R.string.cancel) {}
        }.showAlert(feedback.button.contact.key)?.apply {
            // getButton only returns the button once the dialog is shown, which is why this runs
            // on showAlert's result. Setting the listener directly also replaces AlertDialog's
            // automatic dismiss on click.
            getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(SendPdfClickListener(this@RateExperience, rating, this))
            setOnDismissListener(CreateDismissListener(this@RateExperience, 1))
        }
    }

}
