/*
 * Routes the user to a destination chosen from the launching intent's extras, and can switch the
 * active company first. onCreate cancels the notification that opened it. If a different company
 * id is given and the user is signed in, it switches company and then calls reopen, or shows a
 * not-part-of-company dialog that also leads to reopen. reopen picks the notifications screen, a
 * template folder, the default tab or the sign-up flow, and finishes in most branches.
 */
package com.dorderio.app.activity

import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.BottomTab
import com.dorderio.app.Dorderio
import com.dorderio.app.activity.main.NotificationsActivity
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Company
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.RedirectTarget
import com.dorderio.app.utilities.TemplateAutomation
import com.dorderio.app.utilities.activeCompanyIdLong
import com.dorderio.app.utilities.canOpenNotifications
import com.dorderio.app.utilities.canOpenNotificationsFallback
import com.dorderio.app.utilities.getCompanyById
import com.dorderio.app.utilities.isNotificationsDisabled
import com.dorderio.app.utilities.isSignedIn
import com.dorderio.app.utilities.showNotPartOfCompany as showNotPartOfCompanyDialog
import com.dorderio.app.utilities.signUpRedirect
import com.dorderio.app.utilities.switchCurrentCompany
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.activityStarts
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.launchOnMain
import com.dorderio.core.util.showToast
import com.dorderio.core.util.withNotificationManager
import com.dorderio.presentations.R
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.anko.intentFor

/**
 * A utility activity that redirects the user to the right screen based on its intent extras and
 * then finishes.
 */
class AppReopenActivity : ToolbarActivity() {

    companion object {}

    override val layoutRes: Int
        get() = R.layout.activity_container_no_toolbar

    fun reopen() {
        val folderId = intent.getLongExtra("argFolderId", 0)

        val activitiesAboutToClose = intent.getIntExtra("ACTIVITIES_ABOUT_TO_CLOSE", 0)
        // Estimates how many screens remain once this activity and the ones about to close are
        // gone. For example, activityStarts 3 with 2 about to close gives 0, so no other screen
        // would remain.
        val activitiesAfterClose = activityStarts - activitiesAboutToClose - 1

        when {
            // Taken only when notifications were requested, can be opened and are not disabled.
            // Otherwise control falls through to the folder and default-tab checks.
            intent.getBooleanExtra("OPEN_NOTIFICATIONS_SCREEN", false) &&
                    (canOpenNotifications() || canOpenNotificationsFallback()) && !isNotificationsDisabled() -> {
                when {
                    isSignedIn() -> startScreen(
                        intentFor<NotificationsActivity>().apply {
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                    ) { finish() }
                    // Signed out with nothing behind this screen, so the sign-up flow runs. Its
                    // second lambda opens notifications from the activity it is given.
                    activitiesAfterClose <= 0 -> {
                        signUpRedirect(
                            R.string.you_will_be_taken_to_the_right_screen_after_you_sign_in,
                            {
                                finish()
                            },
                            { activity ->
                                activity.startActivity(
                                    intentFor<NotificationsActivity>().apply {
                                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    }
                                )
                            }
                        )
                    }
                    else -> {
                        showToast(R.string.you_will_be_taken_to_the_right_screen_after_you_sign_in)

                        // Signed out while other screens remain, so a global callback is stored
                        // that opens notifications from whichever activity later runs it.
                        Dorderio.activityCallback = { activity ->
                            activity.startActivity(
                                intentFor<NotificationsActivity>().apply {
                                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                }
                            )
                        }

                        finish()
                    }
                }
            }
            // Folder navigation runs in lifecycleScope, and this branch does not call finish
            // itself.
            folderId != 0L -> lifecycleScope.launch { TemplateAutomation.navigateToFolder(this@AppReopenActivity, folderId, false) }
            // When no screen would remain, this lands on the default tab if signed in, or on
            // sign-up otherwise, so the user is not left without a screen.
            activitiesAfterClose <= 0 -> if (isSignedIn()) {
                RedirectTarget.TAB.go(this, BottomTab.pickDefaultTab().name, andDo = { finish() })
            } else {
                signUpRedirect(null, { finish() }, null)
            }
            else -> finish()
        }

        // The analytics event is logged whichever branch ran above.
        if (intent.getBooleanExtra("REDIRECT_TO_FREE_VERSION", false))
            Analytics.logEvent("Opened free version offer", true, true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A zero id means the activity was not opened from a notification, so nothing is
        // cancelled.
        intent.getIntExtra("OPENED_FROM_NOTIFICATION_ID", 0).takeIf { it != 0 }?.let { id ->
            withNotificationManager(true) { it.cancel(id) }
        }

        val companyId = intent.getLongExtra("argCompanyId", 0L)

        // The company is switched only when an id is given, the user is signed in and the id
        // differs from the active one. Otherwise the redirect runs directly.
        if (companyId != 0L && isSignedIn() && activeCompanyIdLong != companyId) {
            // A null company list from the cache is treated like a missing company and leads to
            // the dialog.
            Cache.getCompanies()?.firstOrNull { it.companyId == companyId }.let { company ->
                if (company != null) {
                    switchCurrentCompany(
                        companyId,
                        company = company,
                        onAfter = {
                            if (it)
                                reopen()
                            else
                                showNotPartOfCompany(company, companyId)
                        }
                    )
                } else {
                    showNotPartOfCompany(null, companyId)
                }
            }
        } else {
            reopen()
        }
    }

    /**
     * Uses the given company or an in-memory lookup on the IO dispatcher, then shows its domain,
     * or the raw id if none is found. reopen runs when the dialog is dismissed, or right away if
     * no dialog is returned.
     */
    private fun showNotPartOfCompany(company: Company?, id: Long) {
        lifecycleScope.launchOnMain {
            val c = company ?: withContext(ioDispatcher) { getCompanyById(id, onlyInMemory = true) }
            val s = c?.getDomainWithSuffix() ?: id.toString()
            showNotPartOfCompanyDialog(this@AppReopenActivity, s)?.setOnDismissListener { reopen() }
                ?: reopen()
        }
    }
}
