/*
 * Shows a form for naming a workspace and choosing its address, then creates it through the
 * repository. Typing a name rewrites the address field. Each address edit disables submit, cancels
 * the pending availability check and, after a 500 ms pause, asks the repository whether a company
 * with that address exists. Submitting creates the company, refreshes the active company and the
 * company list in parallel, then sets the activity result to OK and shows a dialog. Field text
 * survives recreation through the saved-state bundle.
 */
package com.dorderio.app.fragments

import android.app.Activity
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.DialogScreen
import com.dorderio.app.Screen
import com.dorderio.app.network.Repository
import com.dorderio.app.network.model.ApiCallResult
import com.dorderio.app.utilities.AppInfo
import com.dorderio.app.utilities.StandardFormatCategory
import com.dorderio.app.utilities.Support
import com.dorderio.app.utilities.getActiveCompany
import com.dorderio.app.utilities.getActiveCompanyId
import com.dorderio.app.utilities.showFeedbackForm
import com.dorderio.app.utilities.showSuggestContactDialog
import com.dorderio.app.utilities.userNeedsToGoOnline
import com.dorderio.core.base.getTextResource
import com.dorderio.core.util.addAfterTextListener
import com.dorderio.core.util.addTextWatcher
import com.dorderio.core.util.findTextInputLayout
import com.dorderio.core.util.getTrimmedText
import com.dorderio.core.util.ioDispatcher
import com.dorderio.core.util.nullIfEmpty
import com.dorderio.core.util.setError
import com.dorderio.core.util.setFocusableState
import com.dorderio.core.util.setValid
import com.dorderio.core.util.toLowerCaseUS
import com.dorderio.core.util.toolbarActivity
import com.dorderio.presentations.R
import kotlinx.coroutines.Job
import com.dorderio.core.fragment.ScreenFragment
import kotlinx.coroutines.delay
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

class UpdateWorkspace : ScreenFragment() {

    private var submitButton: View? = null
    private var workspaceNameField: EditText? = null
    private var workspaceUrlField: EditText? = null
    /**
     * Read once, on first access, and only used to prefill the address field.
     */
    private val company by lazy { getActiveCompany() }
    /**
     * Holds the single pending availability check. It is cancelled on every address edit, so only
     * the check for the latest text can change the button.
     */
    private var companyCheckJob: Job? = null

    /**
     * Must be assigned before the first availability check or submit runs; otherwise reading it
     * throws.
     */
    lateinit var repository: Repository

    override val screen = Screen.UPDATE_WORKSPACE
    override fun getLayoutRes(): Int = R.layout.fragment_update_workspace

    override fun onCreateView(savedInstanceState: Bundle?) {
        submitButton = view?.findViewById(R.id.bSubmit)
        workspaceNameField = view?.findViewById(R.id.etWorkspaceName)
        workspaceUrlField = view?.findViewById(R.id.etWorkspaceUrl)

        submitButton?.setOnClickListener {
            // A blank name or address silently ignores the click; no error is shown.
            val name = workspaceNameField?.getTrimmedText()?.nullIfEmpty() ?: return@setOnClickListener
            val domain = workspaceUrlField?.getTrimmedText()?.nullIfEmpty() ?: return@setOnClickListener
            createWorkspace(name, domain)
        }

        workspaceNameField?.addTextWatcher(onTextChanged = {
            if (it.isNotEmpty()) workspaceNameField?.setValid()

            // Derive the workspace address from the name: lower case, dashes for spaces, letters, digits and dashes only
            workspaceUrlField?.run {
                setFocusableState(false)
                // For example, "My Shop 2!" becomes "my-shop-2". This setText also fires the
                // address listener, so an availability check runs for the derived address.
                setText(it.toString().toLowerCaseUS().replace(" ", "-").filter { c -> c.isLetterOrDigit() || c == '-' })
                setFocusableState(true)
            }
        })

        workspaceUrlField?.run {
            // The prefill runs before the listener below is attached, so it starts no availability
            // check.
            setText(company?.domain.orEmpty())
            filters = arrayOf(StandardFormatCategory())
            findTextInputLayout()?.setSuffixText(AppInfo.domain)
            addAfterTextListener { s, _, _, _ ->
                showDomainError(false)
                submitButton?.isEnabled = false
                companyCheckJob?.cancel()
                // Text shorter than three characters, such as "ab", leaves submit disabled and
                // starts no check.
                if ((s ?: "").trim().length < 3) return@addAfterTextListener

                workspaceUrlField?.getTrimmedText()?.nullIfEmpty()?.let {
                    // Check availability of the address without the suffix
                    val domain = it.substringBefore(AppInfo.domain, it).nullIfEmpty() ?: return@let
                    // An all-digit address such as "123" is never checked, so submit stays
                    // disabled for it.
                    if (TextUtils.isDigitsOnly(domain)) return@let

                    companyCheckJob = lifecycleScope.launch {
                        // Debounce: an edit within 500 ms cancels this job before the request is
                        // sent.
                        delay(500)
                        val result = repository.checkCompanyExists(domain)
                        // Success means the address already exists, so it is treated as taken.
                        // Only a Failure result enables submit; any other result leaves it
                        // disabled.
                        if (result is ApiCallResult.Success) {
                            submitButton?.isEnabled = false
                            showDomainError(true)
                        }
                        if (result is ApiCallResult.Failure) {
                            submitButton?.isEnabled = true
                            showDomainError(false)
                        }
                    }
                }
            }
        }

        if (savedInstanceState != null) {
            // Restoring the name fires the name watcher, which overwrites the address. The saved
            // address is set afterwards, so it wins.
            val workspaceNameRestoredState = savedInstanceState.getString(COMPANY_NAME)
            workspaceNameField?.setText(workspaceNameRestoredState.orEmpty())
            val workspaceDomainRestoredState = savedInstanceState.getString(COMPANY_DOMAIN)
            workspaceUrlField?.setText(workspaceDomainRestoredState.orEmpty())
        }
    }

    private fun showDomainError(show: Boolean) {
        if (show) workspaceUrlField?.setError(getTextResource(R.string.this_domain_is_taken_or_reserved), false)
        else workspaceUrlField?.setValid()
    }

    private fun setLoading(loading: Boolean) {
        setProgressVisibility(if (loading) View.VISIBLE else View.GONE)
        submitButton?.isEnabled = !loading
    }

    private fun createWorkspace(name: String, domain: String) {
        lifecycleScope.launch {
            setLoading(true)

            val result = repository.createCompany(getActiveCompanyId(), name, domain)
            if (result is ApiCallResult.Success) {
                // Both fetches run concurrently as children of this coroutine, and joinAll waits
                // for both before loading ends.
                listOf(
                    launch(ioDispatcher) { repository.fetchCompany() },
                    launch(ioDispatcher) { repository.fetchCompanies(false) }
                ).joinAll()
                setLoading(false)
                activity?.setResult(Activity.RESULT_OK)
                toolbarActivity?.showDialog(DialogScreen.BUSINESS_UNLOCKED)
            } else if (result is ApiCallResult.Failure) {
                val status = result.status
                val errorMessage = result.error
                // The contact dialog is keyed by HTTP status, for example "update_workspace_500",
                // and the feedback form receives the status and error text.
                if (!activity.userNeedsToGoOnline()) {
                    activity?.showSuggestContactDialog(
                        "update_workspace_$status",
                        onContactClick = {
                            activity?.let { hostActivity ->
                                showFeedbackForm(hostActivity, Support.PURCHASE) {
                                    it.put("reason", "update_workspace")
                                    it.put("http_status", status)
                                    it.put("http_result", errorMessage)
                                }
                            }
                        }
                    )
                }
                setLoading(false)
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Trimmed values are stored, so surrounding spaces are lost on restore.
        outState.putString(COMPANY_NAME, workspaceNameField?.getTrimmedText())
        outState.putString(COMPANY_DOMAIN, workspaceUrlField?.getTrimmedText())
    }

    /** This screen is a form. */
    fun isFormScreen() = true

    /**
     * Releases the view references so the fragment does not hold views after they are destroyed.
     */
    override fun onDestroyView() {
        submitButton = null
        workspaceNameField = null
        workspaceUrlField = null
        super.onDestroyView()
    }

    companion object {
        const val COMPANY_NAME = "COMPANY_NAME"
        const val COMPANY_DOMAIN = "COMPANY_DOMAIN"
        const val DEFAULT_FLAGS = 0
    }
}
