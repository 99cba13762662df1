/*
 * A tour step where the company name and three taglines are edited, then saved as user details.
 * populateFields fills the fields from a map of values, and submit checks them and sends all four.
 * When the update succeeds, submit logs an event for each non-empty field and calls onSubmitted.
 * Views are found through cachedView and forgotten in clearViews. For the LOGO micro app,
 * setupViews hides the medium and long taglines.
 */
package com.dorderio.app.fragments.tour

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isGone
import androidx.core.view.isVisible
import com.dorderio.app.DialogScreen
import com.dorderio.presentations.R.id as ViewIds
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.MicroApp
import com.dorderio.app.utilities.microApp
import com.dorderio.app.utilities.updateUserDetails
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.ViewUtils
import com.dorderio.core.util.setOnImeAction
import com.dorderio.core.util.trimmedText
import com.dorderio.core.view.TextInputEditText
import com.dorderio.presentations.R
import com.google.android.material.textfield.TextInputLayout
import java.util.LinkedHashMap

@Suppress("CanBeParameter")
class SetupPlaceholdersCompany : TourSetupFragment() {
    /**
     * A failed lookup is not stored, because the return inside the lambda leaves cachedView before
     * getOrPut inserts, so a later call retries.
     */
    private val viewCache = LinkedHashMap<Int, View>()

    // Looks a view up once and keeps it until the views are cleared
    fun cachedView(id: Int): View? = viewCache.getOrPut(id) { view?.findViewById<View>(id) ?: return null }

    /**
     * These getters cast to non-null types and throw if the view is missing.
     */
    private val etCompanyName get() = cachedView(ViewIds.etCompanyName) as TextInputEditText
    private val etShortTagline get() = cachedView(ViewIds.etShortTagline) as TextInputEditText
    private val etMediumTagline get() = cachedView(ViewIds.etMediumTagline) as TextInputEditText
    private val etLongTagline get() = cachedView(ViewIds.etLongTagline) as TextInputEditText
    private val tilMediumTagline get() = cachedView(ViewIds.tilMediumTagline) as TextInputLayout
    private val tilLongTagline get() = cachedView(ViewIds.tilLongTagline) as TextInputLayout

    override val screen = DialogScreen.SETUP_PLACEHOLDERS_COMPANY

    override val refreshButton get() = cachedView(ViewIds.bRefresh)

    @Suppress("INAPPLICABLE_JVM_NAME") @get:JvmName("getContentLayoutView")
    override val contentLayout get() = cachedView(ViewIds.llContent) as LinearLayout?

    override fun populateFields(direct: Map<String, Collection<String>>) {
        // A missing key or an empty collection leaves the field blank; only the first value of
        // each collection is used.
        etCompanyName.setText(direct["company_name"]?.firstOrNull() ?: "")
        etShortTagline.setText(direct["slogan_short"]?.firstOrNull() ?: "")
        etMediumTagline.setText(direct["slogan_medium"]?.firstOrNull() ?: "")
        etLongTagline.setText(direct["slogan_long"]?.firstOrNull() ?: "")
        // The IME action is registered here, not in setupViews, so it is set again on every call
        // to populateFields.
        etLongTagline.setOnImeAction {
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

    fun submit() {
        // The progress view is shown before validation, so this check blocks a second tap while a
        // request runs; a validation failure hides it again below.
        if (cachedView(ViewIds.progressMain)?.isVisible == true)
            return

        setProgressVisibility(View.VISIBLE)

        val views = arrayOf<TextView>(
            etCompanyName,
            etShortTagline,
            etMediumTagline,
            etLongTagline
        )

        ViewUtils.clearErrors(*views)

        val companyName = etCompanyName.trimmedText
        val shortTagline = etShortTagline.trimmedText
        val mediumTagline = etMediumTagline.trimmedText
        val longTagline = etLongTagline.trimmedText

        var error = false

        // Only the company name and the short tagline are required; the medium and long taglines
        // may be empty.
        if (companyName.isEmpty()) {
            error = true
            Logger2.showError(etCompanyName, R.string.must_not_be_empty)
        }

        if (shortTagline.isEmpty()) {
            error = true
            Logger2.showError(etShortTagline, R.string.must_not_be_empty)
        }

        if (error) {
            setProgressVisibility(View.GONE)
        } else {
            activity?.updateUserDetails(
                "company_name" to companyName,
                "slogan_short" to shortTagline,
                "slogan_medium" to mediumTagline,
                "slogan_long" to longTagline,
                onError = { _ ->
                    setProgressVisibility(View.GONE)
                    true
                }
            ) {
                // The name and short tagline always pass these checks after validation. The medium
                // and long taglines are logged only when they are filled in.
                if (companyName.isNotEmpty()) Analytics.logEvent("company_name", true, true)
                if (shortTagline.isNotEmpty()) Analytics.logEvent("slogan_short", true, true)
                if (mediumTagline.isNotEmpty()) Analytics.logEvent("slogan_medium", true, true)
                if (longTagline.isNotEmpty()) Analytics.logEvent("slogan_long", true, true)
                onSubmitted()
            }
        }
    }

    override fun setupButtons(builder: AlertDialog.Builder) {
        super.setupButtons(builder)
        // The listener is null here; onDialogCreated attaches submit to this button.
        builder.setPositiveButton(R.string.next, null)
    }

    override fun setupViews(bundle: Bundle?) {
        super.setupViews(bundle)

        microApp?.let {
            // Only LOGO changes the layout; every other value keeps all four fields visible.
            // Hidden taglines still keep the values loaded in populateFields and are sent by
            // submit.
            when (it) {
                MicroApp.LOGO -> {
                    tilMediumTagline.isGone = true
                    tilLongTagline.isGone = true
                }
                else -> {}
            }
        }
    }
}
