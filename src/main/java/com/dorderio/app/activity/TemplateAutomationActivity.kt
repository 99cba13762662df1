package com.dorderio.app.activity

import com.dorderio.app.ServerConfig
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.model.TemplatePlaceholdersGroupType
import com.dorderio.app.network.model.UserDetailsResponse
import com.dorderio.app.utilities.getActiveCompany
import com.dorderio.app.utilities.getActiveCompanyId
import com.dorderio.app.utilities.isInCompanyFlow
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.UI
import com.dorderio.core.util.asyncAll
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref

private suspend fun TemplateAutomationActivity.loadAssets() {
    repository.fetchAssetsWithoutPagination(brandKitContext, BrandKitAssetType.CONTENT, this).apply {
        if (!isSuccess)
            throw IllegalStateException("No assets found")
    }
}

private suspend fun TemplateAutomationActivity.loadCampaign(campaignObject: Ref.ObjectRef<JSONObject?>) {
    repository.fetchCampaign(campaignId, true, getActiveCompanyId()).apply {
        campaignObject.element = (data as? JSONObject) ?: let {
            throw IllegalStateException("No campaign found")
        }
    }
}

private suspend fun TemplateAutomationActivity.loadCompany(companyObject: Ref.ObjectRef<JSONObject?>) {
    repository.api.getCompany(workspaceId).apply {
        companyObject.element = (this?.data as? JSONObject) ?: let {
            throw IllegalStateException("No company found")
        }
    }
}

private suspend fun TemplateAutomationActivity.loadPlaceholderAssets() {
    (repository.fetchUserPlaceholderAssets() ?: throw IllegalStateException("No user placeholder assets found"))
}

private suspend fun TemplateAutomationActivity.loadTemplate(templateObject: Ref.ObjectRef<JSONObject?>, campaignObject: Ref.ObjectRef<JSONObject?>) {
    var exception: Throwable? = null

    val template = repository.fetchTemplateUserProfile(templateId, true).apply {
        templateObject.element = data

        checkMajorError("template", status)

        data ?: let {
            exception = IllegalStateException("No template found")
        }
    }
    val templateJson = template.data

    // A negative campaignId means no campaign was given; only then is it resolved from the
    // template, and only if the template itself loaded.
    if (templateJson != null && campaignId < 0L) {
        // The campaign is not known yet, so it is looked up through the template's format
        val formatId = templateJson.optLong("format").takeIf { it >= 0L } ?: throw IllegalStateException("No format found")
        val format = repository.request(
            "brand/companies/%1\$s/formats/%2\$s".format(getActiveCompanyId(), formatId),
            baseUrl = ServerConfig.apiUrl()
        )

        // A missing format payload yields 0, which passes the check below; only a negative
        // campaign_id is rejected.
        campaignId = (format.data as JSONObject?)?.optLong("campaign_id") ?: 0L

        campaignId.takeIf { it >= 0L } ?: throw IllegalStateException("No campaign found")

        repository.fetchCampaign(campaignId, true, getActiveCompanyId()).apply {
            campaignObject.element = data

            checkMajorError("collection", status)
        }
    } else if (campaignId < 0L)
        throw IllegalStateException("No campaign found")

    // The missing-template error is deferred until here so the campaign lookup above is not
    // attempted without template data, yet the failure still surfaces.
    exception?.let { throw it }
}

private suspend fun TemplateAutomationActivity.loadUserDetails() {
    // Counts as an error on Fail, or on Success without data.
    val error = userRepository.fetchUserDetails().let { it is UserDetailsResponse.Fail || (it as? UserDetailsResponse.Success)?.result?.data == null }

    if (error)
        throw IllegalStateException("No user details found")
}

private suspend fun TemplateAutomationActivity.fetchData(
    customizationCompanyLoaded: Boolean,
    campaignLoaded: Boolean,
    templateLoaded: Boolean,
    contentAssetsLoaded: Boolean,
    userDetailsLoaded: Boolean,
    userPlaceholderAssetsLoaded: Boolean,
    companyObject: Ref.ObjectRef<JSONObject?>,
    campaignObject: Ref.ObjectRef<JSONObject?>,
    templateObject: Ref.ObjectRef<JSONObject?>
) {
    // Loaders run concurrently and report failures as errors instead of throwing; any failure
    // leads to showError() without building placeholders.
    val errors = asyncAll(
        if (!customizationCompanyLoaded) suspend { loadCompany(companyObject) } else null,
        if (!campaignLoaded && campaignId >= 0L) suspend { loadCampaign(campaignObject) } else null,
        if (!templateLoaded) suspend { loadTemplate(templateObject, campaignObject) } else null,
        if (!contentAssetsLoaded || isInCompanyFlow) suspend { loadAssets() } else null,
        if (!userDetailsLoaded) suspend { loadUserDetails() } else null,
        if (!userPlaceholderAssetsLoaded) suspend { loadPlaceholderAssets() } else null
    )

    if (errors.isEmpty()) {
        try {
            // Prefers the campaign and falls back to the company; the !! throws if neither loaded,
            // which the catch below turns into showError().
            val theCampaignObject = campaignObject.element ?: companyObject.element!!
            val templateCustomizations = formPlaceholderSections(theCampaignObject, templateObject.element)

            if (templateCustomizations != null) {
                // MLS placeholders in the company flow need the company's mlsMapping and mlsKeys,
                // so companies are force-fetched when either is absent.
                if (templateCustomizations.any { it.type == TemplatePlaceholdersGroupType.MLS } && isInCompanyFlow
                    && (getActiveCompany()?.mlsMapping == null || getActiveCompany()?.mlsKeys == null)
                ) {
                    val company = repository.fetchCompanies(force = true).first

                    withContext(UI) {
                        onPlaceholdersReady(templateCustomizations, company)
                    }
                } else withContext(UI) {
                    onPlaceholdersReady(templateCustomizations)
                }
            } else withContext(UI) {
                onPlaceholdersMissing()
            }
        } catch (t: Throwable) {
            // Cancellation is rethrown so a closed screen stops the coroutine instead of showing
            // an error dialog.
            if (t is CancellationException)
                throw t

            Logger2.log(6, t)

            withContext(UI) {
                showError()
            }
        }
    } else {
        withContext(UI) {
            showError()
        }
    }
}
