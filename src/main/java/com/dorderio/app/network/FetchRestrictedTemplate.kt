package com.dorderio.app.network

import com.dorderio.app.model.RestrictedTemplate
import org.json.JSONObject

/**
 * The template [templateId] as workspace [workspaceId] shares it (Repository.fetchUserProfile:
 * its callers read the answer as the project's restricted template). [jwt] adds nothing to this
 * read. The answer is readied for Gson ([RestrictedTemplate.prepareJson]) as other template reads are.
 */
internal suspend fun ApiClient.fetchUserProfile(templateId: Long, jwt: Boolean, workspaceId: String): ApiResponse<JSONObject> =
    getCompanyTemplate(templateId, false, workspaceId).also { it.data?.let(RestrictedTemplate::prepareJson) }
