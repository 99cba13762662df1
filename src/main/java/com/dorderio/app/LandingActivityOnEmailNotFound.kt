/*
 * Handles an email that has no account. In the recovery flow it reports that the user no longer
 * exists. Otherwise it opens RegisterActivity with the email, the guest-redirect flag, the company
 * domain and the data URI from the launching intent.
 */
package com.dorderio.app

import com.dorderio.app.activity.main.RegisterActivity
import org.jetbrains.anko.intentFor
import kotlin.jvm.internal.Ref

internal class LandingActivityOnEmailNotFound(
    private val activity: LandingActivity,
    private val autoFillPassword: Ref.ObjectRef<String?>
) : Function1<String, Unit> {
    override fun invoke(email: String) {
        if (activity.recoveryFlow)
            activity.onSignInError(
                "email",
                "user_does_not_exist_anymore",
                email,
                onDismiss = LandingActivityAccountGoneOnDismiss(autoFillPassword, activity)
            )
        else {
            val i = activity.intent
            activity.startActivity(
                activity.intentFor<RegisterActivity>(
                    "item" to email,
                    "REDIRECT_FROM_GUEST_MODE" to activity.isRedirectFromGuest,
                    "argCompanyDomain" to i.getStringExtra("argCompanyDomain")
                ).setData(i.data)
            )
        }
    }
}
