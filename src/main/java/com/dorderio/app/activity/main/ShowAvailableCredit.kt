package com.dorderio.app.activity.main

import android.view.View
import com.dorderio.app.activity.AvailableCreditActivity
import org.jetbrains.anko.internals.AnkoInternals

/**
 * Refreshes the credit, hides the main progress and opens the available credit screen.
 */
suspend fun MainActivity.showAvailableCredit() {
    // The credit fetch finishes before the progress is hidden and the screen opens.
    repository.fetchCredit()

    setMainProgressVisibility(View.GONE)
    AnkoInternals.internalStartActivity(this, AvailableCreditActivity::class.java)
}
