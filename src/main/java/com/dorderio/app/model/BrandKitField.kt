/*
 * Defines the editable brand kit profile fields, reads their current values and edits them in a
 * dialog. Each entry carries an input type, a hint, an autofill hint and an optional parent.
 * Entries with an empty key are groups (NAME, ADDRESS), and getValue composes their values from
 * their children. edit inflates one text row per field and wires typed-in parts to fill combined
 * fields such as FULL_NAME. On submit it validates every row, sends only the changed values
 * through updateUserDetails, and dismisses the dialog once the update succeeds or nothing changed.
 */
package com.dorderio.app.model

import android.app.Activity
import android.content.DialogInterface
import android.os.Build
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.core.view.get
import androidx.fragment.app.FragmentActivity
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.containsCjk
import com.dorderio.app.utilities.countryCode
import com.dorderio.app.utilities.systemLocale
import com.dorderio.app.utilities.test.brandKit
import com.dorderio.app.utilities.updateUserDetails
import com.dorderio.core.base.getStringPref
import com.dorderio.core.base.getTextResource
import com.dorderio.core.base.prefs
import com.dorderio.core.util.addAfterTextListener
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.clearError
import com.dorderio.core.util.dismissSafely
import com.dorderio.core.util.inflateInto
import com.dorderio.core.util.inflateToDecor
import com.dorderio.core.util.nullIfEmpty
import com.dorderio.core.util.setOnImeAction
import com.dorderio.core.util.setVisibilityWithTint
import com.dorderio.core.util.showAlertCompat
import com.dorderio.core.util.showError
import com.dorderio.core.util.trimmedText
import com.dorderio.presentations.R
import com.google.android.material.textfield.TextInputLayout

/**
 * An empty key marks a group. inputFlags are EditText input type bits, and edit adds a text class
 * when they carry none. canBeEmpty = false makes submit reject a blank row. A title comes from
 * titleId, else from staticTitle.
 */
enum class BrandKitField(
    val key: String = "",
    private val inputFlags: Int = 0,
    private val titleId: Int? = null,
    private val autoFillHint: String? = null,
    val parent: BrandKitField? = null,
    /** Fields whose values are combined to fill this one. */
    private val autoFilledBy: List<BrandKitField>? = null,
    private val canBeEmpty: Boolean = true,
    private val staticTitle: String? = null
) {
    /**
     * A group has no key of its own; getValue builds its value from its children.
     */
    NAME(titleId = R.string.name),
    FIRST_NAME(key = "first_name", inputFlags = InputType.TYPE_TEXT_FLAG_CAP_WORDS or InputType.TYPE_TEXT_VARIATION_PERSON_NAME, titleId = R.string.first_name, autoFillHint = "personGivenName", parent = NAME),
    MIDDLE_NAME(key = "middle_name", inputFlags = InputType.TYPE_TEXT_FLAG_CAP_WORDS or InputType.TYPE_TEXT_VARIATION_PERSON_NAME, titleId = R.string.middle_name, autoFillHint = "personMiddleName", parent = NAME),
    LAST_NAME(key = "last_name", inputFlags = InputType.TYPE_TEXT_FLAG_CAP_WORDS or InputType.TYPE_TEXT_VARIATION_PERSON_NAME, titleId = R.string.last_name, autoFillHint = "personFamilyName", parent = NAME),
    /**
     * Declared after the parts it lists in autoFilledBy, since an enum constructor can only see
     * entries that are already initialised.
     */
    FULL_NAME(key = "full_name", inputFlags = InputType.TYPE_TEXT_FLAG_CAP_WORDS or InputType.TYPE_TEXT_VARIATION_PERSON_NAME, titleId = R.string.full_name, autoFillHint = "personName", parent = NAME, autoFilledBy = listOf(FIRST_NAME, MIDDLE_NAME, LAST_NAME), canBeEmpty = false),

    ADDRESS(titleId = R.string.address),
    STREET(key = "street", inputFlags = InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS, titleId = R.string.street_address, autoFillHint = "streetAddress", parent = ADDRESS),
    CITY(key = "city", inputFlags = InputType.TYPE_TEXT_FLAG_CAP_WORDS or InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS, titleId = R.string.city, autoFillHint = "addressLocality", parent = ADDRESS),
    STATE(key = "state", inputFlags = InputType.TYPE_TEXT_FLAG_CAP_WORDS or InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS, titleId = R.string.state, autoFillHint = "addressRegion", parent = ADDRESS),
    /**
     * The hint text comes from the Stripe library's zip-code label resource.
     */
    POSTCODE(key = "postcode", inputFlags = InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS or InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS, titleId = com.stripe.android.R.string.stripe_acc_label_zip, autoFillHint = "postalCode", parent = ADDRESS),
    COUNTRY(key = "country", inputFlags = InputType.TYPE_TEXT_FLAG_CAP_WORDS or InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS, titleId = R.string.country, autoFillHint = "addressCountry", parent = ADDRESS) {
        // Prefills an empty row with the country named by countryCode, otherwise with the display
        // country of the system locale.
        override val defaultValue: String?
            get() =
                countryCode.let { if (it != null) Country.nameFromCode(it) else systemLocale.displayCountry }
    },
    /**
     * Filled from STREET alone while the user leaves it untouched.
     */
    ADDRESS_LINE_1(key = "address_line_1", inputFlags = InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS, titleId = R.string.address_line_1, autoFillHint = "streetAddress", parent = ADDRESS, autoFilledBy = listOf(STREET), canBeEmpty = false),
    /**
     * Filled from CITY, STATE and POSTCODE joined with spaces, e.g. "Springfield IL 62701".
     */
    ADDRESS_LINE_2(key = "address_line_2", inputFlags = InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS, titleId = R.string.address_line_2, autoFillHint = "extendedAddress", parent = ADDRESS, autoFilledBy = listOf(CITY, STATE, POSTCODE), canBeEmpty = false),

    EMAIL(key = "email", inputFlags = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, titleId = R.string.e_mail, autoFillHint = "emailAddress") {
        // Prefills from the user_email string preference.
        override val defaultValue: String?
            get() = getStringPref(prefs(null), "user_email")
    },
    PHONE(key = "phone", inputFlags = InputType.TYPE_CLASS_PHONE, titleId = R.string.phone_number, autoFillHint = "phoneNumber"),
    MOBILE(key = "mobile", inputFlags = InputType.TYPE_CLASS_PHONE, titleId = R.string.mobile_number, autoFillHint = "phoneNumberDevice"),

    WEBSITE(key = "website", inputFlags = InputType.TYPE_TEXT_VARIATION_URI, titleId = R.string.website_url),
    INSTAGRAM(key = "instagram", inputFlags = InputType.TYPE_TEXT_VARIATION_URI, titleId = R.string.instagram),
    FACEBOOK(key = "facebook", inputFlags = InputType.TYPE_TEXT_VARIATION_URI, titleId = R.string.facebook),
    TWITTER(key = "twitter", inputFlags = InputType.TYPE_TEXT_VARIATION_URI, titleId = R.string.twitter),
    /**
     * Titled by the app's display name rather than by a string resource.
     */
    LINKEDIN(key = "linkedin", inputFlags = InputType.TYPE_TEXT_VARIATION_URI, staticTitle = App.LINKEDIN.displayName()),
    YOUTUBE(key = "company_youtube", inputFlags = InputType.TYPE_TEXT_VARIATION_URI, staticTitle = App.YOUTUBE.displayName()),

    JOB_TITLE(key = "occupation", inputFlags = InputType.TYPE_TEXT_FLAG_CAP_WORDS, titleId = R.string.job_title),

    ABOUT_ME(key = "bio", inputFlags = InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_FLAG_MULTI_LINE, titleId = R.string.about_me),
    SLOGAN_SHORT(key = "slogan_short", inputFlags = InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, titleId = R.string.tagline),
    SLOGAN_MEDIUM(key = "slogan_medium", inputFlags = InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, titleId = R.string.slogan),
    SLOGAN_LONG(key = "slogan_long", inputFlags = InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_FLAG_MULTI_LINE, titleId = R.string.vision);

    /**
     * Entries override this to prefill a row; edit uses it only when both the stored value and the
     * passed value are null.
     */
    open val defaultValue: String?
        get() = null

    val isGroup
        get() = key.isEmpty()

    /**
     * Built anew on each call in declaration order, so NAME gives FIRST_NAME, MIDDLE_NAME,
     * LAST_NAME, FULL_NAME; getValue and edit depend on this order.
     */
    val children
        get() = values().filterTo(arrayListOf()) { it.parent == this }

    /**
     * Falls back to an empty string when neither source is set.
     */
    val title
        get() =
            titleId?.getTextResource() ?: staticTitle.orEmpty()

    /**
     * Null while Cache.DETAILS is null; otherwise resolved through getValue.
     */
    val cachedValue
        get() =
            Cache.DETAILS?.let { getValue(it) }

    /**
     * A leaf returns the first stored value for its key. When the key is missing or its collection
     * is empty, it falls back to the first USER_ASSETS brand kit entry with the same key whose
     * BrandKitText is not empty. A group returns null when nothing could be composed.
     */
    fun getValue(userDetails: Map<String, Collection<String>>): String? {
        if (!isGroup) {
            return userDetails[key]?.firstOrNull()
                ?: BrandKitContext.USER_ASSETS.let { context ->
                    context.brandKitContents?.firstOrNull { it.key == key }?.findAsset<BrandKitText>(context)?.text?.nullIfEmpty()
                }
        }

        val value = StringBuilder()
        // A stored FULL_NAME wins, and the parts are joined only when it is empty.
        if (this == NAME) {
            value.append(FULL_NAME.getValue(userDetails) ?: "")
            if (value.isEmpty()) {
                val lastName = LAST_NAME.getValue(userDetails)
                // Reverse the name order for CJK names
                (if (lastName != null && lastName.containsCjk()) children.asReversed() else children)
                    .asSequence()
                    .filter { it != FULL_NAME }
                    .forEach { field ->
                        val fieldValue = field.getValue(userDetails)
                        // Empty parts are skipped so no double space appears, and each part is
                        // followed by a space. For example, Ana, (empty), Lee gives "Ana Lee ",
                        // and the return drops the last space.
                        if (!fieldValue.isNullOrEmpty()) {
                            value.append(field.getValue(userDetails))
                            if (value.isNotEmpty()) value.append(' ')
                        }
                    }
            }
        } else if (this == ADDRESS) {
            // The newline is added only between two non-empty lines, so an address with only one
            // of its lines has no stray break.
            value.append(ADDRESS_LINE_1.getValue(userDetails) ?: "")
            val line2 = ADDRESS_LINE_2.getValue(userDetails) ?: ""
            if (value.isNotEmpty() && line2.isNotEmpty()) value.append('\n')
            value.append(line2)
        }
        // Drops the single trailing space left by the name join and maps an empty result to null.
        return value.toString().removeSuffix(" ").takeIf { it.isNotEmpty() }
    }

    companion object

    /** Opens the edit dialog of this field (all its children for a group) over [activity]; [andDo] runs once the new value is saved. */
    @JvmName("editOver")
    fun edit(activity: FragmentActivity, oldValue: String?, andDo: () -> Unit) = activity.edit(oldValue, andDo)

    /**
     * A member extension, so the body sees both the activity, for inflating and dialogs, and the
     * entry being edited through this@BrandKitField.
     */
    fun FragmentActivity.edit(oldValue: String?, andDo: () -> Unit) {
        // Validates all rows first, then saves. Rows are matched to fields and to oldValue by
        // index, so the three lists must share one order.
        fun List<EditText>.submit(
            sl: View,
            a: Activity?,
            dialog: AlertDialog?,
            oldValue: List<String?>,
            fields: List<BrandKitField>,
            andDo: () -> Unit
        ) {
            // Holds the new value per field, or null when unchanged or invalid
            val toUpdate = arrayListOf<String?>()
            // Set when any row fails validation; saving is then skipped so every error shows at
            // once.
            var isDirty = false
            forEachIndexed { i, et ->
                et.clearError()
                val oldV = oldValue[i]
                val newV = et.trimmedText.let {
                    when {
                        it.isEmpty() && !fields[i].canBeEmpty -> {
                            et.showError(R.string.must_not_be_empty)
                            isDirty = true
                            null
                        }
                        // A row counts as changed only if its text differs and is not a blank
                        // replacing a missing value. Old null with new "" is skipped, while old
                        // "Ana" with new "" saves "" to clear the field.
                        it != oldV && (it.isNotEmpty() || !oldV.isNullOrEmpty()) -> it
                        else -> null
                    }
                }
                toUpdate += newV
            }
            // Returns before the progress view is shown, leaving the dialog open with its errors.
            if (isDirty) return

            // The progress view stays visible until the update succeeds or fails; it is hidden
            // again on a failure or when nothing changed.
            setVisibilityWithTint(View.VISIBLE, sl)

            // Keeps only changed rows as key/value pairs, e.g. just "last_name" to "Lee" when only
            // that row was edited.
            val details = arrayListOf<Pair<String, String>>().apply {
                toUpdate.forEachIndexed { i, newV ->
                    if (newV != null)
                        this += fields[i].key to newV
                }
            }
            if (details.isNotEmpty()) {
                // On success each updated key is logged, the dialog is closed and andDo runs. On
                // error only the progress view is hidden, and the dialog stays open.
                a?.updateUserDetails(*details.toTypedArray(), onSuccess = {
                    details.forEach {
                        Analytics.logEvent(it.first, true, true)
                    }
                    dialog?.dismissSafely()
                    andDo()
                }, onError = {
                    setVisibilityWithTint(View.GONE, sl)
                    true
                })
            } else {
                // Nothing changed, so the dialog closes without calling andDo.
                setVisibilityWithTint(View.GONE, sl)
                dialog?.dismissSafely()
            }
        }

        // A group edits its children with their cached values; a leaf edits only this entry with
        // the value the caller passed.
        val fields: List<BrandKitField>
        val oldValues: List<String?>
        if (isGroup) {
            fields = children
            oldValues = fields.map { it.cachedValue }
        } else {
            fields = listOf(this@BrandKitField)
            oldValues = listOf(oldValue)
        }

        val dv = inflateToDecor(R.layout.dialog_edit_field, this)
        val formView: ViewGroup = dv.findViewById(R.id.llContent)
        val sl: View = dv.findViewById(R.id.progressMain)

        val etList = arrayListOf<EditText>()

        // All rows are inflated first, in field order, so child i of formView is the row for
        // fields[i] in the next loop.
        fields.forEach { _ ->
            formView.inflateInto(R.layout.item_field, true)
        }

        fields.forEachIndexed { i, field ->
            val autoFill = if (field.parent != null) BrandKitField.values().find { it.autoFilledBy?.contains(field) == true && it in fields } else null
            val til = formView[i] as TextInputLayout
            val et = til.editText!!

            brandKit.fieldList.button.set(et, field.key)

            // Fall back to plain text when no input class is set
            et.inputType = field.inputFlags.let { if ((it and 7) <= 0) it or InputType.TYPE_CLASS_TEXT else it }

            // setAutofillHints exists only from API 26.
            if (Build.VERSION.SDK_INT >= 26)
                field.autoFillHint?.let { et.setAutofillHints(it) }

            // Only the last row shows Done, and its IME action submits the dialog.
            if (i == fields.lastIndex)
                et.imeOptions = EditorInfo.IME_ACTION_DONE

            til.hint = field.title

            var vForEt = oldValues[i]

            // For a group, the passed oldValue decides for every row whether defaults may be
            // shown.
            if (vForEt == null && oldValue == null)
                vForEt = field.defaultValue

            // Set before any text listener is added, so this initial fill does not trigger
            // auto-filling.
            et.setText(vForEt)

            // Tag states: true means empty and auto-fillable; null means the user typed a value,
            // so parts no longer overwrite it; false means it is being filled from its parts.
            if (field.autoFilledBy != null) {
                // A true tag marks an empty field that may be filled from its parts
                if (et.trimmedText.isEmpty())
                    et.tag = true

                et.addAfterTextListener { s, _, _, _ ->
                    if (et.tag != false)
                        // Clearing the field by hand makes it auto-fillable again.
                        et.tag = if (!s.isNullOrEmpty()) null else true
                }
            }

            // Runs on each edit of a part. By then etList holds every row, because edits happen
            // only after the dialog is shown.
            autoFill?.let { autoFillField ->
                et.addAfterTextListener { s, _, _, _ ->
                    val parentEt = etList[fields.indexOf(autoFillField)]
                    if (parentEt.tag == true) {
                        parentEt.tag = false // Keeps the parent's own listener from changing the tag while it is filled
                        // The order follows only the text just typed: a CJK part reverses
                        // FULL_NAME to last, middle, first.
                        val ordered = if (autoFillField == FULL_NAME && s.toString().containsCjk())
                            autoFillField.autoFilledBy!!.asReversed()
                        else
                            autoFillField.autoFilledBy!!
                        // Uses s for the edited row because it holds the new text. Empty parts
                        // leave double spaces, which are collapsed: "Ana", "", "Lee" becomes "Ana
                        // Lee", then "Ana Lee".
                        parentEt.setText(ordered.joinToString(" ") { part ->
                            val partEt = etList[fields.indexOf(part)]
                            if (partEt == et) s ?: "" else partEt.trimmedText
                        }.replace(Regex("  +"), " ").trimEnd())
                        // Re-arms the parent so later part edits keep updating it.
                        parentEt.tag = true
                    }
                }
            }
            // Added only after its listeners are set, keeping each etList index equal to its
            // fields index.
            etList += et
        }

        // The empty button handlers are replaced after show, so neither button's default click
        // closes the dialog on its own.
        val d = alertCompat {
            customView = dv
            positiveButton(android.R.string.ok) {}
            negativeButton(android.R.string.cancel) {}
        }.showAlertCompat()

        // Pressing Done on the last row submits exactly like OK.
        etList.last().setOnImeAction {
            etList.submit(sl, this, d, oldValues, fields, andDo)
        }

        // Replaces the button's default dismissing handler, so OK closes the dialog only through
        // submit and the dialog stays open on validation errors.
        d?.getButton(DialogInterface.BUTTON_POSITIVE)?.setOnClickListener {
            etList.submit(sl, this, d, oldValues, fields, andDo)
        }
    }
}
