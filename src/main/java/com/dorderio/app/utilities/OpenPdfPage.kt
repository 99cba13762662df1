package com.dorderio.app.utilities

import com.dorderio.app.model.Project
import com.dorderio.core.activity.ToolbarActivity
import java.io.File

/** Opens the raw PDF [project] in the viewer (see viewRawPdf); [source] names the screen it was opened from. */
fun ToolbarActivity.openPdfPage(project: Project, source: String) = viewRawPdf(File(project.getRawPdfPath()), source)
