package com.dorderio.app.utilities

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.view.MotionEvent
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.FragmentActivity
import com.dorderio.app.DialogScreen
import com.dorderio.app.model.Country
import com.dorderio.app.model.Event
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.test.feedback
import com.dorderio.core.base.chromeVersion
import com.dorderio.core.base.getActivity
import com.dorderio.core.base.getString
import com.dorderio.core.base.hideKeyboardDefault
import com.dorderio.core.base.hideKeyboardFromView
import com.dorderio.core.base.readBoolean
import com.dorderio.core.base.readString
import com.dorderio.core.base.sharedPrefs
import com.dorderio.core.base.storeString
import com.dorderio.core.util.addAfterTextListener
import com.dorderio.core.util.log
import com.dorderio.core.util.nullIfEmpty
import com.dorderio.core.util.onLaidOut
import com.dorderio.core.util.showErrorRes
import com.dorderio.core.util.showErrorText
import com.dorderio.core.util.showToastMessage
import com.dorderio.core.util.showToastRes
import com.dorderio.core.util.showViewToastRes
import com.dorderio.core.util.tint
import com.dorderio.core.util.trimmedText
import com.dorderio.presentations.R
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputLayout
import com.dorderio.app.utilities.FeedbackEntry
import com.dorderio.app.utilities.FeedbackHandler
import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * countryNames is not copied: onCreate writes the fetched country's name into index 1, so the
 * caller's array changes and needs at least two entries.
 */
class MaoniHandler(
    private val support: Support,
    private val claimNotesHint: String,
    private val claimCountryText: String,
    private val infringementTypeText: String,
    private val validClaimText: String,
    private val infringementTypes: Array<String>,
    private val activity: Activity,
    private val countryNames: Array<String>,
    private val noAutoGrow: Boolean,
    private val projectConsentText: String,
    private val emailHint: String,
    private val defaultEmail: String?,
    private val fabTint: Int,
    private val reasonRes: Int?,
    private val network: String,
    private val reportName: String?,
    private val extraCallback: ((JSONObject) -> Unit)?,
    private val extraData: JSONObject,
    private val project: Project?,
    private val prefs: SharedPreferences,
    private val logFile: File?
) : FeedbackHandler, AdapterView.OnItemSelectedListener, View.OnTouchListener {
    /**
     * Runs the checks in order and stops at the first one that fails, which shows its error and
     * returns false; true means the form may be sent.
     */
    override fun validate(view: View): Boolean {
        val etContent = view.findViewById<View>(R.id.maoni_content) as? TextView
        val content = etContent?.trimmedText
        // Shorter minimum length for CJK text
        val minCharacters = if (content != null && content.containsCjk()) 20 else 50

        val emailTrimmed = emailField?.trimmedText
        // A null email field skips this check. A present field fails here with a malformed
        // address, or with an empty one when logged out.
        if (emailTrimmed != null && (emailTrimmed.isNotEmpty() || !isNotLoggedIn) && !emailTrimmed.isValidEmail()) {
            emailField!!.showErrorRes(R.string.please_enter_a_valid_email_address)
            if (etContent != null)
                etContent.hideKeyboardFromView(null)
        } else if (!support.noMinCharacters && reasonRes != R.string.we_dont_support_printing_this_size_yet_etc && etContent != null && etContent.trimmedText?.let { it.length < minCharacters } == true) {
            etContent.showErrorText(getString(R.string.please_be_as_specific_as_possible) + "\n" + getString(R.string.at_least_d_characters, minCharacters), true)
            // The keyboard is hidden only while the weak context is still alive; focus is cleared
            // either way.
            contextRef?.get()?.let { c ->
                etContent.hideKeyboardFromView(null)
            }
            etContent.clearFocus()
        } else if (support == Support.COPYRIGHT) {
            // Claim checks run in order: country first, then type (position 0 is the placeholder),
            // then the owner checkbox.
            if (claimCountry == null)
                spCountry!!.showViewToastRes(R.string.select_an_option)
            else if (spType!!.selectedItemPosition == 0)
                spType!!.showViewToastRes(R.string.select_an_option)
            else if (cbValidClaim!!.isChecked)
                return true
            else {
                // Once set, this stays true, so onSuccess reports the attempt even if the box is
                // ticked later.
                attemptedInvalidClaim = true
                activity.showToastRes(R.string.only_the_owner_or_representative_can_make_a_claim_for_infringement)
            }
        } else
            return true

        return false
    }

    override fun onSuccess(form: FeedbackEntry) {
        val data = JSONObject(getDeviceAndAppInfoMap(form))
        val requestedAction = form.userComment

        if (support == Support.COPYRIGHT) {
            data.put("comment", etClaimNotes!!.trimmedText + "\n\n" + requestedAction)
            data.put("requested_action", requestedAction)
            data.put("claim_notes", etClaimNotes!!.trimmedText)
            data.put("claim_country", claimCountry)
            // Stored as position plus label, for example position 2 showing "X" becomes "2 (X)".
            val typePosition = spType!!.selectedItemPosition.toString() + " (" + spType!!.selectedItem + ")"
            data.put("infringement_type", typePosition)
            data.put("valid_claim", cbValidClaim!!.isChecked.toString())
            if (attemptedInvalidClaim)
                data.put("attempted_invalid_claim", "true")
        } else
            data.put("comment", requestedAction)

        addAccountDebugInfo(data)

        data.put("network", network)
        data.put("chrome_version", chromeVersion)
        data.put("name", reportName ?: getUserName())

        // Runs after the base keys are in place, so it can add or overwrite them, including the
        // project keys checked below.
        extraCallback?.invoke(data)

        // True when the user unticked the box allowing access to the project
        val projectConsent = projectConsentBox?.isChecked == false

        // The consent flag is only written when the payload refers to a project. When consent is
        // refused, the project and page ids and crashed_pdf are removed, and the log file is held
        // back below. With no consent box, consent counts as allowed.
        if (data.has("project_id") || data.has("page_id") || data.has("page_ids") || extraData.has("page_ids") || project != null) {
            if (projectConsent) {
                data.remove("project_id")
                data.remove("page_id")
                data.remove("page_ids")
                data.remove("crashed_pdf")
            }
            data.put("project_consent", if (projectConsent) "forbidden" else "allowed")
        }

        if (isPresentationsUnlocked) {
            if (prefs.readBoolean("prefsKeyHasAllFuturePdfFontsRights"))
                data.put("confirmed_rights_to_all_used_and_future_pdf_fonts", true)
        }

        // Uses reasonRes unless it is null or the print-size reason; otherwise the support type's
        // own subject.
        val reasonText = getString(reasonRes.takeIf { reasonRes != R.string.we_dont_support_printing_this_size_yet_etc } ?: support.subjectId)

        // Email falls back in order: non-empty field text, then defaultEmail, then the stored
        // user_email.
        activity.submitFeedback(
            jo = data,
            type = support,
            subject = reasonText,
            email = emailField?.trimmedText?.nullIfEmpty() ?: defaultEmail ?: sharedPrefs(null).readString("user_email"),
            screenshot = form.screenshotFile.takeIf { form.includeScreenshot },
            log = logFile?.takeIf { !projectConsent },
            project = project
        )

        // Feature requests get the notifications dialog. A given reason or a crash gets a short
        // thanks, and everything else also gets the reply-time note.
        if (support == Support.FEATURE_REQUEST)
            activity.showEmailNotificationsDialog()
        else if (reasonRes != null || support == Support.CRASH)
            activity.showToastRes(R.string.thank_you_for_giving_us_feedback)
        else
            activity.showToastMessage("${getString(R.string.thank_you_for_giving_us_feedback)}\n${getString(R.string.our_team_will_be_in_touch_within_1_2_business_days)}")

        contextRef?.get()?.finishFeedback()
    }

    override fun onCreate(view: View) {
        // Held weakly, so the screen can be released; later users skip their work once it is gone.
        contextRef = WeakReference(view.context)
        val etContent = view.findViewById<View>(R.id.maoni_content) as EditText

        if (support == Support.COPYRIGHT) {
            // In claim mode the comment box need not reserve any lines.
            etContent.minLines = 0
            val tilClaimNotes = view.findViewById<View>(R.id.tilClaimNotes) as TextInputLayout
            tilClaimNotes.hint = claimNotesHint
            val tvCountry = view.findViewById<View>(R.id.tvCountry) as TextView
            tvCountry.text = claimCountryText
            val tvType = view.findViewById<View>(R.id.tvType) as TextView
            tvType.text = infringementTypeText
            etClaimNotes = view.findViewById<View>(R.id.etClaimNotes) as EditText
            spCountry = view.findViewById<View>(R.id.sClaimCountry) as Spinner
            spType = view.findViewById<View>(R.id.sInfringementType) as Spinner
            cbValidClaim = view.findViewById<View>(R.id.cbValidClaim) as CheckBox
            cbValidClaim!!.text = validClaimText

            val adapterTypes = ArrayAdapter<String>(view.context, R.layout.item_spinner, infringementTypes)
            adapterTypes.setDropDownViewResource(R.layout.item_spinner_dropdown)
            spType!!.adapter = adapterTypes

            // requestLocation stores its code asynchronously, so the read just after it only sees
            // a code that was stored earlier.
            requestLocation(this)
            val countryCode = countryCode
            if (countryCode != null) {
                // Once fetched, the country's name replaces slot 1 of countryNames and the spinner
                // gets a new adapter; spCountry is null-checked here because this runs later.
                activity.fetchCountry(countryCode) { country ->
                    countryNames[1] = country.name
                    val adapterCountries = ArrayAdapter<String>(activity, R.layout.item_spinner, countryNames)
                    adapterCountries.setDropDownViewResource(R.layout.item_spinner_dropdown)
                    spCountry?.adapter = adapterCountries
                }
            } else if (spCountry != null) {
                val adapterCountries = ArrayAdapter<String>(view.context, R.layout.item_spinner, countryNames)
                adapterCountries.setDropDownViewResource(R.layout.item_spinner_dropdown)
                spCountry!!.adapter = adapterCountries
            }

            // The touch listener arms spinnerTouched, so that selections caused by setting
            // adapters are ignored by onItemSelected.
            spCountry!!.setOnTouchListener(this)
            spCountry!!.onItemSelectedListener = this
        } else {
            etContent.doAfterTextChanged(MaoniCommentTextChanged(etContent))

            // The laid-out listener is only attached when auto-grow is not turned off.
            if (!noAutoGrow)
                etContent.onLaidOut(MaoniLaidOut(this))

            (view.findViewById<View>(R.id.cbProjectConsent) as? CheckBox)?.run {
                projectConsentBox = this
                text = projectConsentText
            }
            view.context.gdprMayApplyCallback(MaoniConsentChanged(this))
        }

        (view.findViewById<View>(R.id.tilEmail) as? TextInputLayout)?.hint = emailHint
        emailField = view.findViewById<View>(R.id.etEmail) as? EditText
        // Prefilled when a default is given or the user is logged out; defaultEmail wins over the
        // stored address.
        if (defaultEmail != null || isNotLoggedIn)
            emailField?.setText(defaultEmail ?: sharedPrefs(null).readString("user_email"))
        emailField?.addAfterTextListener(MaoniEmailTextChanged(this))

        val fab = view.findViewById<View>(R.id.maoni_fab) as? FloatingActionButton
        fab?.tint(fabTint)
        feedback.button.submit.set(fab)
        feedback.button.screenshot.set(view.findViewById<View>(R.id.maoni_screenshot))
        feedback.checkBox.includeScreenshot.set(view.findViewById<View>(R.id.maoni_include_screenshot))
        feedback.textField.comment.set(etContent)
        feedback.textField.email.set(emailField)
        feedback.checkBox.projectConsent.set(projectConsentBox)
        feedback.textField.claimNotes.set(etClaimNotes)
        feedback.checkBox.claimAsOwnerOrRepresentative.set(cbValidClaim)
        feedback.dropDown.countryClaimedIssue.set(spCountry)
        feedback.dropDown.typeOfIssue.set(spType)
    }

    internal var contextRef: WeakReference<Context>? = null

    internal var emailField: EditText? = null
    internal var projectConsentBox: CheckBox? = null
    private var etClaimNotes: EditText? = null
    private var spCountry: Spinner? = null
    private var spType: Spinner? = null
    private var cbValidClaim: CheckBox? = null

    /**
     * Null until a choice is made; otherwise a country code or "GLOBAL". validate rejects a claim
     * while it is null.
     */
    private var claimCountry: String? = null
    private var attemptedInvalidClaim: Boolean = false

    /**
     * A logged-out user with no known country gets the SIM/network country stored as the pending
     * country code ([countryCode] reads it), so the claim form can preselect it. The lookup runs
     * in the background: the form being built now uses the plain list when nothing was stored yet.
     */
    private fun requestLocation(handler: MaoniHandler) {
        if (countryCode != null)
            return

        handler.activity.simCountryCodeCallback { code ->
            if (code != null && !userPreferences.contains("prefsKeyPendingCountryCode"))
                userPreferences.storeString("prefsKeyPendingCountryCode", code)
        }
    }

    fun showCountryPicker() {
        // Cleared before the picker opens, so validate blocks the claim until onEventMainThread
        // delivers a pick.
        claimCountry = null
        val context = contextRef?.get() ?: return
        val fragmentActivity = context.getActivity() as? FragmentActivity ?: return
        val screen = DialogScreen.COUNTRY_PICKER
        val fragment = screen.create()
        val tag = "DIALOG_" + screen.name
        // The tag check keeps a second picker from opening while one is already shown.
        if (fragmentActivity.supportFragmentManager.findFragmentByTag(tag) == null) {
            try {
                fragment.show(fragmentActivity.supportFragmentManager, tag)
            } catch (e: Throwable) {
                // java.util.concurrent.CancellationException extends IllegalStateException, so it
                // must be rethrown here before the next line would swallow it. Only other
                // IllegalStateExceptions are logged; every other error propagates.
                if (e is CancellationException) throw e
                if (e !is IllegalStateException) throw e
                log(6, e)
            }
        }
    }

    override fun onDismiss() {
        contextRef?.get()?.finishFeedback()
    }

    /**
     * The payload must be a Country, or the cast throws. The code is stored before the context
     * check, so it is kept even when the spinner cannot be rebuilt.
     */
    fun onEventMainThread(event: Event) {
        if (event.command == "cmdCountrySelected") {
            val country = event.payload as Country
            claimCountry = country.code
            val context = contextRef?.get() ?: return

            val adapter = ArrayAdapter<String>(context, R.layout.item_spinner, arrayOf(
                getString(R.string.select_an_option),
                country.name,
                getString(R.string.global)))
            adapter.setDropDownViewResource(R.layout.item_spinner_dropdown)
            spCountry!!.adapter = adapter
            // This selection does not reach the handling in onItemSelected, because spinnerTouched
            // is false unless a touch preceded it.
            spCountry!!.setSelection(1)
        }
    }

    /**
     * Only selections that follow a touch are acted on. Position 0 reopens the picker, and 2 means
     * global. Position 1 with no country or "GLOBAL" uses the known code if there is one and
     * otherwise opens the picker; a specific country already chosen is kept.
     */
    override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
        if (spinnerTouched)
            when (position) {
                0 ->
                    showCountryPicker()
                1 ->
                    if (claimCountry == null || claimCountry == "GLOBAL") {
                        val countryCode = countryCode
                        if (countryCode != null) {
                            claimCountry = countryCode
                            contextRef?.get()?.fetchCountry(countryCode) { country ->
                                val adapter = ArrayAdapter<String>(parent.context, R.layout.item_spinner, arrayOf(
                                    getString(R.string.select_an_option),
                                    country.name,
                                    getString(R.string.global)))
                                adapter.setDropDownViewResource(R.layout.item_spinner_dropdown)
                                spCountry!!.adapter = adapter
                                spCountry!!.setSelection(1)
                            }
                        } else
                            showCountryPicker()
                    }
                2 ->
                    claimCountry = "GLOBAL"
            }

        // Reset after every call, so the next adapter change made in code is not taken for a user
        // choice.
        spinnerTouched = false
    }

    override fun onNothingSelected(parent: AdapterView<*>) {
    }

    // Set on touch so that only selections made by the user are handled
    private var spinnerTouched = false

    /**
     * Returns false so the spinner still handles the touch and opens. performClick is called, as
     * touch listeners are expected to do.
     */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        spinnerTouched = true
        v?.performClick()
        return false
    }
}
