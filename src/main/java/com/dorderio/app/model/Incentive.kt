/*
 * Incentive lists the prompts that nudge the user to finish account setup, validate their email or
 * buy credits, each with a label resource, reward keys and an action that runs on a
 * ToolbarActivity. getNext picks which prompt to show from the reward repository, and execute runs
 * it. The setup prompts first call showUpsell, which hands the flow to the other app when in-app
 * setup isn't possible; otherwise they load user details before opening the setup screen.
 */
package com.dorderio.app.model

import androidx.annotation.StringRes
import com.dorderio.app.DialogScreen
import com.dorderio.app.Screen
import com.dorderio.app.activity.AccountSetupActivity
import com.dorderio.app.utilities.showProgress
import com.dorderio.app.utilities.hideProgress
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.showCreditsPromptOrUpsell
import com.dorderio.app.utilities.canBuyCredits
import com.dorderio.app.utilities.canSetUpAccountInApp
import com.dorderio.app.utilities.withUserDetails
import com.dorderio.app.utilities.hasCreditsPlan
import com.dorderio.app.utilities.isAccountSetupHidden
import com.dorderio.app.utilities.isCreditPurchaseHidden
import com.dorderio.app.utilities.isGuestUser
import com.dorderio.app.utilities.isPartnerFlavor
import com.dorderio.app.utilities.isPartnerUser
import com.dorderio.app.utilities.refreshAccount as reloadUserPreferences
import com.dorderio.app.utilities.refreshUserProfile
import com.dorderio.app.utilities.showError
import com.dorderio.app.utilities.openInApp
import com.dorderio.app.utilities.updateUserRoles
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.getBoolean
import com.dorderio.core.base.prefs
import com.dorderio.core.util.nameLowercase
import com.dorderio.core.util.isAlive
import com.dorderio.core.util.setCallerId
import com.dorderio.core.util.showToastRes
import com.dorderio.presentations.R
import org.jetbrains.anko.internals.AnkoInternals
import com.dorderio.core.util.ColorUtils2

/**
 * The first of keys decides whether getNext offers the incentive; all of them count towards
 * rewardCredits.
 */
enum class Incentive(@StringRes private val actionTextId: Int, vararg val keys: String) {

    SETUP(R.string.set_up_your_account, "welcome", "some_user_details", "all_user_details") {
        // Partner builds and partner users see the Dorderio-branded setup label instead of the
        // constructor's text.
        override val actionTextRes: Int get() = if (isPartnerFlavor() || isPartnerUser()) R.string.set_up_your_dorderio_account else super.actionTextRes

        override fun ToolbarActivity.onExecute(callerId: Int) {
            if (!showUpsell())
                withUserDetails {
                    // The current intent's argReason is forwarded so the setup screen receives the
                    // same reason.
                    AnkoInternals.internalStartActivity(this, AccountSetupActivity::class.java, arrayOf("argReason" to intent.getStringExtra("argReason")))
                }
        }
    },

    SETUP_START(R.string.set_up_your_account, "some_user_details", "all_user_details") {
        override val actionTextRes: Int get() = if (isPartnerFlavor() || isPartnerUser()) R.string.set_up_your_dorderio_account else super.actionTextRes

        override fun ToolbarActivity.onExecute(callerId: Int) {
            if (!showUpsell())
                withUserDetails {
                    AnkoInternals.internalStartActivity(this, AccountSetupActivity::class.java, arrayOf("argReason" to intent.getStringExtra("argReason")))
                }
        }
    },

    SETUP_FINISH(R.string.finish_setting_up_your_account, "all_user_details") {
        override val actionTextRes: Int get() = if (isPartnerFlavor() || isPartnerUser()) R.string.set_up_your_dorderio_account else super.actionTextRes

        override fun ToolbarActivity.onExecute(callerId: Int) {
            if (!showUpsell())
                withUserDetails {
                    (if (it["dorderio_general_use"]?.firstOrNull() == UserType.PERSONAL.nameLowercase) Screen.SETUP_PROJECTS else Screen.SETUP_BUSINESS).intent
                        .setClass(this, AccountSetupActivity::class.java)
                        .putExtra("argReason", intent.getStringExtra("argReason"))
                        .let { startActivity(it) }
                }
        }
    },

    VALIDATE(R.string.validate_your_email, "email_validation") {
        // Profile and preferences are reloaded only for non-guest users; the toast and the
        // cmdEmailValidated event, carrying callerId, are sent in every case.
        private fun onEmailValidated(validate: Incentive, activity: ToolbarActivity, callerId: Int) {
            RewardRepository.markRewarded(validate)

            if (!isGuestUser()) {
                activity.refreshUserProfile(null)
                reloadUserPreferences(activity, null)
            }

            activity.showToastRes(R.string.validation_success)
            Event("cmdEmailValidated", callerId).postDelayed(0L)
        }

        override fun ToolbarActivity.onExecute(callerId: Int) {
            // When the stored "validated" flag is already set, the success path runs at once and
            // no roles update is requested.
            if (prefs(null).getBoolean("validated"))
                onEmailValidated(VALIDATE, this, callerId)
            else {
                showProgress(R.string.processing)
                // Both outcomes of the roles update end here. Nothing is shown if the activity is
                // no longer alive. After a successful update the flag is read again, and if it is
                // still unset the email-validation dialog opens.
                val onRolesUpdated = { success: Boolean ->
                    if (isAlive()) {
                        hideProgress()
                        if (!success)
                            showError(this)
                        else if (prefs(null).getBoolean("validated"))
                            onEmailValidated(VALIDATE, this, callerId)
                        else {
                            DialogScreen.SETUP_EMAIL_VALIDATION.create().apply {
                                ColorUtils2.withArgs(this, "argPdfFlow" to true)
                                setCallerId(callerId.toLong())
                            }.let { showDialog(it, false) }
                        }
                    }
                }
                updateUserRoles(this, onSuccess = { _, _, _ -> onRolesUpdated(true) }, onError = { _, _ -> onRolesUpdated(false) })
            }
        }
    },

    BUY_CREDITS(R.string.buy_credits) {
        override fun ToolbarActivity.onExecute(callerId: Int) {
            showCreditsPromptOrUpsell(this, 0, "More credit")
        }

        // A fixed reward is needed because BUY_CREDITS has no keys, so the inherited sum would
        // always be 0.
        override val rewardCredits = 10
    };

    abstract fun ToolbarActivity.onExecute(callerId: Int)

    /**
     * Every call through execute uses caller id 0, so the validation event and dialog always get 0
     * here.
     */
    fun execute(activity: ToolbarActivity) {
        activity.onExecute(0)
    }

    open val actionTextRes: Int get() = actionTextId

    /**
     * Only rewards whose count is above zero are summed; for example, with SETUP_START and rewards
     * "some_user_details" (5 credits, count 1) and "all_user_details" (3 credits, count 0), the
     * result is 5.
     */
    open val rewardCredits: Int get() = RewardRepository.rewards().filter { it.key in keys && it.count > 0 }.sumOf { it.credits }

    /** Sends the user over to the Dorderio app when the incentive can't be handled here; returns whether it did. */
    fun ToolbarActivity.showUpsell(): Boolean = if (canSetUpAccountInApp()) false else {
        openInApp(App.DORDERIO, "incentive/${this@Incentive.nameLowercase}")
        true
    }

    companion object {
        fun getNext(): Incentive? {
            val rewards = RewardRepository.rewards()

            // Incentives are checked in declaration order, so a SETUP prompt with a pending reward
            // comes before VALIDATE; SETUP-named entries are skipped while account setup is
            // hidden.
            return values().firstNotNullOfOrNull { incentive ->
                if ((!isAccountSetupHidden() || !incentive.name.startsWith("SETUP"))
                    && rewards.any { it.key == incentive.keys.firstOrNull() && it.count > 0 })
                    incentive
                else
                    null
            } ?: if (!isCreditPurchaseHidden() && (hasCreditsPlan() || !prefs(null).getBoolean("prefsKeyProUnlocked") || canBuyCredits())) BUY_CREDITS else null
        }
    }

}
