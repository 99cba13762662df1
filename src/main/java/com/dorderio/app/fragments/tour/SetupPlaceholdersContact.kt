/*
 * Shows a tour setup dialog step that collects company contact details: website, email, phone
 * number and two address lines. setFormData fills the fields from a map using the first value for
 * each key, and submit reads the trimmed text back and sends it through updateUserDetails. On
 * success, submit logs an analytics event for each non-empty field and then advances the tour.
 * Views are looked up once, kept in viewCache, and reused until clearViewCache empties it.
 */
package com.dorderio.app.fragments.tour

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import com.dorderio.app.DialogScreen
import com.dorderio.presentations.R.id as ViewIds
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.updateUserDetails
import com.dorderio.core.util.addTextChangedListener
import com.dorderio.core.util.getTrimmedText
import com.dorderio.core.util.setOnImeAction
import com.dorderio.core.view.TextInputEditText
import com.dorderio.presentations.R

class SetupPlaceholdersContact : TourSetupFragment() {
    override val screen = DialogScreen.SETUP_PLACEHOLDERS_CONTACT

    /**
     * Keyed by view id. Entries stay until clearViewCache runs, so a cached view is returned even
     * if the fragment's view has since been replaced.
     */
    private val viewCache = mutableMapOf<Int, View>()

    // Only views that were actually found get cached
    fun getCachedView(id: Int): View? {
        var cached = viewCache[id]
        if (cached == null) {
            // A null fragment view or a missing id returns null without caching anything, so a
            // later call tries the lookup again.
            cached = view?.findViewById(id) ?: return null
            viewCache[id] = cached
        }
        return cached
    }

    override fun getRefreshView(): View? = getCachedView(ViewIds.bRefresh)
    override fun getContentLayout(): LinearLayout? = getCachedView(ViewIds.llContent) as LinearLayout?

    override fun setFormData(data: Map<String, Collection<String>>) {
        (getCachedView(ViewIds.etWebsiteUrl) as TextInputEditText).setText(data["company_website"]?.firstOrNull() ?: "")
        (getCachedView(ViewIds.etEmail) as TextInputEditText).setText(data["company_email"]?.firstOrNull() ?: "")
        (getCachedView(ViewIds.etPhoneNumber) as TextInputEditText).setText(data["company_phone_number"]?.firstOrNull() ?: "")
        (getCachedView(ViewIds.etAddressLine1) as TextInputEditText).setText(data["address_line_1"]?.firstOrNull() ?: "")
        (getCachedView(ViewIds.etAddressLine2) as TextInputEditText).setText(data["address_line_2"]?.firstOrNull() ?: "")
        (getCachedView(ViewIds.etAddressLine2) as TextInputEditText).setOnImeAction {
            submit()
        }
    }

    fun submit() {
        val progressMain = getCachedView(ViewIds.progressMain)

        // A visible progress view marks a request in flight, so repeated taps or IME actions are
        // ignored until onError hides it again.
        if (progressMain?.visibility != View.VISIBLE) {
            setProgressVisibility(View.VISIBLE)

            val websiteUrl = (getCachedView(ViewIds.etWebsiteUrl) as TextInputEditText).getTrimmedText()
            val email = (getCachedView(ViewIds.etEmail) as TextInputEditText).getTrimmedText()
            val phoneNumber = (getCachedView(ViewIds.etPhoneNumber) as TextInputEditText).getTrimmedText()
            val addressLine1 = (getCachedView(ViewIds.etAddressLine1) as TextInputEditText).getTrimmedText()
            val addressLine2 = (getCachedView(ViewIds.etAddressLine2) as TextInputEditText).getTrimmedText()

            activity?.updateUserDetails(
                "company_website" to websiteUrl,
                "company_email" to email,
                "company_phone_number" to phoneNumber,
                "address_line_1" to addressLine1,
                "address_line_2" to addressLine2,
                onError = { _ ->
                    setProgressVisibility(View.GONE)
                    true
                }
            ) {
                // Only fields the user actually filled in produce an analytics event.
                if (websiteUrl.isNotEmpty())
                    Analytics.logEvent("company_website", true, true)

                if (email.isNotEmpty())
                    Analytics.logEvent("company_email", true, true)

                if (phoneNumber.isNotEmpty())
                    Analytics.logEvent("company_phone_number", true, true)

                if (addressLine1.isNotEmpty())
                    Analytics.logEvent("address_line_1", true, true)

                if (addressLine2.isNotEmpty())
                    Analytics.logEvent("address_line_2", true, true)

                TourSetupNavigation.nextStep(this)
            }
        }
    }

    override fun onBuildDialog(builder: AlertDialog.Builder) {
        super.onBuildDialog(builder)

        builder
            .setPositiveButton(R.string.next) { _, _ ->
                // Set on show
            }
    }

    override fun onViewCreated(savedInstanceState: Bundle?) {
        super.onViewCreated(savedInstanceState)

        (getCachedView(ViewIds.etPhoneNumber) as TextInputEditText).addTextChangedListener {
            if (!it.startsWith('+')) {
                it.insert(0, "+")
            } else if (it.startsWith("+0")) {
                it.delete(1, 2)
            } else if (it.startsWith("+10") || it.startsWith("+11")) {
                it.delete(2, 3)
            }
        }
    }

    override fun clearViewCache() {
        viewCache.clear()
    }

    override fun onShow(d: AlertDialog) {
        super.onShow(d)
        // Setting the listener on the shown button replaces the builder's handler, so a click runs
        // submit instead of dismissing the dialog.
        d.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
            submit()
        }
    }
}
