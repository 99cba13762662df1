/*
 * Returns a project's file size in megabytes, rounded to the nearest whole number; for example,
 * 2.5 MB rounds to 3.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Project
import com.dorderio.app.utilities.sizeInMb
import java.io.File
import kotlin.math.roundToLong

class CellViewPressSizeLoader(private val project: Project) {
    suspend operator fun invoke(): Long = File(project.path).sizeInMb().roundToLong()
}
