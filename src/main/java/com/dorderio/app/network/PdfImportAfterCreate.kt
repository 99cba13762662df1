/*
 * Handles the result of the PATCH that corrects the name and folder of a newly created project,
 * then either reports the import as failed or carries on with it. On a non-200 result it picks an
 * analytics key and an exception message from the same ordered checks: a different name came back,
 * no name came back, the creation response had no folder, or the folder differed. It then posts a
 * failure notification that carries the retry intent. On 200 it saves the project for the URL and
 * calls importIntoProject with the values the submit step received.
 */
package com.dorderio.app.network

import android.content.Intent
import android.content.SharedPreferences
import com.dorderio.app.model.LayoutFormat
import com.dorderio.app.utilities.Analytics
import com.dorderio.core.base.getString
import com.dorderio.core.util.Logger2
import com.dorderio.presentations.R
import org.json.JSONObject

class PdfImportAfterCreate(
    private val service: PdfImportService,
    private val prefs: SharedPreferences,
    private val projectId: String,
    private val url: String,
    private val userId: String,
    private val userToken: String,
    private val userHash: String,
    private val name: String,
    private val pageCount: Int,
    private val format: LayoutFormat,
    private val presentFonts: List<String>,
    private val unsafeFonts: List<String>,
    private val retryIntent: Intent,
    private val nameAfterCreation: String?,
    private val response: ApiResponse<JSONObject>,
    private val folderIdAfterCreation: Long,
    private val folderId: Long
) : suspend (ApiResponse<JSONObject>) -> Unit {
    override suspend fun invoke(result: ApiResponse<JSONObject>) {
        if (result.code != 200) {
            // The name or folder of the created project could not be corrected, so the import is reported as failed
            val errorKey = when {
                // This branch comes first, so a wrong name is reported even when the folder was
                // also wrong.
                nameAfterCreation != null && nameAfterCreation != name -> {
                    Logger2.log("Failed to import PDF because the returned 'name' ($nameAfterCreation) doesn't match the PDF file name ($name) and trying to fix the name failed with status ${result.code} - ${result.data}")

                    // The key keeps the status code unless the call never reached the server, for
                    // example code 404 gives "fix_name_http_404".
                    if (!result.isConnectionError)
                        "fix_name_http_${result.code}"
                    else
                        "fix_name_connection_error"
                }

                // The name is a non-null String, so after the first branch this is true only when
                // nameAfterCreation is null, meaning no name was returned.
                nameAfterCreation != name -> {
                    if (!result.isConnectionError)
                        "fix_name_http_${result.code}"
                    else
                        "fix_name_connection_error"
                }

                // response is the creation response, not the PATCH result. The only caller shown
                // builds this handler after finding encoded_id in its data, so the !! holds on
                // that path.
                !response.data!!.has("folder") -> if (!result.isConnectionError)
                    "fix_folder_http_${result.code}"
                else
                    "fix_folder_connection_error"

                else -> {
                    // This is reached when the name matched and a folder was returned but
                    // differed, for example 7 returned against 12 requested.
                    Logger2.log("Failed to import PDF because the returned 'folder' ($folderIdAfterCreation) doesn't match the PDF folder ($folderId) and trying to fix the folder failed with status ${result.code} - ${result.data}")

                    if (!result.isConnectionError)
                        "fix_folder_http_${result.code}"
                    else
                        "fix_folder_connection_error"
                }
            }

            Analytics.logEventWithData("Edit PDF fail", mapOf("error" to errorKey))

            // The message repeats the branch order above, so the logged reason always matches the
            // analytics key.
            Logger2.logException(
                Exception(
                    "Failed to import PDF because ${
                        when {
                            nameAfterCreation != null && nameAfterCreation != name -> "the returned 'name' doesn't match the PDF file name and trying to fix the name failed with status ${result.code} - ${result.data}"
                            nameAfterCreation != name -> "no 'name' was returned and trying to fix the name failed with status ${result.code} - ${result.data}"
                            !response.data!!.has("folder") -> "no 'folder' was returned and trying to fix the folder failed with status ${result.code} - ${result.data}"
                            else -> "the returned 'folder' doesn't match the PDF folder and trying to fix the folder failed with status ${result.code} - ${result.data}"
                        }
                    }"
                )
            )

            FileNotificationService.notifyFailure(
                service,
                retryIntent,
                url,
                getString(R.string.failed_to_import_s, name)
            )
        } else {
            // The order matches the submit handler's direct path: the project is saved for the URL
            // before the import starts.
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
        }
    }
}
