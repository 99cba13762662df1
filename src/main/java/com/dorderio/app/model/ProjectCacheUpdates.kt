package com.dorderio.app.model

import android.content.Context

/** Replaces the cached copies of [project] in the project lists (the call form of [updateProject]). */
fun updateCachedProject(
    context: Context?,
    project: Project,
    prenotifyNewProject: Boolean = false,
    alsoRefreshActivity: Boolean = false,
    prenotifyProjectsList: Boolean = false
) = context.updateProject(project, prenotifyNewProject, alsoRefreshActivity, prenotifyProjectsList)

/** Puts the changed [project] into the project lists that hold it. */
fun Context?.cacheProject(project: Project) = updateProject(project)

/** [updateProject] with the context passed first, as most of its callers write it. */
fun updateProject(
    context: Context?,
    project: Project,
    prenotifyNewProject: Boolean = false,
    alsoRefreshActivity: Boolean = false,
    prenotifyProjectsList: Boolean = false
) = context.updateProject(project, prenotifyNewProject, alsoRefreshActivity, prenotifyProjectsList)
