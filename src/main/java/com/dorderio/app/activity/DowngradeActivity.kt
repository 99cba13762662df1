package com.dorderio.app.activity

import android.os.Bundle
import com.dorderio.app.utilities.openSubscriptionsInStore
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.showCompat
import com.dorderio.presentations.R

/**
 * The downgrade of a subscription bought through the store: such a subscription can only be ended
 * in the store, so the user keeps it, or goes to the store's subscriptions to end it. Started with
 * the product id of the subscription (item) and the store purchases it concerns
 * (PURCHASES_TO_REPLACE, as JSON); from the app (argFromInApp) it is started for a result, which
 * is OK once the user went on to the store.
 */
class DowngradeActivity : ToolbarActivity() {

    override val layoutRes: Int
        get() = R.layout.activity_container_no_toolbar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A recreated screen still shows the dialog it showed before.
        showDowngradeChoice()
    }

    private fun showDowngradeChoice() {
        val dialog = alertCompat(R.string.cancel_subscription, null) {
            positiveButton(R.string.keep) { finish() }
            negativeButton(R.string.downgrade) {
                openSubscriptionsInStore()

                setResult(RESULT_OK)
                finish()
            }
        }.showCompat()

        // Leaving the dialog keeps the subscription, as the keep button does.
        dialog?.setOnCancelListener { finish() }
    }
}
