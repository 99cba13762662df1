/*
 * Action predicate that is true only for the SHARE or DOWNLOAD flow with exactly one selected page
 * under isVideoOrSompFlavor. It ignores project and json.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.ExportFlow
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.isVideoOrSompFlavor
import org.json.JSONObject

internal object MainActionAddImageSegment : (Project, JSONObject?, ExportFlow, List<Int>) -> Boolean {
    override fun invoke(project: Project, json: JSONObject?, flow: ExportFlow, selectedPages: List<Int>) =
        (flow == ExportFlow.SHARE || flow == ExportFlow.DOWNLOAD) && selectedPages.size == 1 && isVideoOrSompFlavor
}
