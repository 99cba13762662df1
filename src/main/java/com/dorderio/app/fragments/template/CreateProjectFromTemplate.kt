/*
 * Handles the server's reply to a request that creates a project from a template. A 201 reply with
 * a body lowers the stored credit for paid premium templates, caches the returned design JSON,
 * registers the project and passes it to the caller's action. Any other reply is handled only
 * while the fragment's lifecycleScope is active. A when block then sorts 402 payment refusals by
 * premium flag, earlier subscription and current credit, and other failures by network state. Each
 * case leads to an account refresh, a template refresh, a report, a dialog, or a retry that calls
 * createProjectFromTemplate again.
 */
package com.dorderio.app.fragments.template

import androidx.lifecycle.lifecycleScope
import com.dorderio.app.ServerConfig
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Project
import com.dorderio.app.model.TemplateListEntry
import com.dorderio.app.model.addProject
import com.dorderio.app.model.putCachedResult
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.network.errorReason
import com.dorderio.app.utilities.refreshUserAccount
import com.dorderio.app.utilities.fetchCredit
import com.dorderio.app.utilities.getActiveCompanyIdString
import com.dorderio.app.utilities.goToPremium
import com.dorderio.app.utilities.hasPaidAccess
import com.dorderio.app.utilities.showContactErrorDialog
import com.dorderio.app.utilities.showGenericError
import com.dorderio.app.utilities.showSuggestContactDialog
import com.dorderio.app.utilities.toProject
import com.dorderio.app.utilities.userNeedsToGoOnline
import com.dorderio.core.base.getTextResource
import com.dorderio.core.base.preferences
import com.dorderio.core.base.setPreference
import com.dorderio.core.util.alertCompatCustomForFragment
import com.dorderio.core.util.isUsable
import com.dorderio.core.util.logException
import com.dorderio.core.util.reportException
import com.dorderio.core.util.showCompat
import com.dorderio.core.util.showFragmentToast
import com.dorderio.core.util.showFragmentToastRes
import com.dorderio.core.util.toJson
import com.dorderio.core.util.toolbarActivity
import com.dorderio.presentations.R
import kotlinx.coroutines.isActive
import org.json.JSONObject
import kotlin.math.max
import com.dorderio.app.model.Event

internal suspend fun TemplateActions.createProjectFromTemplateResult(
        premium: Boolean,
        usingCredit: Int,
        templateId: Long?,
        position: Int,
        folderId: Long,
        action: (Project?, String, Long) -> Unit,
        wasSubscribed: Boolean,
        item: TemplateListEntry,
        joParams: JSONObject,
        formatId: Long,
        ar: ApiResponse<JSONObject>
    ) {
        // Success needs both status 201 and a non-null body; a 201 without a body falls to the
        // error handling below.
        if (ar.code == 201 && ar.body != null) {
            // Credit bookkeeping runs only for premium templates that cost at least one credit and
            // have a known id.
            if (premium && usingCredit > 0 && templateId != null) {
                Cache.cachedProjectIds += templateId

                if (position > -1)
                    setPage(position)

                // The stored credit is lowered by usingCredit and clamped at zero, so 3 stored
                // minus 5 used saves 0 rather than -2.
                setPreference(preferences(null), "prefsKeyCredit", max(0, preferences(null).getInt("prefsKeyCredit", 0) - usingCredit))
                // Other listeners learn of the new credit through this event, posted with no delay
                // right after the preference is written.
                Event("cmdNotifyCreditChanged").postDelayed(0L)
            }

            ar.body.run {
                // org.json's getString throws if encoded_id is absent, so a 201 body must carry
                // it.
                val idProject = getString("encoded_id")
                // toProject may return null; then nothing is cached or added, but action below is
                // still called with a null project and the id.
                val project = toProject(this, 7, 2)


                project?.markCreatedWithoutOpening()

                if (project != null) {
                    // The response body is stored under the URL of this design within the active
                    // company.
                    putCachedResult(
                        ServerConfig.serverPath + "brand/companies/${getActiveCompanyIdString()}/designs/$idProject",
                        this
                    )

                    addProject(fragment.activity, project, folderId, true, 4)
                }

                // Hand over the new project only while the screen is still in front
                if (isUsable(fragment) && toolbarActivity(fragment)?.isResumed == true)
                    action(project, idProject, folderId)

                // The progress indicator is hidden even when the action was skipped because the
                // screen was not resumed.
                fragment.setProgressVisibility(8)
            }
        } else if (fragment.lifecycleScope.isActive) {
            // Branches are tried top to bottom, so each 402 case below applies only when the ones
            // above it did not match.
            when {
                // A premium template refused although the user was subscribed: the account is
                // refreshed before deciding what went wrong.
                templateId != null && ar.code == 402 && wasSubscribed && premium ->
                    fragment.activity?.refreshUserAccount(callback = {
                        fragment.setProgressVisibility(8)

                        if (it) {
                            // Access is still paid after the refresh, so the refusal is reported
                            // and the user is asked to make contact.
                            if (hasPaidAccess) {
                                reportException(Exception("Create project ${ar.code} ${errorReason(ar.body.toString())} while subscribed for template ${item.toJson()}"))
                                fragment.activity?.showContactErrorDialog(
                                    "create_project_${ar.code}_despite_subscription",
                                    message = R.string.failed_to_create_project_from_template_please_contact_s
                                )
                            } else {
                                // The subscription has lapsed, so the user is told and sent to the
                                // premium screen.
                                showFragmentToastRes(fragment, R.string.you_have_no_active_subscriptions)

                                fragment.activity?.goToPremium("Pick premium template")
                            }
                        } else {
                            // The account refresh itself failed.
                            showGenericError(fragment)
                        }
                    })
                // A premium template refused for a user who was not subscribed: the current credit
                // is fetched to find the cause.
                templateId != null && ar.code == 402 && premium ->
                    fragment.activity?.fetchCredit {
                        fragment.setProgressVisibility(8)

                        when {
                            // A null credit means the fetch failed.
                            it == null -> showGenericError(fragment)
                            // The user has fewer credits than the template costs, e.g. 2 against a
                            // cost of 3.
                            it < usingCredit -> {
                                reportException(Exception("Create project ${ar.code} ${errorReason(ar.body.toString())}, not enough credits"))
                                showFragmentToast(fragment, "${getTextResource(R.string.terrible_failure)}\n${getTextResource(R.string.please_try_again_soon)}")
                            }
                            // Enough credit, yet the default or fallback template was refused;
                            // this is reported for contact.
                            templateId == defaultTemplateId || templateId == fallbackTemplateId -> {
                                reportException(Exception("Create project ${ar.code} ${errorReason(ar.body.toString())} with $it credits for template ${item.toJson()}"))
                                fragment.activity?.showContactErrorDialog(
                                    "create_project_${ar.code}_despite_enough_credits",
                                    message = R.string.failed_to_create_project_from_template_please_contact_s
                                )
                            }
                            else -> {
                                // Otherwise the template is marked premium and the list reloaded
                                // so it shows its new state.
                                markTemplatePremium(templateId)
                                this.onRefresh()
                            }
                        }
                    }
                // A refusal for a template not flagged premium, other than the default or fallback
                // one, is taken to mean the template has become premium.
                templateId != null && ar.code == 402 && templateId != defaultTemplateId && templateId != fallbackTemplateId -> {
                    fragment.setProgressVisibility(8)

                    reportException(Exception("Create project ${ar.code} ${errorReason(ar.body.toString())}"))
                    markTemplatePremium(templateId)
                    onRefresh()
                }
                // Only the default or fallback template can reach this branch.
                templateId != null && ar.code == 402 -> {
                    // The server asks for payment for a template that should be free
                    fragment.setProgressVisibility(8)

                    reportException(Exception("Create project ${ar.code} ${errorReason(ar.body.toString())} for free template ${item.toJson()}"))
                    fragment.activity?.showContactErrorDialog(
                        "create_project_${ar.code}_for_free_template",
                        message = R.string.failed_to_create_project_from_template_please_contact_s
                    )
                }
                // Reached for non-402 codes or a null templateId, and only when
                // userNeedsToGoOnline is false; otherwise no branch matches and nothing is shown.
                !userNeedsToGoOnline(fragment.activity) -> run {
                    val reason = "create_project_${ar.code}"
                    // Network errors are logged at a different level from other failures.
                    logException(
                            if (ar.isNetworkError) 5 else 6,
                            Exception("Could not create project with template $joParams: ${ar.code} - ${errorReason(ar.body.toString())}")
                    )

                    // When suggestContactOnNetworkError holds, a contact suggestion replaces the
                    // retry dialog.
                    if (ar.isNetworkError && suggestContactOnNetworkError()) {
                        fragment.setProgressVisibility(8)
                        fragment.activity?.showSuggestContactDialog(reason, message = R.string.please_check_your_connection)
                    } else if (ar.isNetworkError) {
                        alertCompatCustomForFragment(
                            fragment,
                            message = R.string.please_check_your_internet_connection_and_try_again,
                            init = {
                                positiveButton(R.string.retry) {
                                    // Retry repeats the request with the same template, format,
                                    // premium, credit and parameters, passing the reason code
                                    // along.
                                    createProjectFromTemplate(
                                        reason,
                                        position,
                                        item,
                                        templateId,
                                        formatId,
                                        premium,
                                        usingCredit,
                                        joParams,
                                        action
                                    )
                                }
                                negativeButton(android.R.string.cancel) {}

                                fragment.setProgressVisibility(8)
                            }
                        ).showCompat()
                    } else {
                        // Non-network failures go straight to the contact dialog with the
                        // status-based reason.
                        fragment.setProgressVisibility(8)

                        fragment.activity?.showContactErrorDialog(
                            reason,
                            message = R.string.failed_to_create_project_from_template_please_contact_s
                        )
                    }
                }
            }
        }
    }
