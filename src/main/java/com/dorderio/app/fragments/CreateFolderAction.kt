/*
 * Checks the folder name the user typed. A non-empty name shows the main spinner and sends a
 * create-folder request for the active company. The request's trailing lambda passes the response
 * to handleFolderCreated together with the parent folder id and the data key.
 */
package com.dorderio.app.fragments

import android.view.View
import com.dorderio.app.ServerConfig
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.activeCompanyIdString
import com.dorderio.app.utilities.jsonRequestBody
import com.dorderio.presentations.R
import org.json.JSONObject

/**
 * Works as a (String) -> Int? callback: null means the request was started, and a non-null value
 * is a string resource id the caller can show as an error.
 */
internal class CreateFolderAction(
    private val folderId: Long,
    private val userProjects: UserProjects,
    private val dataKeyOld: String
) : Function1<String, Int?> {

    override fun invoke(name: String): Int? {
        when {
            name.isNotEmpty() -> {
                userProjects.apply {
                    // Show spinner
                    setMainProgressVisibility(View.VISIBLE)
                    FirestarterK<JSONObject>(
                            url = "brand/companies/${activeCompanyIdString}/designs-folders",
                            body = JSONObject().put("name", name).apply {
                                // A folderId of 0 sends no "folder" field; handleFolderCreated
                                // also treats 0 as the case that picks the list key without a
                                // folder id.
                                if (folderId != 0L)
                                    put("folder", folderId)
                            }.jsonRequestBody,
                            server = ServerConfig.apiUrl()
                    ) {
                        handleFolderCreated(
                            response = it,
                            folderId = folderId,
                            dataKeyOld = dataKeyOld
                        )
                    }
                }

                //We have nothing to return as we make API call above in a future process
                return null
            }
            else -> {
                // An empty name shows no spinner and sends no request.
                return R.string.add_name
            }
        }
    }
}
