/*
 * Describes the GET request for one project page's SVG, or returns null when that page's SVG data
 * is already loaded.
 */
package com.dorderio.app.network

import com.dorderio.app.model.Project
import com.dorderio.app.model.SvgData

class PageSvgCall(
    private val project: Project,
    private val svgDataForPage: Map<Long, SvgData>
) {
    operator fun invoke(index: Int): Triple<String, MethodType, Nothing?>? {
        val page = project.pages[index]

        if (page.id in svgDataForPage)
            return null

        // The encoded project id fills %1$s and the page id fills %2$s; for example, abc and 7
        // give business/projects/abc/pages/7.
        return Triple("business/projects/%1\$s/pages/%2\$s".format(project.encodedId, page.id), MethodType.GET, null)
    }
}
