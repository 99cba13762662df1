/*
 * Decides what happens to a PDF import once the available credit count is known. The page count is
 * turned into the number of credits needed. A missing count, or a count that is too low, ends in a
 * failure notification. Otherwise the import goes ahead through the service's
 * receivePdfIntoProject, using the stored prefs, form params and name.
 */
package com.dorderio.app.network

import android.app.PendingIntent
import android.content.Intent
import android.content.SharedPreferences

import com.dorderio.app.ServerConfig
import com.dorderio.app.activity.CreditPacksActivity
import com.dorderio.app.model.FileAction
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.isPdfFlavor
import com.dorderio.core.base.getFormattedString
import com.dorderio.core.base.getTextResource
import com.dorderio.core.util.addAction
import com.dorderio.core.util.pendingIntentFlags
import com.dorderio.presentations.R

import org.jetbrains.anko.internals.AnkoInternals

import kotlin.math.ceil

class ImportCreditsCheck(
    private val pageCount: Int,
    private val service: PdfImportService,
    private val retryIntent: Intent,
    private val url: String,
    private val prefs: SharedPreferences,
    private val params: okhttp3.FormBody.Builder,
    private val name: String
): (Int?) -> Unit {
    /**
     * cl is the credit count available to the user, or null when it could not be read. For
     * example, 25 pages need ceil(2.5) = 3 credits, while 0 pages need 0, so any non-null count
     * passes.
     */
    override fun invoke(cl: Int?) {
        // One credit is needed for every 10 pages
        val requiredCredits = ceil(pageCount / 10.0).toInt()

        // A null count is treated as an error, kept apart from having too few credits, and gets
        // its own analytics label and message.
        if (cl == null) {
            Analytics.track("Edit PDF fail", mapOf("error" to "credits_inaccessible"))

            with(service) {
                notifyFailure(
                    retryIntent, url,
                    getTextResource(R.string.could_not_verify_available_credits),
                )
            }
        } else if (cl < requiredCredits) {
            // This is tracked as work in progress rather than as a fail. The notification carries
            // the web host in its message, the required count in its detail, and a BUY_CREDITS
            // action.
            Analytics.track("Edit PDF WIP", mapOf("error" to "insufficient_credits"))

            with(service) {
                notifyFailure(
                    retryIntent, url,
                    getFormattedString(
                        if (isPdfFlavor)
                            R.string.oops_you_dont_have_enough_credits_to_upload_this_pdf
                        else
                            R.string.oops_you_dont_have_enough_credits_to_import_this_pdf,
                        ServerConfig.webHost()
                    ),
                    "${getTextResource(R.string.sorry)} ${getFormattedString(R.string.required_d, requiredCredits)}",
                    FileAction.BUY_CREDITS,
                    buildNotification = { builder ->
                        with(builder) {
                            // The request code comes from the url's notification id, so the intent
                            // lines up with the notification shown for this url. The extra tells
                            // CreditPacksActivity why it was opened.
                            val intent = PendingIntent.getActivity(
                                service,
                                NotificationService.notificationId(url),
                                AnkoInternals.createIntent(
                                    service,
                                    CreditPacksActivity::class.java,
                                    arrayOf("argReason" to "Submit PDF import")
                                ),
                                pendingIntentFlags
                            )
                            addAction(
                                R.drawable.ic_lock_24dp,
                                R.string.buy_credits,
                                intent
                            )
                        }
                    }
                )
            }
        } else {
            // There are enough credits, because cl is at least the required count.
            with(service) {
                // The qualifier picks this class's form params rather than any params member of
                // the service that is in scope inside with(service).
                receivePdfIntoProject(prefs, this@ImportCreditsCheck.params, name, url, retryIntent)
            }
        }
    }
}
