/*
 * Returns the raw PDF's size in bytes, or 0 if the file is missing.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.Project
import java.io.File

internal fun importPdfConfirmationSize(project: Project): Long = File(project.getRawPdfPath()).length()
