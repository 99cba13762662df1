/*
 * A dialog that collects an optional company phone number and a required email address, checks
 * them, and sends them as user details. Views are found through cachedView when first used and
 * forgotten in clearViews. The Submit button's listener is attached in onDialogCreated, not in
 * setupButtons, so a tap runs submit before anything else happens. Once the update succeeds,
 * submit records analytics events and dismisses the dialog.
 */
package com.dorderio.app.fragments.tour

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import com.dorderio.app.DialogScreen
import com.dorderio.app.Screen
import com.dorderio.presentations.R.id as ViewIds
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.isValidEmail
import com.dorderio.app.utilities.updateUserDetails
import com.dorderio.core.base.getTextResource
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.ViewUtils
import com.dorderio.core.util.addTextChangedListener
import com.dorderio.core.util.parseHtml
import com.dorderio.core.util.setOnImeAction
import com.dorderio.core.util.trimmedText
import com.dorderio.core.view.ImageView
import com.dorderio.core.view.TextInputEditText
import com.dorderio.presentations.R
import java.util.LinkedHashMap

@Suppress("CanBeParameter")
class SetupLead : SetupDialogFragment() {
    private var submitted = false

    /**
     * Entries are keyed by view id. A lookup that finds nothing is not stored, because the return
     * inside the lambda leaves cachedView before getOrPut can insert anything, so a later call
     * tries again.
     */
    private val viewCache = LinkedHashMap<Int, View>()

    // Looks a view up once and keeps it until the views are cleared
    fun cachedView(id: Int): View? = viewCache.getOrPut(id) { view?.findViewById<View>(id) ?: return null }

    /**
     * These getters cast to non-null types, so they throw if the view is missing; read them only
     * while the fragment's view exists.
     */
    private val etPhoneCountryCode get() = cachedView(ViewIds.etPhoneCountryCode) as TextInputEditText
    private val etPhoneNumber get() = cachedView(ViewIds.etPhoneNumber) as TextInputEditText
    private val etEmail get() = cachedView(ViewIds.etEmail) as TextInputEditText
    private val bClose get() = cachedView(ViewIds.bClose) as ImageView
    private val tvTitle get() = cachedView(ViewIds.tvTitle) as com.dorderio.core.view.TextView

    override val screen = DialogScreen.SETUP_LEAD

    /**
     * The getter is compiled as getStepTheme, so it does not become the JVM method getTheme.
     */
    @Suppress("INAPPLICABLE_JVM_NAME") @get:JvmName("getStepTheme")
    override val theme: Int = 2

    override val layoutResId: Int
        get() = R.layout.dialog_setup_lead

    override fun setupButtons(builder: AlertDialog.Builder) {
        // The listener is null here; submit is wired to the button in onDialogCreated so that
        // validation runs first.
        builder.setPositiveButton(R.string.submit, null)
    }

    override fun setupViews(bundle: Bundle?) {
        super.setupViews(bundle)

        bClose.setOnClickListener { dismiss() }

        tvTitle.setText(getTextResource(R.string.our_business_solution_we_brand_may_be_suitable_for_your_organization).parseHtml())

        // Drop a leading zero, or the second digit of a code starting with 10 or 11
        etPhoneCountryCode.addTextChangedListener {
            if (it.startsWith('0'))
                it.delete(0, 1)
            else if (it.startsWith("10") || it.startsWith("11"))
                it.delete(1, 2)
        }

        etPhoneNumber.addTextChangedListener {
            if (it.startsWith('0'))
                it.delete(0, 1)
        }

        etEmail.setOnImeAction {
            submit()
        }
    }

    override fun clearViews() {
        viewCache.clear()
    }

    override fun onDialogCreated(d: AlertDialog) {
        super.onDialogCreated(d)
        d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { submit() }
    }

    override fun onContinue() {
        // runSetup below runs whether or not this branch is taken. Here submitted decides whether
        // the activity closes or the onboarding intro opens.
        if (shouldSkipWelcome()) {
            if (submitted)
                activity?.finish()
            else
                openScreen(Screen.BUSINESS_ONBOARDING_INTRO, false)
        }

        runSetup()
    }

    /**
     * The phone number is optional and the email is required. Every failed rule marks its own
     * field, so all errors show at once.
     */
    fun submit() {
        val views = arrayOf<TextView>(
            etPhoneCountryCode,
            etPhoneNumber,

            etEmail
        )

        ViewUtils.clearErrors(*views)

        val phoneCountryCode = etPhoneCountryCode.trimmedText
        val phoneNumber = etPhoneNumber.trimmedText
        val email = etEmail.trimmedText

        var error = false

        // A country code is needed only when a number is given; a country code with no number
        // passes.
        if (phoneCountryCode.isEmpty() && phoneNumber.isNotEmpty()) {
            error = true
            Logger2.showError(etPhoneCountryCode, R.string.please_specify)
        }

        if (phoneNumber.isNotEmpty() && phoneNumber.length < 4) {
            error = true
            Logger2.showError(etPhoneNumber, R.string.please_specify)
        }

        if (email.isEmpty() || !email.isValidEmail()) {
            error = true
            Logger2.showError(etEmail, R.string.please_enter_a_valid_email_address)
        }

        if (!error) {
            // A visible progress view means a request is already running, so a second tap is
            // ignored.
            if (cachedView(ViewIds.progressMain)?.isVisible == true)
                return

            // This is set as soon as the request starts, before it succeeds, and onContinue reads
            // it.
            submitted = true

            // Code "44" with number "7946" gives "+44 7946". With no number, an empty string is
            // sent for company_phone_number.
            val fullPhoneNumber = if (phoneNumber.isEmpty()) "" else "+$phoneCountryCode $phoneNumber"

            setProgressVisibility(View.VISIBLE)

            // The reason comes from the fragment argument "argReason" and falls back to "Warm
            // start"; both events carry it.
            val reason = Logger2.fragmentArguments(this).getString("argReason") ?: "Warm start"

            activity?.updateUserDetails(
                "company_phone_number" to fullPhoneNumber,
                "company_email" to email,
                onError = { _ ->
                    setProgressVisibility(View.GONE)
                    true
                }
            ) {
                if (fullPhoneNumber.isNotEmpty()) {
                    Analytics.trackEvent("company_phone_number", mapOf("reason" to reason))
                }

                Analytics.trackEvent("company_email", mapOf("reason" to reason))

                dismiss()
            }
        }
    }
}
