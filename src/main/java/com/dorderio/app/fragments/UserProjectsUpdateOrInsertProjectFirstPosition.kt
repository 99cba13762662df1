package com.dorderio.app.fragments

import com.dorderio.app.model.Project
import com.dorderio.app.model.ProjectItem
import com.dorderio.app.model.VideoProject

/**
 * Where to put [project] in [UserProjects.items]. A video project goes first, after a leading "our ad" item if there
 * is one. Any other project goes to the first project that is not an "our ad" item (and not a raw PDF unless [rawPdf]),
 * or to the end of the list if there is none.
 */
internal class UserProjectsUpdateOrInsertProjectFirstPosition(private val project: ProjectItem, private val userProjects: UserProjects, private val rawPdf: Boolean) : () -> Int {
    override fun invoke(): Int {
        var index = 0
        if (project is VideoProject) {
            val first = userProjects.items.firstOrNull()
            // With an empty list there is no "our ad" item to skip, so a video project goes in at
            // index 0.
            if (first != null && userProjects.containsItem(first)) {
                // The first position is the first project after the leading "our ad" item
                index = 1
            }
        } else {
            index = if (rawPdf) userProjects.items.indexOfFirst {
                !userProjects.containsItem(it) && it is Project
            } else userProjects.items.indexOfFirst {
                // A non-Project item yields null here, which is not false, so only projects
                // explicitly known not to be raw PDFs qualify.
                !userProjects.containsItem(it) && (it as? Project)?.isRawPdf == false
            }
        }

        // indexOfFirst gives -1 when nothing matches, so the project is then appended at the end,
        // e.g. a list of 4 items gives index 4.
        return if (index <= -1) userProjects.items.size else index
    }
}
