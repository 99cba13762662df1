/*
 * Helpers for an activity or fragment, centred on turning file-related events into snackbars,
 * toasts and follow-up screens. The main handler routes each event first by command, then by its
 * flag, then by whether its payload is a conversion status. It chooses the snackbar colour,
 * duration, button label and tap action from the command's suffix and the status's action. Smaller
 * helpers cover picking a font file, leaving the default event bus, converting colours to BGR
 * order, and resending a validation email. The last helper unpacks locale-specific business
 * categories from a bundled archive.
 */
package com.dorderio.app.utilities

import android.content.Context
import android.graphics.Color
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.DialogScreen
import com.dorderio.app.model.InAppNotification
import com.dorderio.app.model.ConversionStatus
import com.dorderio.app.model.Event
import com.dorderio.app.model.FileAction
import com.dorderio.app.network.FirestarterK
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.getColorRes
import com.dorderio.core.base.getTextResource
import com.dorderio.core.util.createGetContentIntent
import com.dorderio.core.util.defaultDispatcher
import com.dorderio.core.util.fromJsonOrNull
import com.dorderio.core.util.getLanguageCode
import com.dorderio.core.util.setTitle
import com.dorderio.core.util.showFragmentToastRes
import com.dorderio.core.util.showToastRes
import com.dorderio.core.util.toJson
import com.dorderio.presentations.R
import com.google.android.material.snackbar.BaseTransientBottomBar
import de.greenrobot.event.EventBus
import com.dorderio.core.util.withArgs
import java.io.File
import java.io.IOException
import java.util.zip.ZipInputStream
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient


fun ToolbarActivity.handleFileEvent(event: Event) {
    when {
        // This branch is tested first, so a YouTube publish runs even when the event's flag is
        // false; the media is required to be non-null here.
        event.command == "cmdPublishToYouTube" -> {
            lifecycleScope.launch {
                publishToYouTube(event.media!!)
            }
        }

        // A false flag silences every other event, so nothing below runs for it.
        event.flag == false -> {}
        event.payload is ConversionStatus -> {
            val status = event.payload as ConversionStatus
            // The colour follows the command's suffix: "...Progress" gives gray, "...Fail" gives
            // the error colour, and anything else, such as "...Success", gives green.
            val progressMessage = event.command.endsWith("Progress", ignoreCase = false)
            val errorMessage = event.command.endsWith("Fail", ignoreCase = false)
            val bg = getColorRes(
                if (progressMessage) R.color.gray_themed
                else if (errorMessage) R.color.error else R.color.green,
                this
            )

            // Used as the non-error duration, while failures stay until dismissed with
            // LENGTH_INDEFINITE.
            val duration = 10000

            when (event.command) {
                in listOf("cmdPdfImportFail", "cmdPdfImportProgress", "cmdPdfImportSuccess") -> {
                    // The button reads "go" only when the status carries an action other than
                    // CANCEL; the tap target is the same either way.
                    showSnackbarText(
                        status.message, if (errorMessage) BaseTransientBottomBar.LENGTH_INDEFINITE else duration, bg,
                        if (status.action != null && status.action != FileAction.CANCEL) getTextResource(R.string.go_action) else getTextResource(android.R.string.ok)
                    ) {
                        RedirectTarget.PDF.go(this)
                    }
                }
                in listOf("cmdPdfConvertProgress", "cmdPdfConvertSuccess", "cmdPdfConvertFail") -> {
                    showSnackbarText(
                        status.message, if (errorMessage) BaseTransientBottomBar.LENGTH_INDEFINITE else duration, bg,
                        if (status.action != null && status.action != FileAction.CANCEL) getTextResource(R.string.go_action) else getTextResource(android.R.string.ok)
                    ) {
                        RedirectTarget.CONVERT.go(this)
                    }
                }
                in listOf(
                    "cmdFileUploadProgress",
                    "cmdExportProgress",
                    "cmdExportSuccess",
                    "cmdFileDownloadProgress",
                    "cmdPdfMergeFail",
                    "cmdFileDownloadFail",
                    "cmdPdfMergeProgress",
                    "cmdVideoAssemblyProgress",
                    "cmdExportFail",
                    "cmdFileUploaded",
                    "cmdPdfMergeSuccess",
                    "cmdFileUploadFail",
                    "cmdVideoAssemblyFail"
                ) -> {
                    // A CONTACT action on a failure is checked before other actions, so it always
                    // opens the feedback form rather than the convert screen.
                    if (errorMessage && status.action == FileAction.CONTACT) {
                        showSnackbarText(status.message, BaseTransientBottomBar.LENGTH_INDEFINITE, bg, getTextResource(R.string.help)) {
                            showFeedbackForm(actionAfter = helpFeedbackAction(event))
                        }
                    } else if (errorMessage && status.action != null && status.action != FileAction.CANCEL) {
                        showSnackbarText(status.message, BaseTransientBottomBar.LENGTH_INDEFINITE, bg, getTextResource(R.string.go_action)) {
                            RedirectTarget.CONVERT.go(this)
                        }
                    } else {
                        showSnackbarText(
                            if (event.command == "cmdFileDownloadProgress" || event.command == "cmdVideoAssemblyProgress") status.alternateMessage ?: status.message
                            else status.message,
                            if (errorMessage) BaseTransientBottomBar.LENGTH_INDEFINITE else duration,
                            bg,
                            getTextResource(android.R.string.ok)
                        )
                    }
                }
                "cmdFileDownloaded" -> {
                    // Paths are read only when the action is OPEN; otherwise openPaths stays null
                    // and the button reads "ok".
                    val openPaths = status.openPathsJson.takeIf { status.action == FileAction.OPEN }?.let { status.openPathsJson?.fromJsonOrNull<List<String>>() }
                    showSnackbarText(
                        status.message,
                        if (status.isIndeterminate) duration else BaseTransientBottomBar.LENGTH_LONG,
                        bg,
                        if (openPaths?.isNotEmpty() == true) getTextResource(R.string.open) else getTextResource(android.R.string.ok)
                    ) {
                        when {
                            // One path opens directly, several go to a chooser dialog, and an
                            // empty or null list makes the tap do nothing.
                            openPaths?.size == 1 ->
                                FileOpenHandler(openPaths.orEmpty(), event, this@handleFileEvent).invoke(true)
                            openPaths?.isNotEmpty() == true -> {
                                // Several files: let the user pick one, titled by the first line of the message
                                val fragment = DialogScreen.FILE_OPENER.create()
                                // The paths are passed back as JSON under "item", so the dialog
                                // must read that key.
                                fragment.withArgs("item" to openPaths.toJson())
                                fragment.setTitle(status.message.substringBefore('\n'))
                                showDialog(fragment, false)
                            }
                        }
                    }
                }
                "cmdVideoAssembled" -> {
                    // A path is taken only when the action is OPEN, so other actions give an "ok"
                    // button with no effect.
                    val path = status.takeIf { it.action == FileAction.OPEN }?.path
                    showSnackbarText(
                        status.message,
                        if (status.isIndeterminate) BaseTransientBottomBar.LENGTH_INDEFINITE else BaseTransientBottomBar.LENGTH_LONG,
                        bg,
                        if (path != null) getTextResource(R.string.open) else getTextResource(android.R.string.ok)
                    ) {
                        if (path != null)
                            open(File(path))
                    }
                }
            }
        }
        else -> {
            // Reached when the flag is true or null and the payload is not a conversion status,
            // and then only while the screen is resumed.
            if (isResumed) {
                when (event.command) {
                    "cmdFileUploadFail", "cmdFileDownloadFail", "cmdVideoAssemblyFail", "cmdExportFail", "cmdPdfMergeFail" -> {
                        // Failures dismiss the current snackbar and show a cancellation toast,
                        // while "cmdVideoPartReversed" and "cmdFileDownloaded" only dismiss it.
                        snackbarRef?.get()?.dismiss()
                        showToastRes(R.string.request_cancelled)
                    }
                    "cmdVideoPartReversed", "cmdFileDownloaded" -> {
                        snackbarRef?.get()?.dismiss()
                    }
                }
            }
        }
    }
}

fun Fragment.selectFontFile() {
    Analytics.logEvent("Add library Font", true, true)
    showFragmentToastRes(R.string.please_select_a_ttf_file)
    startActivityForResult(createGetContentIntent("*/*"), 9004)
}

fun Any.unregisterFromEventBus() {
    // The check lets this be called whether or not the receiver is currently registered.
    if (EventBus.getDefault().isRegistered(this))
        EventBus.getDefault().unregister(this)
}

/**
 * Swaps the red and blue channels and drops alpha, for example 0xFF112233 (red 0x11, green 0x22,
 * blue 0x33) gives 0x33*65536 + 0x22*256 + 0x11 = 0x332211.
 */
fun Int.toBgrColor(): Int = Color.blue(this) * 256 * 256 + Color.green(this) * 256 + Color.red(this)

suspend fun List<*>?.handlePdfNotificationsAndCheckMorePending(context: Context) =
    withContext(defaultDispatcher) {
        // Only InAppNotification items are passed on, and a null list passes null; the work runs
        // on the default dispatcher.
        context.handlePdfNotificationsAndCheckMorePending(this@handlePdfNotificationsAndCheckMorePending?.filterIsInstance<InAppNotification>())
    }

fun ToolbarActivity.resendValidationEmail(callback: ((success: Boolean) -> Unit)?) {
    // With no callback this function owns the UI, showing a progress dialog and a toast; with a
    // callback the caller decides what to show.
    if (callback == null)
        showProgressDialog(R.string.processing)

    FirestarterK<org.json.JSONObject>(lifecycleScope, "managepdf/sendvalidationemail") {
        if (callback == null)
            dismissProgressDialog()

        // Success needs the STATUS field to equal "SUCCESS", so a null result or any other value
        // counts as failure.
        if (it.result?.optString("STATUS") == "SUCCESS") {
            if (callback != null)
                callback(true)
            else
                showToastRes(R.string.finished)
        } else {
            // The failure message is shown in both modes, before the callback receives false.
            showValidationFailure()
            callback?.invoke(false)
        }
    }
}

// Copies every archive entry whose name holds the language suffix into business_categories.json
@Throws(IOException::class)
fun FragmentActivity.extractBusinessCategories(
    language: String = appLocale.getLanguageCode(),
    includeCountry: Boolean = false
): Boolean {
    // For example, "en" with country "US" matches entries containing "_en_US", and without the
    // country flag it matches any entry containing "_en".
    val path = if (includeCountry) "_${language}_${appLocale.country}" else "_$language"
    return ZipInputStream(assets.open("business_categories.zip")).use { zip ->
        var success = false
        while (true) {
            // A null entry means the archive is exhausted, which ends the loop.
            val name = zip.nextEntry?.name ?: break
            if (!name.contains(path, ignoreCase = true)) continue
            // Each matching entry overwrites the same private file, so when several match, the
            // last one in the archive wins.
            openFileOutput("business_categories.json", Context.MODE_PRIVATE).use { output ->
                val buffer = ByteArray(1024)
                while (true) {
                    // Reads only the current entry's bytes, returning -1 at its end rather than at
                    // the end of the archive.
                    val read = zip.read(buffer)
                    if (read < 0) break
                    output.write(buffer, 0, read)
                }
            }
            success = true
        }
        // False means no entry matched, and the output file is then left as it was.
        success
    }
}
