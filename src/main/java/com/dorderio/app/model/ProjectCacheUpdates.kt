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

/**
 * The call form with the project's folder ([folderId], 0 = none): the project is replaced where the
 * lists hold it and put at the top of the lists it belongs in where missing ([insertProject]).
 */
fun updateCachedProject(
    context: Context?,
    project: Project,
    folderId: Long,
    alsoRefreshActivity: Boolean,
    prenotifyProjectsList: Boolean
) = context.insertProject(project, folderId, alsoRefreshActivity, prenotifyProjectsList)

/** [Context.insertProject] with the context passed first. */
fun insertProject(
    context: Context?,
    project: Project,
    folderId: Long,
    alsoRefreshActivity: Boolean = false,
    prenotifyProjectsList: Boolean = true
) = context.insertProject(project, folderId, alsoRefreshActivity, prenotifyProjectsList)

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
