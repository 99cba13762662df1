/*
 * Builds the callback run when an editor save fails, given a JSON object, a JSON array or a string
 * describing the error. It first resets the save flags and stores the current version. Then, on
 * the main scope, it compares a fresh network status string with the status cached in currentText
 * to choose between saving again, signing in again, or showing a blocking error dialog. A payload
 * that carries both an origin and elements takes a separate branch. That branch records the JSON
 * error and then logs it, saves in the background or runs the pending save action.
 */
package com.dorderio.app.activity.main

import androidx.lifecycle.lifecycleScope
import com.dorderio.app.model.ExportFlow
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.NetworkErrors
import com.dorderio.app.utilities.LogOutFlow
import com.dorderio.app.utilities.getUserPreferences
import com.dorderio.app.utilities.logOut
import com.dorderio.app.utilities.pingServers
import com.dorderio.app.utilities.resetEditorData
import com.dorderio.app.utilities.showSuggestContactDialog
import com.dorderio.app.utilities.test.editor
import com.dorderio.core.base.getTextResource
import com.dorderio.core.base.readInt
import com.dorderio.core.util.alertCompatMessage
import com.dorderio.core.util.defaultDispatcher
import com.dorderio.core.util.getNetworkStatus
import com.dorderio.core.util.isVpnNetworkConnection
import com.dorderio.core.util.isWifiNetworkConnection
import com.dorderio.core.util.launchOnMain
import com.dorderio.core.util.logDebug
import com.dorderio.core.util.logException
import com.dorderio.core.util.logInfo
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.optStringNull
import com.dorderio.core.util.showWithButtonDescriptions
import com.dorderio.presentations.R
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

private fun DesignEditorActivity.saveListener(): (JSONObject?, JSONArray?, String?) -> Unit = { joParams, jaParams, string ->
    val autoSave = !isSaveSilent
    isSavedFlag = false
    skipNextSave = false
    isSaveSilent = false
    deferredEvent = null
    storeCurrentVersion()

    lifecycleScope.launchOnMain {
        FirestarterK.closeIdleConnectionsSuspending()
        // The error text comes from the object's error field first, then the whole array as text,
        // then the plain string. It is null if all three are missing.
        val message = joParams?.optStringNull("error")
            ?: jaParams?.toString()
            ?: string
        val networkStatus = getNetworkStatus(applicationContext)
        // Both flags depend on exact markers inside the status string, so changing its wording
        // changes every branch below.
        val declaredOnline = networkStatus.contains("(online)")
        val declaredSlow = networkStatus.contains("(SLOW!)")

        logDebug("NETWORK STATUS: $networkStatus")

        // This branch takes a null object, an object without origin, or an object without an
        // elements key.
        if (joParams?.optStringNull("origin") == null || !joParams.has("elements")) {
            // The value is in whole seconds. For example, 50 000 ms since the last user error
            // gives 50, which passes the 45-second gate below.
            val elapsedSinceLastNetworkError = ((System.currentTimeMillis() - NetworkErrors.lastUserError) / 1000)

            // Sign-in is retried only for an unknown-username message, and at most once per
            // 45-second window. If it fails, editor data is reset and the user is logged out
            // silently.
            if (elapsedSinceLastNetworkError >= 45 && message?.contains("Username could not be found") == true) {
                val (ok, company) = silentSignInWithStoredCredentialsSuspending("EDITOR page: save")

                if (ok) {
                    save("after silent sign in due to editor.page.saving.error $message", autoSave)
                } else {
                    resetEditorData(this@saveListener)
                    destroyEditor()
                    logOut(LogOutFlow.SILENT, company = company)
                }

                return@launchOnMain
            } else if (declaredOnline && !declaredSlow && networkStatus != currentText) {
                save("after connection related editor.page.saving.error", autoSave)
                return@launchOnMain
            } else if (currentHistoryVersion < 0) {
                showSuggestContactDialog("saving_issue", getTextResource(R.string.terrible_failure), saveIssueCancelAction(), saveIssueRetryAction(message))
                return@launchOnMain
            }

            // connectionFailure means both the fresh and the cached status say online, so being
            // offline does not explain the failure. connectionSlow is true if either status
            // carries the slow marker.
            val connectionFailure = declaredOnline && currentText.contains("(online)")
            val connectionSlow = declaredSlow || currentText.contains("(SLOW!)")
            // True when the latest version of the current page was already stored on the device
            val informDesignStoredLocally = withContext(defaultDispatcher) {
                // Pages are counted from 1, so page 1 reads index 0. A stored version of 7 against
                // a current version of 7 counts as stored. A missing project or page gives false.
                isHistoryLoading && (project?.pages?.getOrNull(currentPage - 1)?.let {
                    getUserPreferences().readInt("prefsKeyLatestVersionStoredForId_${it.id}") >= currentHistoryVersion
                } ?: false)
            }

            pingServers()
            // This is set to true here and reset to false only in the dismiss listener below.
            onBackPressedHandled(true)

            val title = getTextResource(
                if (connectionFailure && !connectionSlow) R.string.we_are_having_trouble_saving_your_project
                else R.string.you_have_lost_your_internet_connection
            )

            val msg = if (informDesignStoredLocally) {
                getTextResource(R.string.but_your_design_was_successfully_stored_locally_on_your_device_etc)
            } else {
                buildString {
                    appendLine(getTextResource(R.string.do_not_close_the_app_etc))

                    append(
                        when {
                            // Offline devices get no extra hint. Otherwise the first match wins:
                            // slow link, then no Wi‑Fi, then VPN, then a general Wi‑Fi check.
                            !connectionFailure -> ""
                            connectionSlow -> "${getTextResource(R.string.we_strongly_advice_against_using_edge_or_gprs)} ${getTextResource(R.string.please_connect_to_a_wifi_network_etc)}"
                            !isWifiNetworkConnection() -> getTextResource(R.string.please_connect_to_a_wifi_network_etc)
                            isVpnNetworkConnection() -> getTextResource(R.string.please_try_turning_off_any_vpns_or_proxies)
                            else -> getTextResource(R.string.please_confirm_your_wifi_is_working_etc)
                        }
                    )

                    appendLine()
                    append(getTextResource(R.string.finally_return_here_and_tap_save_to_prevent_losing_all_your_work))
                }
            }

            alertCompatMessage(
                message = msg,
                title = title,
                builder = editorSaveErrorCallback(
                    hasVersion = informDesignStoredLocally,
                    connectionIssues = connectionFailure,
                    connectionSlow = connectionSlow,
                    networkStatus = networkStatus,
                    notifyListener = message
                )
            ).showWithButtonDescriptions(
                editor.button.save.key,
                editor.button.exit.key,
                editor.button.help.key
            )?.apply {
                currentDialog = this
                setCanceledOnTouchOutside(false)
                // Outside touches and cancelling cannot close the dialog, so closing goes through
                // its buttons and the dismiss listener that clears currentDialog.
                setCancelable(false)
                setOnDismissListener {
                    currentDialog = null
                    onBackPressedHandled(false)
                }
            }

            if (!isInForeground)
                saveInBackground(title, msg, storedLocally = informDesignStoredLocally)
        } else {
            // An element payload with no pending updates is unexpected, so it is logged as an
            // exception and handled once the editor is ready.
            if (pendingElementUpdates.isEmpty()) {
                logException(Exception("INVALID SAVING ERROR $joParams"))
                doWhenEditorReady(invalidSavingErrorAction(autoSave, joParams))
                return@launchOnMain
            }

            withContext(defaultDispatcher) {
                saveErrorWithJson(joParams)
            }

            // actionOnSave is matched to ExportFlow by enum name. An unknown name is logged and
            // gives null, while cancellation is rethrown so the coroutine still stops.
            val exportFlow = actionOnSave?.let {
                try {
                    ExportFlow.valueOf(it.name)
                } catch (e: CancellationException) {
                    throw e
                } catch (t: Throwable) {
                    logThrowable(3, t)
                    null
                }
            }

            onBackPressedHandled(true)

            if (!isInForeground) {
                saveInBackground(
                    getTextResource(R.string.shopping_cart),
                    getTextResource(R.string.unable_to_autosave_your_project_with_items_in_your_shopping_cart)
                )
            } else if (autoSave) {
                logInfo("Editor autosave blocked by shopping cart widget")
            } else {
                handleActionOnSave(exportFlow)
            }
        }
    }
}
