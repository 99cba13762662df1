/*
 * Lets a screen that owns a project start a download, with checks on subscription and free PDF
 * limits. Implementers supply the project, the hosting fragment, storage for the pending intent,
 * and startDownload; the default methods decide whether to download now or keep the intent
 * pending. The suspend download with a format is the entry point: it ends in the plain download,
 * an error message, an upgrade prompt or a share dialog. Only the plain download calls
 * setPendingIntent(null), so the intent stays pending on every other outcome.
 */
package com.dorderio.app.fragments

import android.app.Activity
import android.content.Intent
import androidx.fragment.app.FragmentActivity
import com.dorderio.app.Dorderio
import com.dorderio.app.DialogScreen
import com.dorderio.app.model.Event
import com.dorderio.app.model.Project
import com.dorderio.app.network.Format
import com.dorderio.app.utilities.canDownloadFreePdf
import com.dorderio.app.utilities.hasCompanySubscriptionDate
import com.dorderio.app.utilities.promptBusinessUpgrade
import com.dorderio.app.utilities.promptUpgrade
import com.dorderio.app.utilities.runIfOnlineForFragment
import com.dorderio.app.utilities.showErrorMessage
import com.dorderio.app.utilities.verifyUser
import com.dorderio.core.base.readBoolean
import com.dorderio.core.base.sharedPrefs
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.setRequestId
import com.dorderio.core.util.startServiceSafely
import com.dorderio.core.util.toolbarActivity
import com.dorderio.presentations.R
import com.dorderio.core.util.withArgs

interface Download {
    val project: Project
    val fragment: ScreenFragment

    fun onEventMainThread(event: Event)

    fun setPendingIntent(intent: Intent?)

    fun startDownload(activity: FragmentActivity, intent: Intent, downloadListener: Activity.() -> Unit)

    /**
     * Clears the pending intent, then, inside runIfOnlineForFragment, hands the intent to
     * startDownload with a callback that sets RESULT_OK and finishes the activity. It also starts
     * the same intent as a service. Neither step runs when the fragment has no activity.
     */
    fun download(intent: Intent) {
        setPendingIntent(null)
        fragment.runIfOnlineForFragment {
            fragment.activity?.let {
                startDownload(it, intent) {
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            }
            fragment.activity?.startServiceSafely(intent)
        }
    }

    suspend fun download(intent: Intent, format: Format) {
        val fragment = fragment

        val subscriptionDate = hasCompanySubscriptionDate()

        // Without a subscription date, only a PDF project that is not raw and is requested in PDF
        // format gets checked. Any other project or format downloads directly at the end of this
        // branch.
        if (!subscriptionDate) {
            if (project.isPdf && !project.isRawPdf && format.downloadFormat == Format.PDF.downloadFormat) {
                if (!canDownloadFreePdf()) {
                    // The intent is stored as pending before the asynchronous login check starts.
                    setPendingIntent(intent)

                    fragment.run {
                        showProgress(R.string.loading)
                        // After verification there are four outcomes. Not logged in shows an
                        // error. A free PDF that is now allowed starts the download. If the
                        // prefsKeyFreePdfDownloads flag is set, the share dialog opens, tagged
                        // with the intent's hash code. Anything else prompts an upgrade. Each
                        // branch acts only when dismissProgressDialog() returns true. If the flag
                        // is set but that call returns false, evaluation falls through to the last
                        // branch, which calls it again.
                        verifyUser(fragment.activity) { alreadyLoggedIn ->
                            if (!alreadyLoggedIn) {
                                if (fragment.dismissProgressDialog()) showErrorMessage()
                            } else {
                                if (canDownloadFreePdf()) {
                                    if (fragment.dismissProgressDialog())
                                        download(intent)
                                } else if (sharedPrefs(null).readBoolean("prefsKeyFreePdfDownloads")
                                    && fragment.dismissProgressDialog()) {
                                    fragment.toolbarActivity?.let {
                                        val dialog = DialogScreen.SHARE_YOUR_LOVE.create()
                                        dialog.withArgs(Pair("argReason", "Download PDF"))
                                        dialog.setRequestId(intent.hashCode().toLong())
                                        it.showDialog(dialog, true)
                                    }
                                } else if (fragment.dismissProgressDialog()) {
                                    fragment.activity?.promptUpgrade(
                                        "Download imported PDF"
                                    )
                                }
                            }
                        }
                        // run is inline, so this returns from the suspend function as soon as
                        // verifyUser has started. The direct download below is skipped, and the
                        // callback decides the outcome later.
                        return
                    }
                }
            }

            download(intent)
        } else {
            // With a subscription date, the company is fetched again and the date checked once
            // more before downloading. A null first value from fetchCompany shows an error; if the
            // date is missing after the fetch, the business upgrade prompt names the format.
            setPendingIntent(intent)

            fragment.run {
                showProgress(R.string.loading)
                when (Dorderio.repository.fetchCompany().first) {
                    null -> {
                        if (fragment.dismissProgressDialog())
                            showErrorMessage()
                    }
                    else -> {
                        if (hasCompanySubscriptionDate()) {
                            if (fragment.dismissProgressDialog())
                                download(intent)
                        } else {
                            if (fragment.dismissProgressDialog())
                                fragment.activity?.promptBusinessUpgrade(
                                    "Download customization $format", null
                                )
                        }
                    }
                }
            }
        }
    }
}
