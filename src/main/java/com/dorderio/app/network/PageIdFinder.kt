/*
 * Maps a page index to that project page's id, or null when the index is out of range.
 */
package com.dorderio.app.network

import com.dorderio.app.model.Project

class PageIdFinder(private val project: Project) : (Int) -> Long? {
    override fun invoke(pageIndex: Int) = project.pages.getOrNull(pageIndex)?.id
}
