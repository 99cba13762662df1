package com.dorderio.app

import android.widget.CompoundButton
import com.dorderio.presentations.R
import org.jetbrains.anko.AlertBuilder

/**
 * Adds Continue and Cancel buttons to the terms dialog.
 */
internal class LandingActivityOnCreate16_1_1_3(
    private val cbTerms: CompoundButton,
    private val cbPrivacy: CompoundButton,
    private val activity: LandingActivity
) : Function1<AlertBuilder<*>, Unit> {
    override fun invoke(it: AlertBuilder<*>) {
        it.positiveButton(
            R.string.action_continue,
            onClicked = LandingActivityOnCreate16_1_1_3_1(cbTerms, cbPrivacy, activity)
        )

        it.negativeButton(
            android.R.string.cancel,
            onClicked = LandingActivityOnCreate16_1_1_3_2
        )
    }
}
