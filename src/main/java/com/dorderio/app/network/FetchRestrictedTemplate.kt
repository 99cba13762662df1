package com.dorderio.app.network

import org.json.JSONObject

/**
 * The template [templateId] as workspace [workspaceId] shares it (Repository.fetchUserProfile:
 * its callers read the answer as the project's restricted template). [jwt] adds nothing to this
 * read.
 */
internal suspend fun ApiClient.fetchUserProfile(templateId: Long, jwt: Boolean, workspaceId: String): ApiResponse<JSONObject> =
    getCompanyTemplate(templateId, false, workspaceId)
