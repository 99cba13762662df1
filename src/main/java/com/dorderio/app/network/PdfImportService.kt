/*
 * Imports an uploaded PDF into an editable design. Once a processed file arrives, it settles a
 * print-ready layout and asks the PDF server which fonts are present, missing, not embedded or
 * have open-source equivalents. It maps what it can onto brand kit fonts and then submits the PDF
 * into a new or reused design. Font results, the replacement map and the ready flag are stored in
 * the user preferences under keys ending in the PDF URL, so a retry can skip steps that already
 * finished. Control runs onPdfProcessed, checkFontsAndAttemptImport, syncFontsAndAttemptImport,
 * submitPdfForImport, importIntoProject and receivePdfIntoProject. A server error of 500 or above
 * on the main parser is retried once through the fallback parser.
 */
package com.dorderio.app.network

import android.app.PendingIntent
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.RectF
import com.dorderio.app.Dorderio
import com.dorderio.app.ServerConfig
import com.dorderio.app.activity.PdfImportActivity
import com.dorderio.app.activity.UpgradeActivity
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.FileAction
import com.dorderio.app.model.LayoutFormat
import com.dorderio.app.model.Project
import com.dorderio.app.model.getBrandKitFonts
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.canAccessPdf
import com.dorderio.app.utilities.canImportFreePdf
import com.dorderio.app.utilities.fetchCredit
import com.dorderio.app.utilities.fillPagesAsync
import com.dorderio.app.utilities.getActiveCompanyIdLong
import com.dorderio.app.utilities.getOneSignalUserId
import com.dorderio.app.utilities.getUserHash
import com.dorderio.app.utilities.getUserId
import com.dorderio.app.utilities.getUserPreferences
import com.dorderio.app.utilities.getUserToken
import com.dorderio.app.utilities.hideUrl
import com.dorderio.app.utilities.isCreditsEnabled
import com.dorderio.app.utilities.isInCompanyFlow
import com.dorderio.app.utilities.isPdfFlavor
import com.dorderio.app.utilities.emptyJsonObject as jo
import com.dorderio.app.utilities.runIfOnlineLater
import com.dorderio.app.utilities.toFontFamilyAndVariant
import com.dorderio.app.utilities.toJsonRequestBody
import com.dorderio.core.base.defaultPrefs
import com.dorderio.core.base.formatString
import com.dorderio.core.base.getBoolean
import com.dorderio.core.base.getJson
import com.dorderio.core.base.getQuantityString
import com.dorderio.core.base.getString
import com.dorderio.core.base.getStringSet
import com.dorderio.core.base.getTextResource
import com.dorderio.core.base.optJson
import com.dorderio.core.base.putBoolean
import com.dorderio.core.base.putJson
import com.dorderio.core.base.putLong
import com.dorderio.core.base.putString
import com.dorderio.core.base.putStringSet
import com.dorderio.core.base.remove
import com.dorderio.core.base.setJson
import com.dorderio.core.util.FLAG_UPDATE_CURRENT
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.addAction
import com.dorderio.core.util.isOnline
import com.dorderio.core.util.launchOnMain
import com.dorderio.core.util.lowerCaseUS
import com.dorderio.core.util.optStringOrNull
import com.dorderio.core.util.toJson
import com.dorderio.core.util.toTypedJson
import com.dorderio.presentations.R
import okhttp3.FormBody
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt

/**
 * The four strings handed to PdfUploadService are this service's status preference key and its
 * progress, success and fail command names; the overrides below give the display name, editing
 * mode and failure text for imports.
 */
class PdfImportService : PdfUploadService("prefsKeyPdfImportStatus", "cmdPdfImportProgress", "cmdPdfImportSuccess", "cmdPdfImportFail") {
    companion object {
        /**
         * Intent extra key. When it is true in onPdfProcessed, the URL is flagged ready for
         * submission, so checkFontsAndAttemptImport goes straight to submitPdfForImport without a
         * font check. syncFontsAndAttemptImport sets it on the retry intent it offers for PDFs
         * with no text.
         */
        const val IGNORE_FONTS = "IGNORE_FONTS"
    }

    /**
     * Used to fetch user and company brand kit font assets and to send the addserverfonts request.
     */
    private val repository = Dorderio.repository

    override val displayName = "Import bigger PDF"
    override val isEditing = true
    override val failedToProcessIdRes = R.string.failed_to_import_s

    /**
     * Records which design a PDF URL was imported into, in two places. The first is a direct key
     * per URL, which submitPdfForImport reads to reuse the design. The second is a set of
     * "projectId:url" entries, which keeps at most one entry per project.
     */
    internal fun saveProjectForUrl(prefs: SharedPreferences, projectId: String, pdfUrlString: String) {
        prefs.putString("prefsKeyPdfProject_$pdfUrlString", projectId)

        // The set is copied into a new HashSet before it is edited, and the copy is written back
        // below.
        val mapped = HashSet(prefs.getStringSet("prefsKeyPdfProjects")).apply {
            // An entry is dropped only when the character right after the project id is not a
            // letter or digit. For id "p12", "p12:a.pdf" is removed, but "p123:b.pdf" is kept
            // because '3' follows. An entry equal to "p12" alone is also kept, since getOrNull
            // gives null and null == false fails. Only the first match is removed.
            firstOrNull { it.startsWith(projectId) && it.getOrNull(projectId.length)?.isLetterOrDigit() == false }?.let { remove(it) }
            add("$projectId:$pdfUrlString")
        }

        prefs.putStringSet("prefsKeyPdfProjects", mapped)
    }

    /**
     * Reports an HTTP 503 from the PDF server. Users without PDF access get a "servers busy, try
     * again in 30 minutes or upgrade" notification while inside a 30-minute window. Everyone else,
     * and free users after the window, get a plain failure that points to the contact address.
     */
    internal fun handle503(
        intent: Intent?,
        progressId: String,
        title: String
    ) {
        Analytics.logEventWithData("Edit PDF fail", mapOf("error" to "http_503"))

        // The elapsed time uses the stored first-503 timestamp, or now when none is stored, so the
        // first 503 counts as 0 minutes. toMinutes truncates. If the first 503 came at T, one at
        // T+29 min still offers the upgrade, while one at T+30 min 59 s counts as 30 and takes the
        // else branch.
        if (!canAccessPdf() && TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis() - defaultPrefs(null).getLong("prefsKeyFirstParser503SinceLastSuccess", System.currentTimeMillis())) < 30L) {
            // Only the first 503 sets the timestamp, so later 503s do not push the 30-minute
            // window forward.
            if (!defaultPrefs(null).contains("prefsKeyFirstParser503SinceLastSuccess"))
                defaultPrefs(null).putLong("prefsKeyFirstParser503SinceLastSuccess", System.currentTimeMillis())

            // The request code comes from the progress id, so this notification's intent matches
            // the one the progress notification uses for the same URL, and FLAG_UPDATE_CURRENT
            // refreshes its extras.
            val pendingIntent = PendingIntent.getActivity(
                this, NotificationService.notificationId(progressId),
                Intent(this, UpgradeActivity::class.java)
                    .putExtra("argReason", "Import 503")
                    .putExtra("item", NotificationService.notificationId(progressId)),
                FLAG_UPDATE_CURRENT
            )

            // The upgrade intent is passed both as the tap target and, in the trailing block, as
            // an explicit Upgrade action button.
            showFailure(
                intent, progressId,
                getTextResource(R.string.our_servers_are_very_busy),
                "${getQuantityString(R.plurals.p_please_try_again_in_d_minutes, 30)}\n${getTextResource(R.string.alternatively_upgrade_for_faster_processing)}",
                FileAction.UPGRADE_PROCESSING,
                pendingIntent
            ) {
                it.addAction(R.drawable.ic_lock_24dp, R.string.upgrade, pendingIntent)
            }
        } else {
            // No pending intent here: the notification only names the PDF and gives the support
            // address with the CONTACT action.
            showFailure(
                intent, progressId,
                formatString(R.string.failed_to_import_s, title),
                formatString(
                    R.string.our_servers_are_very_busy_try_again_later_or_contact_s,
                    getTextResource(R.string.pdf_at_dorderio_com)
                ),
                FileAction.CONTACT
            )
        }
    }

    /**
     * Maps PDF font names onto brand kit fonts and edits both arguments in place. Fonts that are
     * already mapped, or mapped now, are removed from the list, and new mappings are written to
     * fontReplaceMap as {family, variant}. Callers rely on this: after the call, the list holds
     * only fonts still needing the user. It asserts that user brand kit fonts are loaded;
     * syncFontsAndAttemptImport checks that before calling.
     */
    private fun autoMapFonts(fonts: MutableList<String>, fontReplaceMap: JSONObject) {
        val ci = fonts.iterator()
        val localFonts = getBrandKitFonts(BrandKitContext.USER_ASSETS)!!
        val hasCompanyAccess = isInCompanyFlow()
        val companyFonts = if (!hasCompanyAccess) null else getBrandKitFonts(BrandKitContext.COMPANY_ASSETS)
        // Company fonts come first, so every firstOrNull search below picks a company font over a
        // user font when both match.
        val deviceFonts = (companyFonts ?: emptyList()) + localFonts
        while (ci.hasNext()) {
            val cf = ci.next()
            if (fontReplaceMap.has(cf)) { // Was mapped automatically in another action
                ci.remove()
                continue
            }

            // Only the variant part of the parsed name is used. The family is matched through the
            // stripped name below.
            val (_, variant) = cf.toFontFamilyAndVariant()
            val nonLetterOrDigit = "[^\\d\\p{L}]".toRegex()
            // Removing every character that is not a digit or letter lets "Open-Sans" and "Open
            // Sans" compare equal as "OpenSans".
            val re = cf.replace(nonLetterOrDigit, "")
            // Matching is tried in order: full font name, ignoring case, then stripped family
            // equal to the stripped PDF name.
            val df = deviceFonts.firstOrNull { it.name?.equals(cf, true) == true }
                ?: deviceFonts.firstOrNull { it.family.replace(nonLetterOrDigit, "").equals(re, true) }
            var dv: String? = null
            // For a direct match, the variant is whatever findVariant returns for the parsed
            // variant, which may be null.
            val existingBaseFont = if (df != null) {
                dv = df.findVariant(variant)
                df
            } else {
                // Fall back on a font whose family is part of the name and that has the wanted variant
                deviceFonts.firstOrNull { candidate ->
                    re.contains(candidate.family.replace(nonLetterOrDigit, ""), ignoreCase = true) &&
                        candidate.sources.any { it.variant.equals(variant, ignoreCase = true) }
                }?.also { dv = variant.lowerCaseUS }
            }

            // Fonts with no match stay in the list and in no map entry, so the caller still treats
            // them as missing or unsafe.
            if (existingBaseFont != null) {
                ci.remove()
                fontReplaceMap.put(cf, JSONObject()
                    .put("family", existingBaseFont.family)
                    .put("variant", dv)
                )
                Logger2.debug("Auto mapped $cf to ${existingBaseFont.getDisplayName()}")
            }
        }
    }

    /**
     * Logs the cancellation only when the parent reports that an upload really was cancelled.
     */
    override fun cancelUpload(uri: String) = super.cancelUpload(uri).also { canceled ->
        if (canceled) {
            Analytics.logEventWithData("Edit PDF fail", mapOf("error" to "cancelled_by_user"))
        }
    }

    /**
     * Never rejects an intent. For a non-empty URL it clears that URL's stored conversion key
     * before the upload, so an earlier conversion result is not reused.
     */
    override fun isIntentValid(pdfUrlString: String, intent: Intent): Boolean {
        if (pdfUrlString.isNotEmpty()) {
            getUserPreferences().remove("prefsKeyPdfConversionForPath_$pdfUrlString")
            Logger2.debug("About to upload $pdfUrlString for: IMPORT")
        }
        return true
    }

    /**
     * Entry point after the parent has processed the PDF. It needs a print-ready layout before the
     * font check can start. A project that is already print ready goes ahead at once; otherwise
     * fillPagesAsync supplies a converted project, and a failure there ends with a retryable
     * notification.
     */
    override fun onPdfProcessed(
        url: String,
        path: String,
        name: String,
        pageCount: Int,
        intent: Intent,
        retryIntent: Intent?
    ) {
        // Credentials are read once here and passed down the whole chain, so every request in one
        // import uses the same user.
        val userPrefs = getUserPreferences()
        val currentUserId = com.dorderio.app.utilities.getUserId()
        val currentUserToken = getUserToken()
        val currentUserHash = getUserHash()

        val originalProject = Project.createFromUrl(url, userPrefs, name, path)

        // Images-only retries set IGNORE_FONTS; marking the URL ready makes
        // checkFontsAndAttemptImport skip the font check.
        if (intent.getBooleanExtra(IGNORE_FONTS, false))
            userPrefs.putBoolean("prefsKeyPdfReadyForSubmissionForUrl_$url", true)

        // Stops quietly when exceedsPdfLimits returns true. The layout format comes from the
        // project passed in, possibly the converted one, but the folder always comes from the
        // original project. The first font check always uses the main parser.
        suspend fun proceedIfBelowLimits(project: Project) {
            if (!exceedsPdfLimits(isEditing, pageCount, url, File(path), displayName, NotificationService.notificationId(url))) {
                checkFontsAndAttemptImport(
                    prefs = userPrefs,
                    userId = currentUserId,
                    userToken = currentUserToken,
                    userHash = currentUserHash,
                    name = name,
                    url = url,
                    folderId = originalProject.folderId,
                    pageCount = pageCount,
                    format = project.layoutFormat!!,
                    retryIntent = retryIntent ?: Intent(this, PdfImportService::class.java).putExtra("item", url),
                    fallback = false,
                    fallbackAfterAddFonts = false
                )
            }
        }

        // The print-ready branch launches on the main scope because proceedIfBelowLimits suspends.
        if (originalProject.isPrintReady) {
            scope.launchOnMain {
                proceedIfBelowLimits(originalProject)
            }
        } else {
            // The callback is entered with a null or non-print-ready project when conversion
            // fails; both cases fall through to the failure below.
            fillPagesAsync(this, originalProject) { convertedProject ->
                if (convertedProject != null && convertedProject.isPrintReady) {
                    proceedIfBelowLimits(convertedProject)
                    return@fillPagesAsync
                }

                // Connectivity is read once, so the analytics error and the notification text
                // agree: "connection_error" with the check-connection message, otherwise
                // "unable_to_get_format" with "try again soon".
                val wasOnline = isOnline()
                Analytics.logEventWithData("Edit PDF fail", mapOf("error" to if (wasOnline) "unable_to_get_format" else "connection_error"))
                notifyFailureWithRetry(retryIntent ?: Intent(this@PdfImportService, PdfImportService::class.java).putExtra("item", url), url,
                    when {
                        !wasOnline -> getTextResource(R.string.please_check_your_internet_connection_and_try_again)
                        else -> getTextResource(R.string.please_try_again_soon)
                    },
                    R.string.terrible_failure
                )
            }
        }
    }

    /**
     * The progress label depends on the app flavor.
     */
    override val processingText get() = getTextResource(if (isPdfFlavor) R.string.advanced_edit_mode else R.string.import_and_edit)

    /**
     * Checks the PDF's fonts, from cache or from the PDF server, then passes them to
     * syncFontsAndAttemptImport. fallback selects the fallback parser. fallbackAfterAddFonts marks
     * a retry that started from a failed addserverfonts call and only raises the progress
     * percentages.
     */
    fun checkFontsAndAttemptImport(
        prefs: SharedPreferences,
        userId: String,
        userToken: String,
        userHash: String,
        name: String,
        url: String,
        folderId: Long,
        pageCount: Int,
        format: LayoutFormat,
        retryIntent: Intent,
        fallback: Boolean,
        fallbackAfterAddFonts: Boolean
    ) {
        // A true result from prepareUriDirect ends the flow for this URL. The same check is
        // repeated after the font-check, brand kit, addserverfonts and receive calls.
        if (prepareUriDirect(url)) return

        // Once a URL is ready, the stored present and unsafe font lists go straight to submission,
        // with no server call.
        if (prefs.getBoolean("prefsKeyPdfReadyForSubmissionForUrl_$url")) {  // After checking fonts
            submitPdfForImport(
                prefs, userId, userToken, userHash, name, url,
                folderId, pageCount, format, retryIntent,
                prefs.getJson<MutableList<String>>("prefsKeyPdfPresentFontsForUrl_$url"),
                prefs.getJson<MutableList<String>>("prefsKeyPdfUnsafeFontsForUrl_$url")
            )

            return
        }

        // The parser type is sent as a form field, and a retry differs only by this value.
        val parserType = if (fallback) "fallback" else "main"
        Logger2.debug("IMPORT check fonts with parser type: $parserType")

        val params = FormBody.Builder().apply {
            add("token", userToken)
            add("hash", userHash)
            add("pdf_file", url)
            // The user type is re-evaluated on every call, so a user who upgraded between retries
            // is sent as premium.
            add("user_type", if (canAccessPdf()) "premium" else "free")
            add("client", "dorderio")
            add("parser_type", parserType)
        }

        // The cache counts only when all four font lists are stored. The linked-fonts flag saved
        // with them is not part of this check.
        val cachedFonts = prefs.run {
            contains("prefsKeyPdfNotEmbeddedFontsForUrl_$url") &&
                contains("prefsKeyPdfMissingFontsForUrl_$url") &&
                contains("prefsKeyPdfPresentFontsForUrl_$url") &&
                contains("prefsKeyPdfEquivalentFontsForUrl_$url")
        }

        if (cachedFonts) {
            syncFontsAndAttemptImport(
                prefs, userId, userToken, userHash, name, url,
                folderId, pageCount, format, retryIntent,
                fallback, fallbackAfterAddFonts, params,
                prefs.getJson<MutableList<String>>("prefsKeyPdfNotEmbeddedFontsForUrl_$url"),
                prefs.getJson<MutableList<String>>("prefsKeyPdfMissingFontsForUrl_$url"),
                prefs.getJson<MutableList<String>>("prefsKeyPdfPresentFontsForUrl_$url"),
                JSONObject(prefs.getString("prefsKeyPdfEquivalentFontsForUrl_$url"))
            )
        } else {
            // Progress is 20% on the first check, 30% on a fallback retry, and 70% when the retry
            // follows a failed addserverfonts call.
            notifyProgress(url,
                formatString(R.string.checking_fonts_for_s, name),
                if (fallbackAfterAddFonts) 70 else if (fallback) 30 else 20,
                abortable = true
            )

            // The response is handled in the callback. A JSON result means the fonts were checked;
            // otherwise the HTTP code picks the failure path below.
            FirestarterK<JSONObject>(scope, "checkfonts", params.build(), ServerConfig.pdfServerUrl, true) { response ->
                // Distinct non-null strings of the array, in their original order
                fun toStringList(array: JSONArray): ArrayList<String> {
                    val list = ArrayList<String>()
                    for (i in 0 until array.length()) {
                        array.optStringOrNull(i)?.takeIf { it !in list }?.let { list.add(it) }
                    }
                    return list
                }

                // This check comes before the response is read, so a URL that prepareUriDirect
                // flags is not acted on even when the server answered.
                if (prepareUriDirect(url)) return@FirestarterK

                val fontCheckResult = (response.result as? JSONObject)
                if (fontCheckResult != null) {
                    val notEmbeddedArray = fontCheckResult.optJSONArray("not_embedded_in_pdf") ?: JSONArray()
                    val missingArray = fontCheckResult.optJSONArray("missing_fonts") ?: JSONArray()
                    val presentArray = fontCheckResult.optJSONArray("present_fonts") ?: JSONArray()
                    val pdfNotEmbeddedFonts = toStringList(notEmbeddedArray)
                    val pdfMissingFonts = toStringList(missingArray)
                    val pdfPresentFonts = toStringList(presentArray)
                    val openSourceEquivalents = fontCheckResult.optJSONObject("open_source_equivalents") ?: jo()
                    val linkedFonts = fontCheckResult.getBoolean("linked_fonts")

                    Logger2.debug("IMPORT not_embedded_in_pdf: $notEmbeddedArray")
                    Logger2.debug("IMPORT missing_fonts: $missingArray")
                    Logger2.debug("IMPORT present_fonts: $presentArray")
                    Logger2.debug("IMPORT open_source_equivalents: $openSourceEquivalents")
                    Logger2.debug("IMPORT linked_fonts: $linkedFonts")

                    // Success rate is the share of present fonts, rounded. With 1 non-embedded, 1
                    // missing and 2 present fonts, the rate is 2 / 4 × 100 = 50. With no fonts at
                    // all, -1 is logged to tell that case apart from 0%.
                    val pdfFontsTotal = pdfNotEmbeddedFonts.size + pdfMissingFonts.size + pdfPresentFonts.size
                    val pdfFontsSuccessRate =
                        if (pdfFontsTotal > 0) (pdfPresentFonts.size.toDouble() / pdfFontsTotal * 100).roundToInt() else -1

                    Analytics.logEventWithData("Check PDF fonts", mapOf(
                        "success_rate_percent" to pdfFontsSuccessRate.toString(),
                        "has_non_embedded_fonts" to pdfNotEmbeddedFonts.isNotEmpty().toString(),
                        "has_unsafe_fonts" to pdfPresentFonts.any(openSourceEquivalents::has).toString(),
                        "has_linked_fonts" to linkedFonts.toString()
                    ))

                    // All five results go into one preferences edit. A later call then finds the
                    // four list keys together and takes the cached branch.
                    with(prefs.edit()) {
                        putJson("prefsKeyPdfNotEmbeddedFontsForUrl_$url", pdfNotEmbeddedFonts)
                        putJson("prefsKeyPdfMissingFontsForUrl_$url", pdfMissingFonts)
                        putJson("prefsKeyPdfPresentFontsForUrl_$url", pdfPresentFonts)
                        putString("prefsKeyPdfEquivalentFontsForUrl_$url", openSourceEquivalents.toString())
                        putBoolean("prefsKeyPdfLinkedFontsForUrl_$url", linkedFonts)
                        apply()
                    }

                    syncFontsAndAttemptImport(
                        prefs, userId, userToken, userHash, name, url,
                        folderId, pageCount, format, retryIntent,
                        fallback, fallbackAfterAddFonts, params,
                        pdfNotEmbeddedFonts, pdfMissingFonts, pdfPresentFonts,
                        openSourceEquivalents
                    )
                    return@FirestarterK
                }

                // 415 means the file format is unsupported. Retrying would not help, so no retry
                // intent is attached.
                val httpResponseCode = response.sourceResponseCode
                if (httpResponseCode == 415) {
                    Analytics.logEventWithData("Edit PDF fail", mapOf("error" to "${httpResponseCode}_unsupported"))

                    notifyFailureWithRetry(null, url,
                        formatString(R.string.failed_to_import_s, name),
                        R.string.unsupported_file_format,
                        FileAction.UPLOAD_OTHER
                    )
                    return@FirestarterK
                }

                // Server errors of 500 or above on the main parser, while online, are retried once
                // on the fallback parser. This includes 503, so handle503 below is reached only
                // from the fallback parser or when offline.
                if (!fallback && isOnline() && response.sourceResponseCode >= 500) {
                    Analytics.logEventWithData("Edit PDF WIP", mapOf("error" to "http_${response.sourceResponseCode}_fallback"))

                    checkFontsAndAttemptImport(
                        prefs, userId, userToken, userHash, name, url,
                        folderId, pageCount, format, retryIntent,
                        true, false
                    )
                    return@FirestarterK
                }

                // Remaining failures keep the retry intent, so the user can restart the import
                // from the notification.
                if (response.sourceResponseCode == 503)
                    handle503(retryIntent, url, name)
                else {
                    Analytics.logEventWithData("Edit PDF fail", mapOf("error" to if (response.isConnectionError) "connection_error" else "http_${response.sourceResponseCode}"))

                    showFailure(retryIntent, url, formatString(R.string.failed_to_import_s, name))
                }
            }
        }
    }

    /**
     * Turns the checked font lists into one of three outcomes: submission, a request for user
     * action, or uploading fonts to the server. Along the way it records the per-URL real-fonts,
     * swapped-fonts, unsafe-fonts and replacement-map preferences. missingFonts and the unsafe
     * list derived here are edited in place by autoMapFonts.
     */
    fun syncFontsAndAttemptImport(
        prefs: SharedPreferences,
        userId: String,
        userToken: String,
        userHash: String,
        name: String,
        url: String,
        folderId: Long,
        pageCount: Int,
        format: LayoutFormat,
        retryIntent: Intent,
        fallback: Boolean,
        fallbackAfterAddFonts: Boolean,
        params: FormBody.Builder,
        notEmbeddedFonts: MutableList<String>,
        missingFonts: MutableList<String>,
        presentFonts: MutableList<String>,
        openSourceEquivalents: JSONObject
    ) {
        // No fonts in any list means the PDF has no text, so the user is asked whether to continue
        // with non-editable content.
        if (presentFonts.isEmpty() && missingFonts.isEmpty() && notEmbeddedFonts.isEmpty()) {
            Analytics.logEventWithData("Edit PDF WIP", mapOf("error" to "no_text"))

            // putExtra changes the caller's retryIntent in place. The Continue action then reruns
            // the import with IGNORE_FONTS, which skips the font check.
            val pendingIntent = createPendingIntent(url, retryIntent.putExtra(IGNORE_FONTS, true))
            showFailure(null, url,
                getTextResource(R.string.pdf_contains_images_only),
                getTextResource(R.string.text_elements_wont_be_editable),
                FileAction.CONTINUE,
                pendingIntent
            ) {
                PdfImportContinueAction(pendingIntent)(it)
            }
        } else {
            // Progress is 40% normally and 80% on the retry after a failed addserverfonts call.
            notifyProgress(url,
                formatString(R.string.checking_fonts_for_s, name),
                if (fallbackAfterAddFonts) 80 else 40,
                abortable = true
            )

            // Brand kit fonts are fetched fresh before mapping. Company fonts are fetched only in
            // the company flow, so companyFontsResponse is null otherwise.
            scope.launchOnMain {
                val userFontsResponse = repository.fetchAssetsWithoutPagination(BrandKitContext.USER_ASSETS, BrandKitAssetType.FONT, this@PdfImportService)
                val hasCompanyAccess = isInCompanyFlow()
                val companyFontsResponse = if (!hasCompanyAccess) null else repository.fetchAssetsWithoutPagination(BrandKitContext.COMPANY_ASSETS, BrandKitAssetType.FONT, this@PdfImportService)

                if (prepareUriDirect(url))
                    return@launchOnMain

                // Fails when the user fetch failed, when no user brand kit fonts are cached
                // afterwards, or when a company fetch was made and failed. This keeps the !! in
                // autoMapFonts from failing.
                if (!userFontsResponse.success || getBrandKitFonts(BrandKitContext.USER_ASSETS) == null || companyFontsResponse != null && !companyFontsResponse.success) {
                    Analytics.logEventWithData("Edit PDF fail", mapOf("error" to "asset_fonts_inaccessible"))

                    notifyFailureWithRetry(retryIntent, url,
                        formatString(R.string.failed_to_import_s, name),
                        R.string.could_not_access_your_brand_kit
                    )

                    return@launchOnMain
                }

                // All fonts are allowed if the user holds the future PDF fonts right, or if the
                // default preference "font_cautious" is not set.
                val mayUseAllFonts =
                    getUserPreferences().getBoolean("prefsKeyHasAllFuturePdfFontsRights") || !defaultPrefs(null).getBoolean("font_cautious")

                // The map keeps earlier choices for this URL, including automatic ones, so a rerun
                // does not ask about fonts already settled.
                val fontReplaceMap = JSONObject(
                    prefs.getString("prefsKeyPdfFontReplaceMapForUrl_$url", "{}")!!
                )

                // Unsafe fonts are present fonts that have an open-source equivalent. This is a
                // mutable copy because autoMapFonts removes entries from it.
                val unsafeFonts = presentFonts.filterTo(ArrayList()) { openSourceEquivalents.has(it) }
                // unmappedFonts is taken before auto-mapping, so present fonts mapped in the calls
                // below still count as unmapped, both here and in the addserverfonts list.
                val unmappedFonts = presentFonts.filter { !fontReplaceMap.has(it) }
                val safeFonts = unmappedFonts - unsafeFonts.toSet()

                // After these two calls, missingFonts and unsafeFonts hold only fonts that no
                // brand kit font could replace.
                autoMapFonts(missingFonts, fontReplaceMap)
                autoMapFonts(unsafeFonts, fontReplaceMap)

                // An empty map is not stored. This keeps the map key absent, and importIntoProject
                // then sends present fonts instead of a map.
                if (fontReplaceMap.length() > 0) {
                    prefs.putString(
                        "prefsKeyPdfFontReplaceMapForUrl_$url",
                        fontReplaceMap.toString()
                    )
                }

                // The real-fonts flag is written only if nothing is left to replace, or if all
                // fonts are allowed and every font is embedded. Its value is true only when
                // nothing is left. For example, with mayUseAllFonts true, no non-embedded fonts
                // and one unsafe font left, the flag is stored as false.
                if (missingFonts.isEmpty() && unsafeFonts.isEmpty() || (mayUseAllFonts && notEmbeddedFonts.isEmpty()))
                    prefs.putBoolean("prefsKeyPdfRealFontsForUrl_$url", missingFonts.isEmpty() && unsafeFonts.isEmpty())

                // With no unsafe fonts left there is nothing to swap, so the swapped flag is set
                // to false.
                if (unsafeFonts.isEmpty())
                    prefs.putBoolean("prefsKeyPdfSwappedFontsForUrl_$url", false)

                // This stored list is what the ready-for-submission shortcut in
                // checkFontsAndAttemptImport passes on later.
                prefs.setJson("prefsKeyPdfUnsafeFontsForUrl_$url", unsafeFonts.toList())

                // Fonts count as fixed only when the real-fonts flag is stored as false, since an
                // absent key defaults to true, and no font is non-embedded.
                val hasFixedFonts = !prefs.getBoolean("prefsKeyPdfRealFontsForUrl_$url", true) && notEmbeddedFonts.isEmpty()
                val fontsReplacedWithUnsafe = prefs.getBoolean("prefsKeyPdfSwappedFontsForUrl_$url")

                Logger2.debug("IMPORT fontReplaceMap: $fontReplaceMap")
                Logger2.debug("IMPORT missingFonts: ${missingFonts.joinToString()}")
                Logger2.debug("IMPORT unsafeFonts: ${unsafeFonts.joinToString()}")

                // Submission is tried when nothing is missing or the fonts are fixed.
                // return@submission leaves only this run block and falls through to the
                // action-required check.
                if (missingFonts.isEmpty() || hasFixedFonts) run submission@{
                    // When safe fonts exist, or unsafe fonts exist and the fonts are not fixed,
                    // two things are needed before submitting: the user must have chosen to swap
                    // unsafe fonts, and every alternative must be in a brand kit.
                    if (safeFonts.isNotEmpty() || unsafeFonts.isNotEmpty() && !hasFixedFonts) {
                        if (!fontsReplacedWithUnsafe) return@submission

                        // Each unsafe font has an entry in openSourceEquivalents by construction.
                        // Its "alt_name" must match a user brand kit font name, or a company font
                        // name in the company flow, ignoring case.
                        val allUnsafeAlternativesCached = unsafeFonts.map {
                            openSourceEquivalents.getJSONObject(it).getString("alt_name")
                        }.all { alternative ->
                            getBrandKitFonts(BrandKitContext.USER_ASSETS)!!.any {
                                it.name?.equals(alternative, true) == true
                            } || isInCompanyFlow() && getBrandKitFonts(BrandKitContext.COMPANY_ASSETS)?.any {
                                it.name?.equals(alternative, true) == true
                            } == true
                        }

                        if (!allUnsafeAlternativesCached)
                            return@submission
                    }

                    // Setting the ready flag first lets a retry go straight to submission.
                    prefs.putBoolean("prefsKeyPdfReadyForSubmissionForUrl_$url", true)

                    submitPdfForImport(
                        prefs, userId, userToken, userHash, name, url,
                        folderId, pageCount, format, retryIntent,
                        presentFonts, unsafeFonts
                    )

                    return@launchOnMain
                }

                // If either font decision flag is still unset, the user is asked to replace fonts.
                // The analytics reason prefers non-embedded, then unsafe, then missing fonts.
                if (!prefs.contains("prefsKeyPdfSwappedFontsForUrl_$url") || !prefs.contains("prefsKeyPdfRealFontsForUrl_$url")) {
                    Analytics.logEventWithData("Edit PDF WIP", mapOf("error" to when {
                        notEmbeddedFonts.isNotEmpty() -> "non_embedded_fonts"
                        unsafeFonts.isNotEmpty() -> "unsafe_fonts"
                        else -> "missing_fonts"
                    }))

                    val pendingIntent = PendingIntent.getActivity(
                        this@PdfImportService, NotificationService.notificationId(url),
                        Intent(this@PdfImportService, PdfImportActivity::class.java).putExtra("item", url),
                        FLAG_UPDATE_CURRENT
                    )

                    // The notification opens PdfImportActivity for this URL and carries the
                    // replace-fonts action.
                    notifyActionRequired(url,
                        formatString(R.string.action_required_for_s, name),
                        null,
                        FileAction.REPLACE_MISSING_FONTS,
                        pendingIntent,
                        true,
                        PdfImportReplaceFontsAction(pendingIntent)
                    )

                    return@launchOnMain
                }

                // Reached only when both decision flags are stored. The unmapped fonts are sent to
                // the server so it can add them to the user's library. Progress is 60%, or 85% on
                // the retry path.
                notifyProgress(url,
                    formatString(R.string.checking_fonts_for_s, name),
                    if (fallbackAfterAddFonts) 85 else 60,
                    abortable = true
                )

                // unmappedFonts still includes present fonts that autoMapFonts mapped in this
                // call.
                val fontsServerList = unmappedFonts.toTypedJson()

                Logger2.debug("IMPORT addserverfonts, was_swapped=$fontsReplacedWithUnsafe: $fontsServerList")

                // These fields go onto the builder from checkFontsAndAttemptImport, so the request
                // also carries its token, hash, pdf_file, user_type, client and parser_type.
                params.add("library_api", ServerConfig.apiUrl + BrandKitAssetType.FONT.endpoint(BrandKitContext.USER_ASSETS, false))
                params.add("fonts", fontsServerList)
                params.add("was_swapped", if (fontsReplacedWithUnsafe) "y" else "n")

                // This call's result is checked directly inside the coroutine, so it uses the same
                // prepareUriDirect, success and retry handling as the checkfonts callback.
                repository.request("addserverfonts", params.build(), ServerConfig.pdfServerUrl, true).also { response ->
                    if (prepareUriDirect(url))
                        return@launchOnMain

                    // After the server adds the fonts, the user fonts are fetched again before
                    // submitting.
                    if ((response.result as? JSONObject) != null) {
                        notifyProgress(url,
                            formatString(R.string.checking_fonts_for_s, name),
                            if (fallbackAfterAddFonts) 90 else 80,
                            abortable = true
                        )

                        // Success here marks the URL ready, so any later rerun skips straight to
                        // submission.
                        val refreshedFontsResponse = repository.fetchAssetsWithoutPagination(BrandKitContext.USER_ASSETS, BrandKitAssetType.FONT, this@PdfImportService)

                        if (refreshedFontsResponse.success) {
                            prefs.putBoolean("prefsKeyPdfReadyForSubmissionForUrl_$url", true)

                            submitPdfForImport(
                                prefs, userId, userToken, userHash, name, url,
                                folderId, pageCount, format, retryIntent,
                                presentFonts, unsafeFonts
                            )
                        } else {
                            Analytics.logEventWithData("Edit PDF fail", mapOf("error" to "asset_fonts_inaccessible"))

                            notifyFailureWithRetry(retryIntent, url,
                                formatString(R.string.failed_to_import_s, name),
                                R.string.could_not_access_your_brand_kit
                            )
                        }

                        return@launchOnMain
                    }

                    // Same retry rule as the font check, but it starts the fallback run with
                    // fallbackAfterAddFonts set. Because the font lists are cached, that run skips
                    // checkfonts and goes straight back into this method.
                    if (!fallback && isOnline() && response.sourceResponseCode >= 500) {
                        checkFontsAndAttemptImport(
                            prefs, userId, userToken, userHash, name, url,
                            folderId, pageCount, format, retryIntent,
                            true, true
                        )
                    } else {
                        // A 503 here also goes through handle503. Other failures are reported as
                        // brand kit access failures with a retry.
                        if (response.sourceResponseCode == 503)
                            handle503(retryIntent, url, name)
                        else {
                            Analytics.logEventWithData("Edit PDF fail", mapOf("error" to if (response.isConnectionError) "connection_error" else "http_${response.sourceResponseCode}"))

                            notifyFailureWithRetry(retryIntent, url,
                                formatString(R.string.failed_to_import_s, name),
                                R.string.could_not_access_your_brand_kit
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends the prepared import form to the PDF server's receive endpoint. This callback handles
     * only failures: a 503 goes to handle503, anything else gets a logged, retryable failure.
     */
    fun receivePdfIntoProject(prefs: SharedPreferences, params: FormBody.Builder, name: String, url: String, retryIntent: Intent) {
        FirestarterK<JSONObject>(scope, "receive", params.build(), ServerConfig.pdfServerUrl, true) { response ->
            if (prepareUriDirect(url)) return@FirestarterK

            // Any result that is not a JSON object counts as failure.
            if ((response.result as? JSONObject) == null) {
                if (response.sourceResponseCode == 503)
                    handle503(retryIntent, url, name)
                else {
                    Analytics.logEventWithData("Edit PDF fail", mapOf("error" to if (response.isConnectionError) "connection_error" else "http_${response.sourceResponseCode}"))

                    showFailure(retryIntent, url, formatString(R.string.failed_to_import_s, name))
                }
            }
        }
    }

    /**
     * Builds the import form for an existing design id from the flags stored for this URL. It then
     * sends the form now, via a credit check, or not at all, depending on what the user is
     * entitled to. documentUnit labels the bleed and slug sizes.
     */
    fun importIntoProject(projectId: String, prefs: SharedPreferences, userId: String, userToken: String, userHash: String, name: String, url: String, pageCount: Int, documentUnit: String, presentFonts: List<String>, unsafeFonts: List<String>, retryIntent: Intent) {
        val hasLinkedFonts = prefs.getBoolean("prefsKeyPdfLinkedFontsForUrl_$url")
        val haveRealFonts = prefs.getBoolean("prefsKeyPdfRealFontsForUrl_$url")
        val fontsReplacedWithUnsafe = prefs.getBoolean("prefsKeyPdfSwappedFontsForUrl_$url")
        // Bleed and slug are keyed by the cached PDF path, not the URL, and must already be stored
        // for that path, or !! throws.
        val cachedPdfPath = prefs.getString("prefsKeyPdfFilePathForUrl_$url")

        val bleed = prefs.optJson<RectF>("prefsKeyPdfBleedForPath_$cachedPdfPath")!!
        val slug = prefs.optJson<RectF>("prefsKeyPdfSlugForPath_$cachedPdfPath")!!

        val pdfUserType = if (canAccessPdf()) "premium" else "free"

        val params = FormBody.Builder().apply {
            add("user_id", userId)
            add("token", userToken)
            add("hash", userHash)
            add("pdf_file", url)
            add("project_id", projectId)
            add("linked_fonts", if (hasLinkedFonts) "y" else "n")
            add("real_fonts", if (haveRealFonts) "y" else "n")
            add("was_swapped", if (fontsReplacedWithUnsafe) "y" else "n")
            add("user_type", pdfUserType)
            add("library_api", ServerConfig.apiUrl + BrandKitAssetType.FONT.endpoint(BrandKitContext.USER_ASSETS))
            add("environment", ServerConfig.environment)
            add("client", "dorderio")
            add("parser_type", "main")
        }

        Logger2.debug("IMPORT pdf_file=${url.hideUrl}, project_id=$projectId, linked_fonts=$hasLinkedFonts, real_fonts=$haveRealFonts, was_swapped=$fontsReplacedWithUnsafe, user_type=$pdfUserType")

        // The player_id field is added only when a OneSignal user id exists.
        getOneSignalUserId()?.let {
            params.add("player_id", it)
        }

        // With real fonts and a stored map, the map is sent instead of the present-font list.
        if (haveRealFonts && prefs.contains("prefsKeyPdfFontReplaceMapForUrl_$url")) {
            val fontReplaceMap = prefs.getString("prefsKeyPdfFontReplaceMapForUrl_$url")
            params.add("font_replacement_map", fontReplaceMap)
            Logger2.debug("IMPORT font_replacement_map=$fontReplaceMap")
        } else {
            (if (haveRealFonts) presentFonts else presentFonts - unsafeFonts.toSet()).let {
                val fontsServerList = it.toTypedJson()
                params.add("present_fonts", fontsServerList)
                Logger2.debug("IMPORT present_fonts=$fontsServerList")
            }
        }

        // Bleed is sent only when all four sides are positive. A bleed of 3, 3, 3, 0 is not sent
        // at all.
        if (bleed.left > 0f && bleed.top > 0f && bleed.right > 0f && bleed.bottom > 0f) {
            val bleedJson = jo()
                .put("size", JSONObject(bleed.toJson()))
                .put("unit", documentUnit)
                .put("type", "auto")
                .toString()

            params.add("bleed", bleedJson).also {
                Logger2.debug("IMPORT bleed $bleedJson")
            }
        }

        // Slug uses the same all-four-sides rule and JSON shape as bleed.
        if (slug.left > 0f && slug.top > 0f && slug.right > 0f && slug.bottom > 0f) {
            val slugJson = jo()
                .put("size", JSONObject(slug.toJson()))
                .put("unit", documentUnit)
                .put("type", "auto")
                .toString()

            params.add("slug", slugJson).also {
                Logger2.debug("IMPORT slug $slugJson")
            }
        }

        when {
            // Users who may import for free send the form at once.
            canImportFreePdf() -> receivePdfIntoProject(prefs, params, name, url, retryIntent)
            // With credits enabled, the form goes to ImportCreditsCheck, which carries everything
            // needed to send it after the credit fetch. The fetch waits until the device is
            // online.
            isCreditsEnabled -> runIfOnlineLater {
                fetchCredit(this@PdfImportService, ImportCreditsCheck(pageCount, this@PdfImportService, retryIntent, url, prefs, params, name))
            }
            else -> {
                // Without free imports or credits, the import stops with an upgrade notification;
                // an Upgrade action is added in the trailing block.
                Analytics.logEventWithData("Edit PDF WIP", mapOf("error" to "requires_subscription"))

                showFailure(null, url,
                    getTextResource(if (isPdfFlavor) R.string.edit_everything_is_a_premium_feature_etc else R.string.upgrade_your_pdf_editor_for_unlimited_imports_and_downloads),
                    action = FileAction.UPGRADE
                ) {
                    val activity = PendingIntent.getActivity(
                        this@PdfImportService, NotificationService.notificationId(url),
                        Intent(this@PdfImportService, UpgradeActivity::class.java)
                            .putExtra("argReason", "Submit PDF import")
                            .putExtra("item", NotificationService.notificationId(url)),
                        FLAG_UPDATE_CURRENT
                    )
                    it.addAction(R.drawable.ic_lock_24dp, R.string.upgrade, activity)
                }
            }
        }
    }

    /**
     * Shows an indeterminate "submitting" progress, then imports into the design already linked to
     * this URL, or first creates an empty design in the matched format. The layout format must
     * carry a unit, because format.unit is asserted non-null on both paths.
     */
    fun submitPdfForImport(prefs: SharedPreferences, userId: String, userToken: String, userHash: String, name: String, url: String, folderId: Long, pageCount: Int, format: LayoutFormat, retryIntent: Intent, presentFonts: List<String>, unsafeFonts: List<String>) {
        notifyProgress(url, formatString(R.string.submitting_s, name), indeterminate = true)

        // A stored design for this URL is reused, so retries do not create duplicate designs.
        if (prefs.contains("prefsKeyPdfProject_$url")) {
            importIntoProject(prefs.getString("prefsKeyPdfProject_$url"), prefs, userId, userToken, userHash, name, url, pageCount, format.unit!!, presentFonts, unsafeFonts, retryIntent)
        } else {
            // Create an empty design in the matched format for the PDF to be imported into
            FirestarterK<JSONObject>(
                scope,
                "api/brand/companies/%s/designs?pdf&empty".format(getActiveCompanyIdLong()),
                jo().put("name", name).apply {
                    // A format id of 0 means no catalog format matched, so the page width, height
                    // and unit are sent as a custom format.
                    when {
                        format.formatId != 0L -> put("format", format.formatId)
                        else -> put("custom_format", JSONObject().put("width", format.width).put("height", format.height).put("unit", format.unit))
                    }

                    // A folder id of 0 means no folder, so the key is left out.
                    if (folderId != 0L)
                        put("folder", folderId)

                    Logger2.debug("Creating empty PDF from auto matched format $this")
                }.toJsonRequestBody()
            ) { response ->
                val projectId = (response.result as? JSONObject)?.optString("id")?.takeIf { it.isNotEmpty() }
                // A missing or empty id in the response counts as failure. Otherwise the
                // URL-to-design mapping is saved before the import, so a retry reuses this design.
                if (projectId != null) {
                    saveProjectForUrl(prefs, projectId, url)
                    importIntoProject(projectId, prefs, userId, userToken, userHash, name, url, pageCount, format.unit!!, presentFonts, unsafeFonts, retryIntent)
                } else {
                    // The failure carries the retry intent, so the user can restart the import
                    // from the notification.
                    showFailure(retryIntent, url, formatString(R.string.failed_to_import_s, name))
                }
            }
        }
    }
}
