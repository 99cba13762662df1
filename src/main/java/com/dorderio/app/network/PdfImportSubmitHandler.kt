/*
 * Handles the response to the project-creation request of a PDF import. If an encoded_id came
 * back, it flags the project as created without opening and compares the returned name and folder
 * with the requested ones. When both match, it starts the import at once. Otherwise it PATCHes the
 * company's design endpoint with the requested name and folder, and hands that result to
 * PdfImportAfterCreate together with the creation response. Without an encoded_id it logs an
 * analytics failure key and posts a failure notification with the retry intent.
 */
package com.dorderio.app.network

import android.content.Intent
import android.content.SharedPreferences
import com.dorderio.app.ServerConfig
import com.dorderio.app.model.LayoutFormat
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.getActiveCompanyIdString
import com.dorderio.app.utilities.getUserPreferences
import com.dorderio.app.utilities.jsonRequestBody
import com.dorderio.core.base.Prefs
import com.dorderio.core.base.getString
import com.dorderio.core.util.optStringNull
import com.dorderio.presentations.R
import org.json.JSONObject

class PdfImportSubmitHandler(
    private val name: String,
    private val folderId: Long,
    private val service: PdfImportService,
    private val prefs: SharedPreferences,
    private val url: String,
    private val userId: String,
    private val userToken: String,
    private val userHash: String,
    private val pageCount: Int,
    private val format: LayoutFormat,
    private val presentFonts: List<String>,
    private val unsafeFonts: List<String>,
    private val retryIntent: Intent
) : suspend (ApiResponse<JSONObject>) -> Unit {
    override suspend fun invoke(result: ApiResponse<JSONObject>) {
        // Success is judged by whether encoded_id is present, not by the status code. Null data
        // also falls through to the failure branch.
        if (result.data?.has("encoded_id") == true) {
            val response = result.data!!
            val projectId = response.getString("encoded_id")
            // The flag is keyed per project and written to the user preferences, not to the prefs
            // passed in.
            Prefs.setBoolean(getUserPreferences(), "userPrefsKeyProjectCreatedWithoutOpening_$projectId", true)
            val nameAfterCreation = response.optStringNull("name")
            // optLong gives 0 when "folder" is missing or not numeric. For a requested folderId of
            // 12, a missing folder becomes 0, which differs, so the PATCH path runs.
            val folderIdAfterCreation = response.optLong("folder")

            // Both values must match to skip the PATCH. A null returned name never equals the
            // non-null requested name.
            if (nameAfterCreation == name && folderIdAfterCreation == folderId) {
                service.saveProjectForUrl(prefs, projectId, url)

                service.importIntoProject(
                    projectId,
                    prefs,
                    userId,
                    userToken,
                    userHash,
                    name,
                    url,
                    pageCount,
                    format.unit!!,
                    presentFonts,
                    unsafeFonts,
                    retryIntent
                )
            } else {
                // Correct the name and folder of the created project before importing
                FirestarterK<JSONObject>(
                    service.scope,
                    "brand/companies/%1\$s/designs/%2\$s".format(getActiveCompanyIdString(), projectId),
                    jsonRequestBody(
                        JSONObject().put("name", name).put("folder", folderId)
                    ),
                    ServerConfig.apiBaseUrl(),
                    method = MethodType.PATCH,
                    parseErrorResponse = true,
                    completion = { patchResult -> PdfImportAfterCreate(
                        service,
                        prefs,
                        projectId,
                        url,
                        userId,
                        userToken,
                        userHash,
                        name,
                        pageCount,
                        format,
                        presentFonts,
                        unsafeFonts,
                        retryIntent,
                        nameAfterCreation,
                        result,
                        folderIdAfterCreation,
                        folderId
                    ).invoke(patchResult) }
                )
            }
        } else {
            // The connection-error check here is based on the status code alone, for example code
            // 403 gives "create_project_http_403".
            val errorKey = if (NetworkErrors.isConnectionError(result.code))
                "create_project_connection_error"
            else
                "create_project_http_${result.code}"

            Analytics.logEventWithData("Edit PDF fail", mapOf("error" to errorKey))

            // The failure notification shows the localized message with the file name and carries
            // the retry intent.
            FileNotificationService.notifyFailure(
                service,
                retryIntent,
                url,
                getString(R.string.failed_to_import_s, name)
            )
        }
    }
}
