/*
 * A function object that maps a project to hideUrl of its encodedId.
 */
package com.dorderio.app.network

import com.dorderio.app.model.Project
import com.dorderio.app.utilities.hideUrl

object ProjectUrlMapper : (Project) -> String {
    override fun invoke(project: Project): String =
        hideUrl(project.encodedId)
}
