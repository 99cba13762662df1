/*
 * Creates new design projects and opens them in DesignEditorActivity. createProjectWithSize sends
 * createProject either a known layout format id or a custom width, height and unit.
 * createProjectForAnimation either hands a fixed 1024 by 1024 px canvas to
 * createCustomFormatProject or picks a random template id from the config. The createProject
 * callbacks here post cmdDestroyEditor, then start the editor with the returned project cache key,
 * project id and folder id.
 */
package com.dorderio.app.activity.main

import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Dorderio
import com.dorderio.app.model.Event
import com.dorderio.app.model.LayoutFormat
import com.dorderio.app.model.Size
import com.dorderio.app.utilities.Analytics
import com.dorderio.app.utilities.appName
import com.dorderio.app.utilities.flavour
import com.dorderio.app.utilities.hasMicroAppFlavor
import com.dorderio.app.utilities.hideProgress
import com.dorderio.app.utilities.isInCompanyFlow
import com.dorderio.app.utilities.matchingLayoutFormats
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.Logger2
import com.dorderio.core.util.toJson
import com.dorderio.presentations.R
import kotlinx.coroutines.launch
import org.jetbrains.anko.startActivity
import org.json.JSONObject

interface CreateProjectEntry : CustomFormatSelection {
    fun createCustomFormatProject(unit: String, flowFlagName: String, width: Double, height: Double)

    override fun onEventMainThread(event: Event)

    fun createProjectWithSize(width: Double, height: Double, unit: String, flowFlagName: String) {
        val size = Size(width, height)
        // Only the first matching format is considered; no match gives null and a custom format.
        val format: LayoutFormat? = matchingLayoutFormats(size, unit).firstOrNull()
        val jo = JSONObject()

        // Prefer a known layout format, otherwise describe the custom dimensions
        if (format != null && (format.id.toLongOrNull() ?: 0L) != 0L) {
            // Reached only when the id parses to a nonzero Long, so ids like "0" or "abc" fall
            // through to custom_format.
            jo.put("format", format.id)
        } else {
            jo.put("custom_format", JSONObject().put("width", width).put("height", height).put("unit", unit))
        }

        createProject(jo) { project, projectId, folderId ->
            Event("cmdDestroyEditor").postDelayed(0L)
            // flowFlagName becomes an extra set to true; argPreviewBlankSize carries the requested
            // size as JSON.
            activity?.startActivity<DesignEditorActivity>(
                "argProjectId" to projectId,
                "argProject" to project?.getCacheKey(),
                "argFolderId" to folderId,
                "argPreviewBlankSize" to size.toJson(),
                flowFlagName to true
            )
        }
    }

    fun ScreenFragment.createProjectForAnimation() {
        Analytics.logEvent("Try animation", true, true)

        lifecycleScope.launch {
            if (isInCompanyFlow()) {
                // The company flow skips the config lookup entirely and shows no progress dialog.
                createCustomFormatProject("px", "argShowcaseAnimation", 1024.0, 1024.0)
            } else {
                showProgress(R.string.processing)

                val configKey = if (hasMicroAppFlavor()) flavour else appName
                val configRepository = Dorderio.configRepository
                // Fall back to the full config when the template config has no usable IDs
                val templateIds =
                    (configRepository.fetchLocal()?.optJSONObject("templates")?.optJSONObject("try_animation_ids")?.run {
                        // A key that is present but empty yields an empty array, not null, so
                        // "default" is not tried; the length check then sends the lookup on to the
                        // fetched config.
                        optJSONArray(configKey) ?: optJSONArray("default")
                    }?.takeIf { it.length() > 0 }
                        ?: configRepository.fetchConfig(false).first?.optJSONObject("templates")?.optJSONObject("try_animation_ids")?.run {
                            optJSONArray(configKey) ?: optJSONArray("default")
                        })?.takeIf { it.length() > 0 }

                if (templateIds != null) {
                    // optLong gives 0 for non-numeric entries, so zeros are dropped; for example
                    // [0, "x", 512] leaves only 512.
                    val selectedTemplateId = (0 until templateIds.length()).map { templateIds.optLong(it) }.filter { it != 0L }.randomOrNull()

                    if (selectedTemplateId == null) {
                        Logger2.logError("Corrupt config try animation template IDs: $templateIds")

                        if (dismissProgressDialog())
                            hideProgress()
                    } else {
                        // The project is created only when dismissProgressDialog returns true;
                        // otherwise nothing further happens.
                        if (dismissProgressDialog()) {
                            // The qualified receiver calls the interface's createProject and
                            // activity rather than the fragment's, since both are in scope here.
                            this@CreateProjectEntry.createProject(
                                JSONObject().put("template", selectedTemplateId)
                            ) { project, projectId, folderId ->
                                Event("cmdDestroyEditor").postDelayed(0L)
                                // Unlike the sized path, no preview size is sent; cmdShowAnimation
                                // marks the animation flow.
                                this@CreateProjectEntry.activity?.startActivity<DesignEditorActivity>(
                                    "argProjectId" to projectId,
                                    "argProject" to project?.getCacheKey(),
                                    "argFolderId" to folderId,
                                    "cmdShowAnimation" to true
                                )
                            }
                        }
                    }
                } else {
                    // Reached when neither the stored nor the fetched config has a non-empty list.
                    Logger2.logError("Could not load config try animation template IDs")
                    if (dismissProgressDialog())
                        hideProgress()
                }
            }
        }
    }
}
