/*
 * Helpers for an Android app that read and write shared state in user preferences and the
 * in-memory Cache. They cover the user's custom layout formats, company and workspace membership
 * parsed from JSON, and when to show the rating dialog, which is driven by edit counters. They
 * also gate an action behind a font-rights confirmation, start design creation once size limits
 * are known, and save or Base64-encode image files.
 */
package com.dorderio.app.utilities

import android.content.Context
import android.graphics.Bitmap
import android.util.Base64
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Dorderio
import com.dorderio.app.DialogScreen
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Company
import com.dorderio.app.model.DesignRepository
import com.dorderio.app.model.Licenseable
import com.dorderio.app.model.LayoutFormat
import com.dorderio.app.model.Project
import com.dorderio.app.model.ProjectItem
import com.dorderio.app.model.SizeRepository
import com.dorderio.app.model.VideoProject
import com.dorderio.app.model.sortLayoutFormats
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.getActivity
import com.dorderio.core.base.getBoolean
import com.dorderio.core.base.getObject
import com.dorderio.core.base.getPreferences
import com.dorderio.core.base.getString
import com.dorderio.core.base.put
import com.dorderio.core.base.putInt
import com.dorderio.core.base.putLong
import com.dorderio.core.base.putOrRemoveObject
import com.dorderio.core.base.remove
import com.dorderio.core.fragment.RecyclerScreenFragment
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.logDebug
import com.dorderio.core.util.logThrowable
import com.dorderio.core.util.showAlert
import com.dorderio.core.util.showCheckBoxDialog
import com.dorderio.core.util.showToast
import com.dorderio.presentations.R
import com.google.gson.reflect.TypeToken
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.util.Calendar
import java.util.concurrent.CancellationException
import java.util.regex.Pattern
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads the stored custom formats; only when updateCategory is true is the list sorted and written
 * into the CUSTOM_FORMATS section of the formats repository.
 */
fun getCustomFormats(updateCategory: Boolean): List<LayoutFormat> {
    var list: List<LayoutFormat> = getUserPreferences().getObject("userPrefsKeyCustomFormats", object : TypeToken<List<LayoutFormat>>(){})

    if (updateCategory)
        list = list.sortLayoutFormats("CUSTOM_FORMATS").toMutableList()

    if (updateCategory) {
        // With no such section the sorted list is still returned, just not attached anywhere.
        val section = Dorderio.formatsRepository.currentFormatSections.find { it.id == "CUSTOM_FORMATS" } ?: return list
        section.formats = list
    }

    return list
}

/**
 * A null object gives false, but a missing key gives true. For {"export":false}, "export" is false
 * and "share" is true.
 */
fun isFunctionEnabled(function: String, json: JSONObject?) =
    json != null && json.optBoolean(function, true)

/**
 * Asks the user to get an admin to make them a member of the company, falling back to a toast when no dialog can be shown
 */
fun showNotPartOfCompany(context: Context, domain: String): AlertDialog? =
    context.alertCompat(
        if (isCompanyCustomizationEnabled()) {
            getString(R.string.please_ask_an_admin_of_s_to_make_you_a_member_etc, domain)
        } else {
            getString(R.string.please_ask_your_admin_to_make_you_a_member_or_visit_s_etc, "designapp.example")
        }, null
    ) {
        d(android.R.string.ok) { }
        // The create-workspace button is added only when customization is on and the context
        // resolves to an activity.
        if (isCompanyCustomizationEnabled() && context.getActivity() != null)
            neutralButton(R.string.create_workspace) { NotPartOfCompanyDialogListener(context).invoke(it) }
    }.showAlert().let {
        // When showAlert yields no dialog, the same message is shown as a toast and the function
        // returns null.
        if (it == null) {
            context.showToast(
                if (isCompanyCustomizationEnabled()) {
                    getString(R.string.please_ask_an_admin_of_s_to_make_you_a_member_etc, domain)
                } else {
                    getString(R.string.please_ask_your_admin_to_make_you_a_member_or_visit_s_etc, "designapp.example")
                }
            )
            null
        } else {
            it
        }
    }

/**
 * In cautious mode the action waits for the checkbox dialog; otherwise it runs at once.
 */
fun ToolbarActivity.askForFontRights(title: String?, checkBoxText: String, checkedByDefault: Boolean, action: () -> Unit) {
    if (isCautiousMode()) {
        val confirmed = Ref.BooleanRef()
        val checked = Ref.BooleanRef()

        showCheckBoxDialog(
            checkBoxText, title, null, false,
            FontRightsDialog(checkedByDefault, checked, this),
            FontRightsAcceptedSetter(confirmed)
        )?.apply {
            // Replacing the positive listener after the dialog is shown removes its automatic
            // dismissal. A click while confirmed is still false leaves the dialog open and skips
            // the action.
            getButton(AlertDialog.BUTTON_POSITIVE)?.setOnClickListener {
                if (confirmed.element) {
                    checked.element = true
                    dismiss()
                    action()
                }
            }
        }
    } else {
        action()
    }
}

fun RecyclerScreenFragment<*>.getDesignSizeLimitsAndCreateDesignFromImage(
    designRepository: DesignRepository,
    repository: SizeRepository,
    item: Licenseable,
    backRemoverFlow: Boolean,
) {
    // The view lifecycle owner is not available when there is no view
    val scope = try {
        viewLifecycleOwner.lifecycleScope
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        null
    }

    scope?.launch {
        when {
            // With cached limits the design is created directly, and only if canLoad holds. With
            // no limits and canLoad false, nothing happens.
            repository.sizeLimits.isNotEmpty() -> if (canLoad) createDesignFromImage(designRepository, repository, item, backRemoverFlow = backRemoverFlow)
            canLoad -> {
                // The loading state is set before the fetch, and refresh runs after it whether or
                // not it succeeded.
                setLoading(true)
                repository.fetchStandardSizes().let { result ->
                    refresh()
                    if (result.success)
                        createDesignFromImage(designRepository, repository, item, backRemoverFlow = backRemoverFlow)
                    else
                        showRequestFailed()
                }
            }
        }
    }
}

/**
 * Create a new file, open an [OutputStream][java.io.FileOutputStream]
 * and save as PNG/JPEG file.
 *
 * @param bitmap input bitmap
 * @param filename name of output bitmap image file
 * @param parentDir parent file location
 * @param quality if the file is a JPEG then this quality will be in effect
 */
fun saveBitmapToFile(bitmap: Bitmap, filename: String, parentDir: File?, quality: Int): File {
    // FileOutputStream truncates an existing file of the same name. use closes the stream even
    // when compress throws, and the exception still reaches the caller.
    return File(parentDir, filename).also {
        FileOutputStream(it).use { stream ->
            val format = if ( filename.endsWith(".jpg", true) || filename.endsWith(".jpeg", true) ) {
                Bitmap.CompressFormat.JPEG
            } else {
                Bitmap.CompressFormat.PNG
            }

            logDebug("format: $format")

            bitmap.compress(format, quality, stream)
            stream.flush()
        }
    }
}

/**
 * Shows the rating dialog on every 4th edit below 36 edits, unless exiting without saving, rating is disabled
 * or nothing was edited before
 */
fun showRatingAfterEdits(activity: ToolbarActivity, exitingWithoutSave: Boolean, project: ProjectItem?) {
    // Configuration changes such as rotation recreate the activity, so they are not counted as an
    // edit.
    if (!exitingWithoutSave && !activity.isChangingConfigurations) {
        val sp = getUserPreferences()

        // Raw PDFs, other Projects and VideoProjects in a video-capable flavor each use their own
        // last-edited key. Any other item gets null, which ends the check.
        val prefsKeyLastEdited =
            if (project is Project && project.isRawPdf) {
                "prefsKeyLastEditedPdfProject"
            } else if (project is Project) {
                "prefsKeyLastEditedDesignProject"
            } else {
                if (project is VideoProject && isVideoOrSompFlavor)
                    "prefsKeyLastEditedVideoProject"
                else
                    null
            }

        // Counting starts only once that key holds a non-empty value.
        if (prefsKeyLastEdited != null && sp.getString(prefsKeyLastEdited).isNotEmpty()) {
            val editsAfterFirst = sp.getInt("prefsKeyEditsAfterFirst", 0)
            val anyEditsAfterFirst = sp.getInt("prefsKeyAnyEditsAfterFirst", editsAfterFirst)
            // The all-types counter goes up on every counted edit. When it is still unset, it
            // starts from the design counter.
            sp.putInt("prefsKeyAnyEditsAfterFirst", anyEditsAfterFirst + 1)

            if (project is Project && !project.isRawPdf) {
                // Design projects advance their own counter, while the tests below use the value
                // from before the increment. A stored 8 becomes 9, and since 8 % 4 == 0 and 8 < 36
                // the dialog is due. Only 0, 4 … 32 pass, so the dialog can show at most nine
                // times per counter.
                sp.putInt("prefsKeyEditsAfterFirst", editsAfterFirst + 1)

                if (editsAfterFirst % 4 != 0)
                    return

                if (editsAfterFirst >= 36)
                    return
            } else {
                if (anyEditsAfterFirst % 4 != 0)
                    return

                if (anyEditsAfterFirst >= 36)
                    return
            }

            // The user's opt-out is checked last, so the counters keep advancing even when the
            // dialog is suppressed.
            if (!sp.getBoolean("prefsKeyDoNotShowRating"))
                activity.showDialog(DialogScreen.RATE_APP)
        }
    }
}

fun base64StringFromImageFile(file: File): String? {
    try {
        val output = ByteArrayOutputStream()

        try {
            // The whole file is copied into memory in blocks before encoding.
            file.forEachBlock { bytes, bytesRead ->
                output.write(bytes, 0, bytesRead)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: IOException) {
            throw e
        }

        val bytes = output.toByteArray()

        // The type comes from the last four characters of the path. "a.jpg" gives ".jpg" and
        // "a.jpeg" gives "jpeg", and both get the JPEG prefix. A path shorter than four characters
        // throws here, and the catch below turns that into null.
        val ext = file.path.substring(file.path.length - ".ext".length)        // .png, .jpg, .gif
        logDebug("ext: $ext")

        return buildString {
            // .png and .gif files both get the image/png data-URI prefix.
            append(
                if (ext.equals(".png", true) || ext.equals(".gif", true))
                    "data:image/png;base64,"
                else
                    "data:image/jpeg;base64,"
            )

            // NO_WRAP keeps the Base64 text on one line, so the data URI has no line breaks.
            append(Base64.encodeToString(bytes, Base64.NO_WRAP))
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: FileNotFoundException) {
        logThrowable(4, e)
    } catch (e: Throwable) {
        logThrowable(6, e)
    }

    return null
}



/**
 * Uses 1024-based units, so 1 572 864 bytes gives 1.5.
 */
val File.fileSizeInMb get() = length() / 1024f / 1024f

/**
 * In workspace mode it records workspace ids in preferences. Otherwise it drops the entry with id
 * 1 and saves the rest as a JSON string. Either way it parses the array into Company objects and
 * returns null for an empty result.
 */
fun processCompanies(jsonArray: JSONArray?, workspace: Boolean): ArrayList<Company>? {
    if (workspace) {
        val userId = getUserIdInCompany()
        // Only entries that carry a created_by object count as workspaces.
        val workspaces = jsonArray?.filterJsonArray { it.optJSONObject("created_by") != null }

        (if (workspaces == null) 0L
        else workspaces.firstOrNull { it.optJSONObject("created_by")?.optLong("id") == userId }?.optLong("id") ?: 0L)
            .let { sharedWorkspaceId ->
                if (sharedWorkspaceId != null)
                    getUserPreferences().putLong("prefsKeySharedWorkspaceId", sharedWorkspaceId)
                else
                    getUserPreferences().remove("prefsKeySharedWorkspaceId")
            }

        if (workspaces != null) {
            // Workspaces created by others with a non-zero id become the member list.
            workspaces
                .filter { it.optJSONObject("created_by")?.optLong("id") != userId }
                .map { it.optLong("id") }
                .filter { it != 0L }
                .let { ids ->
                    getUserPreferences().edit()
                        .putOrRemoveObject("prefsKeyMemberOfWorkspaces", ids, object : TypeToken<List<Long>>() {})
                        .apply()
                }
        } else {
            getUserPreferences().remove("prefsKeyMemberOfWorkspaces")
        }
    } else {
        if (jsonArray == null || jsonArray.length() <= 0) {
            logDebug("Not part of any company")
        } else {
            (0 until jsonArray.length()).toList().reversed().forEach {
                if (jsonArray.optJSONObject(it).optLong("id") == 1L)
                    jsonArray.remove(it)
            }

            if (jsonArray.length() > 0)
                getPreferences(null).put("prefsKeyCompaniesJsonString", jsonArray.toString())
            else
                logDebug("Not part of any company")
        }
    }

    // In workspace mode every entry is parsed, including those without created_by.
    val companies = if (jsonArray != null) {
        ArrayList<Company>().also { jsonArray.mapJsonObjectsTo(it, CompanyParser) }
    } else {
        null
    }

    if (!workspace) {
        // The cache receives the list even when it is empty, while the caller gets null in that
        // case.
        Cache.companies = companies
    }

    return companies.takeIf { !it.isNullOrEmpty() }
}

fun ToolbarActivity.showRatingIfNotSeenToday() {
    // Only the day of the year is compared, so day 45 of a different year also counts as already
    // seen. This function only reads the stored date and does not update it.
    if (!getUserPreferences().getBoolean("prefsKeyDoNotShowRating") && getUserPreferences().getInt("prefsKeySeenRatingDate", 0) != Calendar.getInstance()[Calendar.DAY_OF_YEAR])
        showDialog(DialogScreen.RATE_APP)
}
