package com.dorderio.app.model

import android.content.Context

/**
 * Puts a new [project] into the cached project lists it belongs to (the lists of its folder
 * [folderId] among them) and tells the screens. With [select] it also becomes the last edited
 * project.
 */
@JvmName("addProjectExt")
fun Context?.addProject(project: Project, folderId: Long, select: Boolean = false) =
    insertProject(project, folderId, alsoRefreshActivity = select)

fun addProject(context: Context?, project: Project, folderId: Long, select: Boolean = false) =
    context.addProject(project, folderId, select)
