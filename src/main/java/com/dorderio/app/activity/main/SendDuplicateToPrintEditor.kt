package com.dorderio.app.activity.main

import com.dorderio.app.model.Project
import com.dorderio.app.model.addProject
import org.jetbrains.anko.startActivityForResult

/** Adds [duplicate] to the cache and opens it in a new [OrderPrintActivity] */
fun OrderPrintActivity.sendDuplicateToPrintEditor(duplicate: Project) {
    // The project is cached first because the new activity receives only its cache key.
    addProject(duplicate, duplicate.folderId)
    // Every page of the duplicate is preselected for printing.
    startActivityForResult<OrderPrintActivity>(
        9002,
        "argProject" to duplicate.getCacheKey(),
        "argPrintPages" to duplicate.pages.indices.toList().toIntArray()
    )
}
