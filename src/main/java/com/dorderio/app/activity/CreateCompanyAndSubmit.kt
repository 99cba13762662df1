/*
 * Creates a company in the current workspace and, once it exists, continues the submission.
 * Failures go to the shared submit-failure handler along with all of the original inputs.
 */
package com.dorderio.app.activity

import com.dorderio.app.model.Placeholder
import com.dorderio.app.network.ApiResponse
import com.dorderio.app.network.model.ApiCallResult as ApiResult
import org.json.JSONObject

suspend fun TemplateAutomationActivity.createCompanyAndSubmit(joParamsCompany: JSONObject, joParams: JSONObject, placeholdersWithDeferredLicensing: Set<Placeholder>) {
    when (val r = repository.createCompany(joParamsCompany, workspaceId)) {
        is ApiResult.Success -> {
            // Stored before submit so the new id is already set when the submission runs.
            companyId = r.data.companyId

            submit(placeholdersWithDeferredLicensing, joParams)
        }
        is ApiResult.Failure -> onSubmitFail(ApiResponse(r.result as JSONObject?, r.httpStatus), joParams, placeholdersWithDeferredLicensing, joParamsCompany)
    }
}
