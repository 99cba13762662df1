/*
 * Reloads the data an order-editing page needs from the network, then hands the outcome back to
 * the page on the main thread. Invoking it first notes which format and size data is already
 * cached, sets the page count to zero and hides the add and change-template buttons. It then runs
 * six local checks through asyncAll. Each check fetches only what is missing, writes the result
 * onto the shared PageOrder and signals failure by throwing. The value from asyncAll and the
 * loadAll flag are finally passed to refreshOnMain.
 */
package com.dorderio.app.fragments.editor

import android.view.View
import android.widget.LinearLayout
import com.dorderio.app.R
import com.dorderio.app.ServerConfig
import com.dorderio.app.model.RestrictedTemplate
import com.dorderio.app.utilities.getActiveCompanyId
import com.dorderio.app.utilities.isInCompanyFlow
import com.dorderio.app.utilities.usesDefaultFormats
import com.dorderio.core.util.asyncAll
import com.dorderio.core.util.fromJsonOrNull
import com.dorderio.core.util.launchOnMain
import com.dorderio.core.util.mainDispatcher
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.IOException

internal class RefreshFromNetwork(private val pageOrder: PageOrder) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Both collections must be non-empty to count as loaded; for example, cached formats with
        // no sizes gives false, which later makes checkFormats fetch only standard sizes.
        val sectionsLoaded = !pageOrder.formatsRepository.getCurrentFormatSections().isEmpty() && !pageOrder.sizeRepository.sizes.isEmpty()
        // False only when default formats are in use and none are cached yet.
        val moreFormatSectionsLoaded = !(usesDefaultFormats && pageOrder.formatsRepository.getDefaultFormatSections().isEmpty())
        // True when either the main or the default formats still need loading; refreshOnMain
        // receives it at the end.
        val loadAll = !(sectionsLoaded && moreFormatSectionsLoaded)

        pageOrder.setPageCount(0)
        (pageOrder.findCachedView(R.id.bAdd) as LinearLayout).visibility = View.GONE
        (pageOrder.findCachedView(R.id.bChangeTemplate) as LinearLayout).visibility = View.GONE

        suspend fun checkConfig() {
            if (pageOrder.configRepository.fetchConfig().first == null)
                throw IllegalStateException("Error loading config")
        }

        suspend fun checkFormats() {
            // sectionsLoaded is the value noted before any check ran, while the emptiness test
            // reads the current state, so sections present with sizes missing leads to fetching
            // only the sizes.
            if (!sectionsLoaded && pageOrder.formatsRepository.getCurrentFormatSections().isEmpty()) {
                if (!pageOrder.formatsRepository.fetchFormats().success)
                    throw IllegalStateException("Error loading formats")
            } else if (!sectionsLoaded) {
                if (!pageOrder.sizeRepository.fetchStandardSizes().success)
                    throw IllegalStateException("Error loading standard sizes")
            }
        }

        suspend fun checkMoreFormats() {
            if (!moreFormatSectionsLoaded) {
                if (!pageOrder.formatsRepository.fetchFormats("dorderio").success)
                    throw IllegalStateException("Error loading more formats")
            }
        }

        suspend fun checkProject() {
            if (pageOrder.project.needsReload()) {
                // Replaces the shared project, so any check that reads pageOrder.project after
                // this assignment sees the reloaded one.
                pageOrder.project = pageOrder.designRepository.api.fetchProject(pageOrder.project.getEncodedId())
                    ?: throw IllegalStateException("Error loading project. id = ${pageOrder.project.getEncodedId()}")

                // Stores the new project's cache key in the fragment arguments under argProject.
                pageOrder.arguments?.putString("argProject", pageOrder.project.getCacheKey())

                // onProjectLoaded is launched on the main thread in the caller's scope rather than
                // awaited.
                launchOnMain(scope) {
                    pageOrder.onProjectLoaded()
                }
            }
        }

        suspend fun checkRestrictions() {
            // Runs only for template-linked projects whose restrictions object has no keys yet.
            if (pageOrder.project.isTemplateLinked() && pageOrder.restrictions.length() <= 0) {
                val r = pageOrder.repository.request(
                    "brand/companies/%1\$s/templates/%2\$s/templatepermissions/me".format(getActiveCompanyId(), pageOrder.project.template),
                    baseUrl = ServerConfig.apiUrl()
                )

                // A null result keeps the previous restrictions in place, and the failure is
                // thrown just below.
                pageOrder.restrictions = r.result as JSONObject? ?: pageOrder.restrictions

                if (r.result == null)
                    throw IllegalStateException("Error loading restrictions")

                withContext(mainDispatcher) {
                    pageOrder.applyRestrictions()
                }
            }
        }

        suspend fun checkTemplates() {
            if (pageOrder.project.hasTemplateId() && pageOrder.restrictedTemplate == null) {
                val r = pageOrder.repository.fetchUserProfile(pageOrder.project.template)

                val restrictedTemplate = (r.result as JSONObject?)?.toString()?.let {
                    fromJsonOrNull(it, object : TypeToken<RestrictedTemplate>() {}, "")
                }
                pageOrder.restrictedTemplate = restrictedTemplate

                // Client errors are tolerated unless the failure came from the network or the company flow
                if (restrictedTemplate == null && (r.status < 400 || r.networkError || isInCompanyFlow))
                    throw IOException("Error loading restricted template")

                withContext(mainDispatcher) {
                    pageOrder.applyRestrictedTemplate()
                }
            }
        }

        // Each check reports failure by throwing; whatever asyncAll returns is passed unchanged to
        // refreshOnMain.
        val errors = asyncAll(
            ::checkConfig,
            ::checkFormats,
            ::checkMoreFormats,
            ::checkRestrictions,
            ::checkTemplates,
            ::checkProject
        )

        withContext(mainDispatcher) {
            pageOrder.refreshOnMain(errors, loadAll)
        }
    }
}
