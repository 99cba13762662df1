/*
 * Asks for one PDF user type from a toggle group, with a free-text field used when the other
 * button is chosen, then saves it and moves on to the tools screen. The stored form is the button
 * tag, plus a space and the typed text when other is picked, and onCreateView parses that same
 * form back out of the cached details. SetupStateHelper's pending flag follows whether a button is
 * checked, and submit does nothing unless it is set.
 */
package com.dorderio.app.fragments.tour

import android.os.Bundle
import android.view.View
import com.dorderio.app.Screen
import com.dorderio.presentations.R.id as ViewIds
import com.dorderio.app.model.Cache
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.updateUserDetails
import com.dorderio.app.widget.MaterialButtonToggleGroupWithoutCorners
import com.dorderio.core.util.getTrimmedText
import com.dorderio.core.util.hideKeyboard
import com.dorderio.core.util.log
import com.dorderio.core.util.setOnImeAction
import com.dorderio.core.util.showError
import com.dorderio.core.util.stackTraceString
import com.dorderio.core.util.toUpperCaseUS
import com.dorderio.core.view.Button
import com.dorderio.core.view.TextInputEditText
import com.dorderio.presentations.R
import java.util.concurrent.CancellationException

class SetupScreenPdfUserType : AccountSetupScreen() {
    override fun getLayoutRes() = R.layout.fragment_setup_pdf_user_type

    override val screen = Screen.SETUP_PDF_USER_TYPE

    val viewCache = mutableMapOf<Int, View?>()

    override fun clearViewCache() = viewCache.clear()

    /** Finds a view in this fragment's layout, remembering it for later lookups. */
    fun findCachedViewById(id: Int): View? =
        viewCache[id] ?: view?.findViewById<View>(id)?.also { viewCache[id] = it }

    override fun onCreateView(savedInstanceState: Bundle?) {
        (findCachedViewById(ViewIds.rgUserType) as MaterialButtonToggleGroupWithoutCorners).run {
            // Pending while a button is checked; checkedButtonId is -1 when none is.
            addOnButtonCheckedListener { _, _, _ ->
                SetupStateHelper.setPending(this@SetupScreenPdfUserType, checkedButtonId != -1)
            }

            SetupStateHelper.setPending(this@SetupScreenPdfUserType, checkedButtonIds.isNotEmpty())

            (findCachedViewById(ViewIds.etOther) as TextInputEditText?)?.setOnImeAction {
                submit()
            }

            // Only the first saved value is restored. It is matched as stored against button tags.
            val saved = (Cache.details?.get("pdf_general_use") as Collection<String>?)?.firstOrNull()

            if (saved != null) {
                // Null if some button has the saved value as its tag and was checked; otherwise
                // the error thrown because findViewWithTag returned null.
                val error = try {
                    check(findViewWithTag<View>(saved).id)
                    null
                } catch (t: Throwable) {
                    if (t is CancellationException) throw t
                    log(2, stackTraceString(t))
                    t
                }

                // The saved value is not one of the buttons, so it may be free text entered for "other"
                if (error != null) {
                    val rbOther = (findCachedViewById(ViewIds.rbOther) as Button).tag.toString()

                    // Example: with rbOther tagged X, a saved "X Y" loses X and then one space,
                    // leaving Y for the text field.
                    if (saved.startsWith(rbOther)) {
                        (findCachedViewById(ViewIds.etOther) as TextInputEditText?)?.setText(saved.removePrefix(rbOther).removePrefix(" "))
                        (findCachedViewById(ViewIds.rbOther) as Button?)?.isChecked = true
                    }
                }
            }
        }
    }

    override fun submit() {
        if (SetupStateHelper.isPending(this)) {
            val rgUserType = findCachedViewById(ViewIds.rgUserType) as MaterialButtonToggleGroupWithoutCorners? ?: return
            val userType = rgUserType.findViewById<View>(rgUserType.checkedButtonId).tag.toString()
            val isOther = userType == (findCachedViewById(ViewIds.rbOther) as Button).tag
            // The text is read only for other; any other choice gives an empty string.
            val other = isOther.takeIf { it }
                ?.let { (findCachedViewById(ViewIds.etOther) as TextInputEditText?)?.getTrimmedText() }.orEmpty()

            (findCachedViewById(ViewIds.etOther) as TextInputEditText?)?.hideKeyboard()

            // Empty other text stops here with a field error, before the progress indicator is
            // shown, so nothing needs hiding.
            if (isOther && other.isEmpty()) {
                (findCachedViewById(ViewIds.etOther) as TextInputEditText?)?.showError(R.string.must_not_be_empty)
                return
            }

            setMainProgressVisibility(View.VISIBLE)

            // The tag alone, or tag, space and text for other: tag X with text Y gives "X Y", the
            // form onCreateView splits apart again.
            val detailsToAdd = listOf("pdf_general_use" to "$userType${(" $other").takeIf { isOther } ?: ""}").toTypedArray()
            (activity ?: return).updateUserDetails(
                *detailsToAdd,
                onError = {
                    setMainProgressVisibility(View.GONE)
                    true
                }
            ) {
                // Runs only after a successful update: the type tag is reported, the other text
                // separately, then the tools screen is shown.
                Analytics.report("pdf_general_use", "value", userType)

                if (isOther)
                    Analytics.report("pdf_general_use_other", "value", other)

                show(Screen.SETUP_PDF_TOOLS, false)
            }
        }
    }
}
